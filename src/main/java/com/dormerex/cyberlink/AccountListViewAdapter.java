/*
 * Lists saved server/account entries from preferences in a RecyclerView, each stored as "server -
 * account". Tapping a row splits its text, stores that server and account as the current
 * selection, and finishes the hosting DisplayAccountListActivity. Long-pressing asks for
 * confirmation, then removes the entry and the server's stored version, saves the list under
 * "ServerAccountList" and recreates the activity so the list reloads.
 */
package com.dormerex.cyberlink;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AccountListViewAdapter extends RecyclerView.Adapter<AccountListViewAdapter.ViewHolder> {
    /**
     * Loaded once in the constructor. The delete handler removes entries from this same list
     * before persisting it.
     */
    ArrayList<String> values;
    private KeyValuePrefs prefs;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        private final TextView textView;

        public ViewHolder(View view) {
            super(view);

            textView = (TextView) view.findViewById(R.id.text);
        }
    }


    public AccountListViewAdapter(Context context) {
        prefs = new KeyValuePrefs(context);
        this.values = prefs.GetAccountList();
    }


    // Create new views (invoked by the layout manager)
    @Override
    public AccountListViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_text_view, viewGroup, false);

        TextView textView = (TextView) view.findViewById(R.id.text);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: "srv.example - acct1" splits into "srv.example" and "acct1". The text
                // must contain the " - " separator, or list[1] throws
                // ArrayIndexOutOfBoundsException.
                String[] list = textView.getText().toString().split(" - ");
                String selectedServer = list[0];
                String selectedAccount = list[1];
                prefs = new KeyValuePrefs(view.getContext());
                prefs.setServer(selectedServer);
                prefs.setAccount(selectedAccount);
                // The cast requires this adapter to be hosted by DisplayAccountListActivity.
                DisplayAccountListActivity currentActivity = (DisplayAccountListActivity) view.getContext();
                currentActivity.finish();
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setCancelable(true);
                builder.setMessage(view.getContext().getString(R.string.confirm_delete));
                builder.setPositiveButton(view.getContext().getString(R.string.confirm_title),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The position is looked up when the deletion is confirmed, not at
                                // bind time, so it matches the row's current place. This relies on
                                // viewGroup being the RecyclerView itself.
                                int position = ((RecyclerView) viewGroup).getChildAdapterPosition(view);
                                String server = values.get(position).split(" - ")[0];
                                prefs.removeServerVersion(server);
                                values.remove(position);
                                // Writing the shortened list back replaces the stored account
                                // list. The recreate below then rebuilds the adapter from it.
                                prefs.putArray("ServerAccountList", values);
                                DisplayAccountListActivity currentActivity = (DisplayAccountListActivity) view.getContext();
                                currentActivity.recreate();
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }});
                builder.create().show();
                return true;
            }
        });

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Rows show the stored string as-is, and that displayed text is what the click handler
        // parses.
        viewHolder.textView.setText(values.get(position));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return values.size();
    }
}
