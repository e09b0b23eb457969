/*
 * Backs the classic scan list with two static lists filled by ScanClassicActivity:
 * scanClassicValuesAll holds every discovered key and scanClassicValuesFiltered holds the rows
 * shown. The search filter rebuilds the shown list from the full list by name. A tapped row is
 * matched back to its entry and either triggers a location-permission request or is passed to
 * ScanClassicActivity.beginPairing.
 */
package com.dormerex.cyberlink;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanClassicAdapter extends RecyclerView.Adapter<ScanClassicAdapter.ViewHolder> implements Filterable
{
    /**
     * Only this list drives getItemCount and onBindViewHolder; publishResults replaces it
     * wholesale and the activity appends to it directly.
     */
    public static ArrayList<UnpairedKeyEntry> scanClassicValuesFiltered = new ArrayList<>();
    /** Filtering reads it on a worker thread while discovery appends on the main thread. */
    public static CopyOnWriteArrayList<UnpairedKeyEntry> scanClassicValuesAll  = new CopyOnWriteArrayList<>();
    /**
     * Must be a ScanClassicActivity; both the permission request and beginPairing cast it to one.
     */
    public Context context;

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence s)
            {
                ArrayList<UnpairedKeyEntry> filteredList = new ArrayList<>();
                // Case is ignored on both sides: the query "ck" keeps a key named "CK1234", and an
                // empty query keeps every entry of the full list.
                String query = s.toString().toLowerCase();

                if (query.isEmpty())
                {
                    filteredList.addAll(scanClassicValuesAll);
                }
                else
                {
                    for (UnpairedKeyEntry o : scanClassicValuesAll)
                    {
                        if (o.name.toLowerCase().contains(query))
                            filteredList.add(o);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence s, FilterResults filterResults)
            {
                // make a copy
                scanClassicValuesFiltered.clear();
                // Runs on the UI thread after performFiltering has finished on a worker thread, so
                // the shown list changes only on the thread that draws it.
                scanClassicValuesFiltered.addAll((Collection<UnpairedKeyEntry>) filterResults.values);
                notifyDataSetChanged();
            }
        };
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView lblTitle;
        private final TextView lblAddr;

        public ViewHolder(View view)
        {
            super(view);
            lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            lblAddr = (TextView) view.findViewById(R.id.lblAddr);
        }

    }

    public ScanClassicAdapter(Context c)
    {
        context = c;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.key_scanview_row, viewGroup, false);
        final TextView titleView = (TextView) view.findViewById(R.id.lblTitle);
        final TextView addrView = (TextView) view.findViewById(R.id.lblAddr);

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The tapped row is found by matching its title and address texts against names
                // and addresses.
                String clickedItem   = (String) titleView.getText();
                UnpairedKeyEntry keyScanResult = null;

                for (UnpairedKeyEntry e : scanClassicValuesFiltered)
                {
                    // Both name and address must match, so two keys with the same name are told
                    // apart; if several still match the last one wins, and no match does nothing.
                    if (e.name.equals(clickedItem) && e.bdev.getAddress().contentEquals(addrView.getText()))
                    {
                        keyScanResult = e;
                    }
                }
                // A placeholder row of this type asks for location permission instead of pairing.
                if (keyScanResult instanceof NeedLocationPermissionEntry)
                {
                    ScanClassicActivity.requestLocationPermission(context);
                }
                else if (keyScanResult != null)
                {
                    ((ScanClassicActivity) context).beginPairing(keyScanResult);
                }
            }
        });

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position)
    {
        // position indexes the filtered list, which is the list getItemCount sizes.
        UnpairedKeyEntry BTentry = scanClassicValuesFiltered.get(position);

        viewHolder.lblTitle.setText(BTentry.name);
        viewHolder.lblAddr.setText(BTentry.bdev.getAddress());
    }

    @Override
    public int getItemCount()
    {
        return scanClassicValuesFiltered.size();
    }
}
