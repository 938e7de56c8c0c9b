/*
 * Turns a list of SmartDataModel items into row_smart_data list rows. getView inflates a row only
 * when the list has no recycled view, caches its three text views in a ViewHolder stored as the
 * view's tag, and on reuse reads them back from that tag.
 */
package com.lorvotra.smartdna6.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvotra.smartdna6.R;

import java.util.ArrayList;

public class SmartTracking extends ArrayAdapter<SmartDataModel> {
    Context mContext;


    private ArrayList<SmartDataModel> dataSet;

    // View lookup cache
    private static class ViewHolder {
        TextView tvCity;
        TextView tvLatLng;
        TextView tvTemp;

    }

    /**
     * The same list is handed to ArrayAdapter, so getItem reads from it.
     */
    public SmartTracking(ArrayList<SmartDataModel> data, Context context) {
        super(context, R.layout.row_smart_data, data);
        this.dataSet = data;
        this.mContext = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        SmartDataModel dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // A null convertView means there is no row to recycle, so a new one is inflated without
        // attaching it to parent.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_smart_data, parent, false);
            viewHolder.tvCity = convertView.findViewById(R.id.tvCity);
            viewHolder.tvLatLng = convertView.findViewById(R.id.tvLatLng);
            viewHolder.tvTemp= convertView.findViewById(R.id.tvTemp);

            result = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }



        // tvCity shows the time text, tvLatLng the place text and tvTemp the temperature.
        viewHolder.tvCity.setText(dataModel.time);
        viewHolder.tvLatLng.setText(dataModel.latlng);
        viewHolder.tvTemp.setText(dataModel.temp);
        // Return the completed view to render on screen
        return result;
    }
}
