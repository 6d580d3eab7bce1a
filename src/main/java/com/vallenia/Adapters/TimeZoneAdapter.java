/*
 * Draws each kTimeZone as a row with its display name and its offset in parentheses. The row whose
 * id equals currentTz's id gets a check icon and the selected background. The activity changes the
 * selection through setCurrentTz and then calls notifyDataSetChanged. Taps are reported back as
 * positions in the shared list.
 */
package com.vallenia.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenia.R;
import com.vallenia.models.kTimeZone;
import com.vallenia.util.UIUtils;

import java.util.ArrayList;

public class TimeZoneAdapter extends BaseAdapter{

    // Private Fields
    private final Context context;
    private final ArrayList<kTimeZone> data;
    /**
     * Static, so every instance shares one inflater, and each new adapter replaces it.
     */
    private static LayoutInflater inflater = null;
    private final ActionHandlerInterface actionHandlerInterface;
    private kTimeZone currentTz;


    // Constructor
    public TimeZoneAdapter(Activity activity, ArrayList<kTimeZone> data,kTimeZone tz,ActionHandlerInterface ahi) {
        context = activity;
        this.data = data;
        actionHandlerInterface = ahi;
        currentTz = tz;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only moves the check mark; the caller must still notify the adapter so rows redraw.
     */
    public void setCurrentTz(kTimeZone currentTz) {
        this.currentTz = currentTz;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;

        // Rows are rebuilt on every call and convertView is ignored. Each row therefore starts
        // with the check hidden and only the matching row shows it.
        rowView = inflater.inflate(R.layout.cell_time_zone, parent, false);


        final kTimeZone tz = data.get(position);

        TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);

        TextView tvOffset = (TextView) rowView
                .findViewById(R.id.tvOffset);

        ImageView imgCheck = (ImageView) rowView.findViewById(R.id.imgCheck);

        // Set the values
        imgCheck.setVisibility(View.GONE);
        tvTitle.setText(tz.displayName);
        tvOffset.setText("("+tz.offset+")");
        // The position-based background is applied first, so the selected-zone background below
        // overrides it for the matching row.
        UIUtils.setCellBackgroundColor(context, rowView, position);

        // Matches by id, not by object identity, so a zone taken from another list still marks its
        // row. currentTz must be non-null here.
        if(tz.id.equals(currentTz.id)){
            imgCheck.setVisibility(View.VISIBLE);
            rowView.setBackgroundResource(R.color.selectedTimeZone);
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionHandlerInterface.handleRowSelection(position);
            }
        });

        return rowView;
    }
}
