/*
 * Feeds an ExpandableListView with one group per Listener header. Under each group it shows the
 * Listener children stored in _listDataChild under that header's listenerName. Group rows show the
 * name, a logo chosen from imageShortName, and an up or down arrow for the expanded state. Child
 * rows show customListenerName and uniqueName. Views are recycled through convertView, so every
 * call sets each field it displays. Two headers with the same listenerName share one child list.
 */
package com.vallenia.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenia.R;
import com.vallenia.models.Listener;
import com.vallenia.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class UserListenersAdapter extends BaseExpandableListAdapter {

    // Private Fields
    private final Context _context;
    private final ArrayList<Listener> _listDataHeader; // header titles
    // child data in format of header title, child title
    private final HashMap<String, ArrayList<Listener>> _listDataChild;

    // Constructor
    public UserListenersAdapter(Context context, ArrayList<Listener> listDataHeader,
                                HashMap<String, ArrayList<Listener>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Looks up children by header position, then listenerName, then child position.
        // getChildrenCount reports 0 for a name with no map entry.
        return _listDataChild.get(_listDataHeader.get(groupPosition).listenerName).
                get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are unique only within their group; hasStableIds returns false, so this is
        // acceptable.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final Listener child = (Listener) getChild(groupPosition, childPosition);

        // Inflates only when there is no recycled view; otherwise the recycled row is refilled
        // below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            convertView = inflater.inflate(R.layout.cell_user_listener_child, parent, false);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.tvTitle);

        TextView tvAccount = (TextView) convertView
                .findViewById(R.id.tvAccount);

        // Both text views are set on every call because a recycled view may still hold another
        // child's text. A null uniqueName shows "NO INFO".
        if(child.uniqueName == null){
            tvAccount.setText("NO INFO");
        }else {
            tvAccount.setText(child.uniqueName);
        }

        txtListChild.setText(child.customListenerName);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header name with no entry in the map counts as zero children, so that group expands to
        // nothing.
        return (this._listDataChild.get(_listDataHeader.get(groupPosition).listenerName) != null) ?
                this._listDataChild.get(_listDataHeader.get(groupPosition).listenerName).size() :
                0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Listener header =  (Listener) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            convertView = inflater.inflate(R.layout.cell_user_listener_header, parent, false);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.tvTitle);

        ImageView imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
        
        ImageView imgAction = (ImageView) convertView.findViewById(R.id.imgAction);

        // isExpanded comes from the list itself, so the arrow follows each expand or collapse
        // whenever the group row is redrawn.
        if(isExpanded){
            imgAction.setImageResource(R.drawable.arrow_up);
        }
        else {
            imgAction.setImageResource(R.drawable.arrow_down2);
        }

        // Sets the logo on every call so a recycled header never keeps another group's image.
        UIUtils.setImageLogo(imgLogo, header.imageShortName);

        lblListHeader.setText(header.listenerName);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False tells the list not to rely on group or child ids across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets child rows be clicked or selected in the expandable list.
        return true;
    }

}
