/*
 * Adapter for the paired-key list, with search filtering. keyValuesAll holds every entry and
 * keyValuesFiltered holds the visible ones. Filtering rebuilds the visible list, and counts and
 * bindings read only from it. A row tap or long press finds its entry by matching the serial text
 * shown in the row against the visible list. A tap posts a connect event to the worker, and a long
 * press builds a context menu whose items launch the rename, remove and move screens.
 */
package com.dormerex.cyberlink;

import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.KeySerialType;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.ThirdPartyCommand;

import java.util.ArrayList;
import java.util.Collection;

public class KeyListViewAdapter extends RecyclerView.Adapter<KeyListViewAdapter.ViewHolder> implements Filterable {
    public Context context;
    /**
     * Static, so every adapter instance shares one visible list; publishResults fills it in place,
     * keeping the same list object.
     */
    public static ArrayList<PairedKeyEntry> keyValuesFiltered = new ArrayList<>();
    /**
     * Source for filtering; this adapter only reads it.
     */
    public static ArrayList<PairedKeyEntry> keyValuesAll = new ArrayList<>();

    /**
     * Set whenever a context menu is built, before the user picks anything, so it holds the entry
     * of the most recently opened menu.
     */
    public static PairedKeyEntry removeKeyEntry;

    public KeyListViewAdapter(Context context) {
        this.context = context;
    }

    // Filter results based on search name of key
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                // Get results from value list
                ArrayList<PairedKeyEntry> filteredList = new ArrayList<>();

                // Lower Cases the constraint
                String lowerCaseConstraint = charSequence.toString().toLowerCase();

                // An empty query restores the full list.
                if (lowerCaseConstraint.isEmpty()) {
                    filteredList.addAll(keyValuesAll);
                } else {
                    for (PairedKeyEntry pairedKeyEntry : keyValuesAll) {
                        String currName = pairedKeyEntry.name.toLowerCase();
                        String currSerial = pairedKeyEntry.keySerial.toLowerCase();

                        // Adds key entries' whose name and/or serial contains the constraint
                        if (currName.contains(lowerCaseConstraint) || currSerial.contains(lowerCaseConstraint)) {
                            filteredList.add(pairedKeyEntry);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the contents of the shared visible list and then redraws every row.
                keyValuesFiltered.clear();
                keyValuesFiltered.addAll((Collection<PairedKeyEntry>) filterResults.values);
                notifyDataSetChanged();
            }
        };
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.key_listview_row, parent, false);

        // Captured once per row view, but read at click time, so the serial of whatever entry is
        // bound now is used.
        final TextView lblDetail = itemView.findViewById(R.id.lblDetail);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String serial = (String) lblDetail.getText();
                PairedKeyEntry clickedKey = null;

                // The loop does not stop at the first hit, so among duplicate serials the last
                // match wins.
                for (PairedKeyEntry pairedKeyEntry : keyValuesFiltered) {
                    if (pairedKeyEntry.keySerial.equals(serial)) {
                        clickedKey = pairedKeyEntry;
                    }
                }

                // Only Cyberkey entries connect. Other types are only logged, and a serial with no
                // match does nothing.
                if (clickedKey != null && clickedKey.type == PairedKeyEntryType.Cyberkey) {
                    AppEvent evt;

                    // A pending third-party sync command turns the connect into CONNECT_AND_SYNC
                    // and hands the command along with it.
                    if (MainActivity.thirdPartyCmd != null &&
                            MainActivity.thirdPartyCmd.type == ThirdPartyCommand.Type.SYNC_KEY_WITH_SERVER) {
                        // Connect to the selected key and sync it for the pending third party command
                        evt = new AppEvent(AppEventType.CONNECT_AND_SYNC);
                        evt.tpc = MainActivity.thirdPartyCmd;
                    } else {
                        evt = new AppEvent(AppEventType.CONNECT);
                    }
                    evt.packageContext = context;
                    evt.connectToAddr = clickedKey.addr;
                    evt.connectToName = clickedKey.name;
                    // Whether to force Bluetooth Classic is decided from the key's serial alone.
                    evt.forceBTClassic = KeySerialType.shouldUseBluetoothClassic(clickedKey.keySerial);
                    WorkerThread.instance.postAppEvent(evt);
                } else if (clickedKey != null) {
                    SupportLog.log("onItemClick unsupported type: " + clickedKey.type.name());
                }
            }
        });
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PairedKeyEntry keyEntry = keyValuesFiltered.get(position);

        holder.imgIcon.setImageResource(keyEntry.type.iconResource);
        holder.lblDetail.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyEntry.type.heightLayoutParam));
        holder.lblTitle.setText(keyEntry.name);
        holder.lblDetail.setText(keyEntry.keySerial);

        KeyValuePrefs prefs = new KeyValuePrefs(holder.lblServer.getContext());

        // The server line is hidden for the scan entry, found by its localized name text. It is
        // also hidden when remembering is off or no account is stored for the address.
        if (prefs.getRememberKeyAccount() && !keyEntry.name.contains(I18N._T(R.string.scan_for_cyberkeys))) {
            ServerAccount sa = prefs.getAccountForKey(keyEntry.addr);

            if (sa != null) {
                holder.lblServer.setVisibility(View.VISIBLE);
                String serverAccount = sa.Server + " - " + sa.Account;
                holder.lblServer.setText(serverAccount);
            } else {
                holder.lblServer.setVisibility(View.GONE);
            }
        } else {
            holder.lblServer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return keyValuesFiltered.size();
    }

    /**
     * Non-static inner class, so the context menu can use the adapter's context and the shared
     * visible list.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        private final ImageView imgIcon;
        private final TextView lblTitle;
        private final TextView lblDetail;
        private final TextView lblServer;
        private KeyValuePrefs prefs;

        public ViewHolder(View itemView) {
            super(itemView);

            imgIcon = itemView.findViewById(R.id.imgIcon);
            lblTitle = itemView.findViewById(R.id.lblTitle);
            lblDetail = itemView.findViewById(R.id.lblDetail);
            lblServer = itemView.findViewById(R.id.lblServer);

            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            System.out.println("onCreateContextMenu");

            prefs = new KeyValuePrefs(context);

            // The view passed in is the row itself, so its detail label gives the serial used for
            // the lookup.
            TextView lblSerial = view.findViewById(R.id.lblDetail);
            String serial = (String) lblSerial.getText();

            PairedKeyEntry clickedKey = null;
            for (PairedKeyEntry pairedKeyEntry : keyValuesFiltered) {
                if (pairedKeyEntry.keySerial.equals(serial)) {
                    clickedKey = pairedKeyEntry;
                }
            }

            if (clickedKey != null) {
                menu.setHeaderTitle(clickedKey.name);
                Intent rename = new Intent(context, RenameKeyActivity.class);
                rename.putExtra("deviceId", clickedKey.addr);
                // NEW_TASK allows these intents to be started from a context that is not an
                // activity.
                rename.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                menu.add(0, 0, 0, R.string.rename).setIntent(rename);

                Intent removeKey = new Intent(context, UnpairActivity.class);
                removeKeyEntry = clickedKey;
                removeKey.putExtra("devAddr", clickedKey.addr);
                removeKey.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                menu.add(0, 1, 0, R.string.remove).setIntent(removeKey);

                // Move is offered only when key accounts are remembered, since it works on that
                // stored association.
                if (prefs.getRememberKeyAccount()) {
                    Intent moveKey = new Intent(context, MoveKeyActivity.class);
                    moveKey.putExtra("deviceAddr", clickedKey.addr);
                    moveKey.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    menu.add(0, 2, 0, R.string.move).setIntent(moveKey);
                }
            }
        }
    }
}
