/*
 * Turns the list of setting titles into cell_settings rows, with each row's subtitle looked up in
 * subData by its title. Taps are forwarded by row position to the ActionHandlerInterface. Both
 * collections are kept by reference, so the owner's later changes appear after
 * notifyDataSetChanged.
 */
package com.vallenia.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallenia.R;

import java.util.HashMap;
import java.util.LinkedList;

public class SettingsAdapter extends BaseAdapter {
    // Private Fields
    private final Context context;
    private final LinkedList<String> data;
    private LayoutInflater inflater = null;
    private final ActionHandlerInterface actionHandlerInterface;
    private final HashMap<String, String> subData;


    // Constructor
    public SettingsAdapter(Activity activity, LinkedList<String> data,HashMap<String, String> subData,
                              ActionHandlerInterface ahi) {
        context = activity;
        this.data = data;
        actionHandlerInterface = ahi;
        this.subData = subData;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Every row reports id 0; BaseAdapter's default hasStableIds is false, so ids are not
        // relied on.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;

        // A fresh row is inflated on every call and convertView is ignored, so no recycled state
        // needs resetting.
        rowView = inflater.inflate(R.layout.cell_settings, parent, false);


        final String title = data.get(position);

        TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);

        TextView tvSubtitle = (TextView) rowView.findViewById(R.id.tvSubtitle);

        // Set the values
        tvTitle.setText(title);
        // A title with no entry in subData, or one mapped to null, gets a null subtitle.
        tvSubtitle.setText(subData.get(title));

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row's listener captures its own position, which indexes the same list the
                // owner passed in.
                actionHandlerInterface.handleRowSelection(position);
            }
        });

        return rowView;
    }

}
