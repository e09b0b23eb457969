/*
 * Backs a RecyclerView of BLE scan entries using two static lists shared with the scanning screen:
 * scanValuesAll holds every entry and scanValuesFiltered holds the rows shown. The search filter
 * rebuilds the shown list from the full list by serial text. A tapped row is mapped back to its
 * entry by its title, then either triggers a location-permission request or is handed to
 * ScanBLEActivity.stopScan.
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

public class ScanBLEAdapter extends RecyclerView.Adapter<ScanBLEAdapter.ViewHolder> implements Filterable
{
    /**
     * Static, so its contents outlive any one adapter; getItemCount and onBindViewHolder read only
     * this list, so an entry appears on screen only once it is here.
     */
    public static ArrayList<BleScanEntry> scanValuesFiltered = new ArrayList<>();
    public static ArrayList<BleScanEntry> scanValuesAll = new ArrayList<>();
    /**
     * Must be a ScanBLEActivity, since the row click handler casts it to one.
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
                ArrayList<BleScanEntry> filteredList = new ArrayList<>();
                // Matching ignores case on both sides: the query "AB" becomes "ab" and keeps an
                // entry whose serial is "CK12ab" or "CK12AB", while an empty query keeps every
                // entry.
                String query = s.toString().toLowerCase();
                if (query.isEmpty())
                {
                    filteredList.addAll(scanValuesAll);
                }
                else
                {
                    for (BleScanEntry o : scanValuesAll)
                    {
                        if (o.keySerial.toLowerCase().contains(query))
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
                scanValuesFiltered.clear();
                // Runs on the UI thread after performFiltering has finished on a worker thread, so
                // the shown list is swapped on the thread that draws it and the whole view is then
                // redrawn.
                scanValuesFiltered.addAll((Collection<BleScanEntry>) filterResults.values);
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

    public ScanBLEAdapter(Context c)
    {
        context = c;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.key_scanview_row, viewGroup, false);
        final TextView titleView = (TextView) view.findViewById(R.id.lblTitle);

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The row is identified by its title text alone; if several filtered entries share
                // that serial the loop keeps the last one, and if none match nothing happens.
                String clickedItem   = (String) titleView.getText();
                BleScanEntry keyScanResult = null;

                for (BleScanEntry e : scanValuesFiltered)
                {
                    if (e.keySerial.equals(clickedItem))
                    {
                        keyScanResult = e;
                    }
                }
                // A placeholder entry of this type asks for location permission instead of ending
                // the scan with a chosen key.
                if (keyScanResult instanceof BleNeedLocationPermissionEntry)
                {
                    ScanBLEActivity.requestLocationPermission(context);
                }
                else if (keyScanResult != null)
                {
                    ((ScanBLEActivity) context).stopScan(keyScanResult);
                }
            }
        });

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position)
    {
        BleScanEntry keyScanResult = scanValuesFiltered.get(position);

        viewHolder.lblTitle.setText(keyScanResult.keySerial);
        viewHolder.lblAddr.setText(keyScanResult.bdev.getAddress());
    }

    @Override
    public int getItemCount()
    {
        return scanValuesFiltered.size();
    }
}
