/*
 * Adapter for the items list. For each row it picks a layout and a view holder from the item's
 * state and imageShortName. inflateCustomView and getViewHolder run the same checks in the same
 * order, so the holder matches the layout. A long press on a row either opens the item's group in
 * the owning fragment or opens a rename dialog. The rename changes the name in the list before
 * ValleniaCommunicator sends the update, and puts the old name back if the request fails.
 * snackbarLoading is shared by the dialog's save handler and the network callbacks.
 */
package com.vallenia.Fragments.Items;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.vallenia.Fragments.BaseFragment;
import com.vallenia.Fragments.Groups.CreateEditGroupsFragment;
import com.vallenia.Fragments.Items.SubModels.ItemAutomotive;
import com.vallenia.Fragments.Items.SubModels.ItemGarage;
import com.vallenia.Fragments.Items.SubModels.ItemIrrigation;
import com.vallenia.Fragments.Items.SubModels.ItemLock;
import com.vallenia.Fragments.Items.SubModels.ItemNetatmo;
import com.vallenia.Fragments.Items.SubModels.ItemSmartBulb;
import com.vallenia.Fragments.Items.SubModels.ItemSmoke;
import com.vallenia.Fragments.Items.SubModels.ItemThermSmart;
import com.vallenia.Fragments.Items.ViewHolders.AutomaticViewHolder;
import com.vallenia.Fragments.Items.ViewHolders.GarageViewHolder;
import com.vallenia.Fragments.Items.ViewHolders.IrrigationViewHolder;
import com.vallenia.Fragments.Items.ViewHolders.ItemViewHolder;
import com.vallenia.Fragments.Items.ViewHolders.NetatmoViewHolder;
import com.vallenia.Fragments.Items.ViewHolders.SmartBulbViewHolder;
import com.vallenia.Fragments.Items.ViewHolders.SmartLockViewHolder;
import com.vallenia.Fragments.Items.ViewHolders.SmartSwitchViewHolder;
import com.vallenia.Fragments.Items.ViewHolders.SmokeViewHolder;
import com.vallenia.Fragments.Items.ViewHolders.ThermSmartViewHolder;
import com.vallenia.R;
import com.vallenia.models.Group;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.UIUtils;

import java.util.ArrayList;

/**
 * Adapter for the list of items
 */
class ItemsListAdapter extends BaseAdapter {

    /**
     * Kept by reference, not copied, so a rename changes the caller's objects in place.
     */
    private final ArrayList<ItemObjectBase> itemsList;
    private final Context context;
    private final BaseFragment baseFragment;
    /**
     * Set in the save handler just before updateItem runs, so both network callbacks can dismiss
     * it.
     */
    private Snackbar snackbarLoading;


    public ItemsListAdapter(Context context, BaseFragment frgBase, ArrayList<ItemObjectBase> list){
        this.itemsList = list;
        this.context = context;
        this.baseFragment = frgBase;
    }

    @Override
    public int getCount(){
        return itemsList.size();
    }

    @Override
    public Object getItem(int position){
        return itemsList.get(position);
    }

    @Override
    public long getItemId(int position){
        // The id is the position, so ids change whenever the list is reordered or shrinks.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        // convertView is ignored. Every call inflates a fresh view and builds a fresh holder,
        // because the layout depends on the item's type.
        final ItemObjectBase item = (ItemObjectBase)getItem(position);

        // just inflate the view
        View itemControlView = inflateCustomView(item, container);

        // get viewholder to handle what to do
        getViewHolder(context, itemControlView, item);

        // The listener captures this row's item, so each row acts on its own item.
        itemControlView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Items in a group open the group editor instead of being renamed.
                if (item.group == null) {
                    editItemName(item);
                } else {
                    handleSelectGroup(item.group);
                }
                return true;
            }
        });

        return itemControlView;
    }

    private void handleSelectGroup(Group selection) {
        CreateEditGroupsFragment frg = new CreateEditGroupsFragment();
        // Passes the group's id so the edit screen loads that group.
        frg.groupId = selection.realmGet$id();
        baseFragment.showFragment(frg);
    }

    private void editItemName(final ItemObjectBase itemObjectBase) {
        final EditText text = new EditText(context);
        // The current name is only a hint and the field starts empty, so saving without typing
        // anything is rejected by the empty check.
        text.setHint(itemObjectBase.customObjectName);
        text.setInputType(InputType.TYPE_CLASS_TEXT);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.empty_string).setTitle(R.string.item_edit_title)
          .setPositiveButton(R.string.item_edit_save,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Text is trimmed only for this check. For example, "   " is rejected and
                        // no request is sent, while " Lamp " passes and is stored with its spaces.
                        if (! text.getText().toString().trim().isEmpty()) {
                            snackbarLoading = UIUtils.showLoadingSnackbar(context, null, "Updating...");
                            // The list's own object is changed before the request is sent, and
                            // gets its old name back if the update fails.
                            String oldName = itemObjectBase.customObjectName;
                            itemObjectBase.customObjectName = text.getText().toString();
                            updateItem(itemObjectBase, oldName);
                        }
                        else
                            UIUtils.showErrorSnackbar(context, null, "Item name cannot be empty, please provide a name");

                    }
                }
            )
            .setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
            );
        builder.setView(text);
        Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void updateItem(final ItemObjectBase itemObjectBase, final String oldName) {
        ValleniaCommunicator comm = new ValleniaCommunicator(context);
        comm.updateItem(itemObjectBase, new ValleniaCommunicator.ValleniaResponseListener() {
            @Override
            public void handleValleniaError(String message, Throwable e) {
                // Only the object is reverted. No refresh is done, since the list was never
                // redrawn with the new name.
                itemObjectBase.customObjectName = oldName;
                snackbarLoading.dismiss();
                UIUtils.showErrorSnackbar(context, null, "Item cannot be updated");
            }
            @Override
            public void handleValleniaStringResponse(String serviceName, String response) {
                snackbarLoading.dismiss();
                // Redraws the rows so the new name shows.
                notifyDataSetChanged();
            }

        });
    }

    /**
     * Only delegates to BaseAdapter.
     */
    @Override
    public void notifyDataSetChanged () {
        super.notifyDataSetChanged();
    }

    private View inflateCustomView(ItemObjectBase item, ViewGroup container){
        LayoutInflater inflator = (((Activity)context).getLayoutInflater());

        int layout_id;

        // Checks run top to bottom and the first match wins, using substring matching. Null or
        // offline items always get the generic cell. For example, "garage_2.png" with state "open"
        // also gets cell_simple_round_border, as smartlock items do, but each gets its own holder.
        if (item.imageShortName == null || item.state == null || item.state.equals("offline")) {
            layout_id = R.layout.cell_simple_round_border;
        } else if (item.imageShortName.contains("smartbulb")) {
            layout_id = R.layout.cell_light;
        } else if (item.imageShortName.contains("smartplug") || item.imageShortName.contains("smartswitch")){
            layout_id = R.layout.cell_switch;
        } else if (item.imageShortName.contains("garage")) {
            layout_id = R.layout.cell_simple_round_border;
        } else if (item.imageShortName.contains("smartlock")) {
            layout_id = R.layout.cell_simple_round_border;
        } else if (item.imageShortName.contains("Untitled-30") || item.imageShortName.contains("car.png")) {
            layout_id = R.layout.cell_automatic;
        } else if (item.imageShortName.contains("weatherObject")) {
            layout_id = R.layout.cell_netatmo;
        } else if (item.imageShortName.contains("thermsmart")) {
            layout_id = R.layout.cell_thermsmart;
        } else if (item.imageShortName.contains("smoke")) {
            layout_id = R.layout.cell_smoke;
        } else if (item.imageShortName.contains("sprinkler")) {
            layout_id = R.layout.cell_irrigation;
        } else {
            layout_id = R.layout.cell_simple_round_border;
        }

        return inflator.inflate(layout_id, container, false);
    }

    /**
     * Must keep the same order of checks as inflateCustomView, or a holder would be given a layout
     * it was not built for. The casts require the item's class to match its imageShortName; if
     * not, a ClassCastException is thrown.
     */
    private void getViewHolder(Context activity, View view, ItemObjectBase item){
        // based on the image short name we should know which one to call for viewHolder
        if (item.imageShortName == null || item.state == null || item.state.equals("offline")) {
            // The holder is created and not kept here.
            new ItemViewHolder(context, view, item);
        } else if (item.imageShortName.contains("smartbulb")) {
            new SmartBulbViewHolder(context, view, (ItemSmartBulb) item);
        } else if (item.imageShortName.contains("smartplug") ||
                item.imageShortName.contains("smartswitch")){
            new SmartSwitchViewHolder(context, view, item);
        } else if (item.imageShortName.contains("garage")) {
            new GarageViewHolder(context, view, (ItemGarage) item);
        } else if (item.imageShortName.contains("smartlock")) {
            new SmartLockViewHolder(context, view, (ItemLock) item);
        } else if (item.imageShortName.contains("Untitled-30") || item.imageShortName.contains("car.png")) {
            new AutomaticViewHolder(context, view, (ItemAutomotive) item);
        } else if (item.imageShortName.contains("weatherObject")) {
            new NetatmoViewHolder(context, view, (ItemNetatmo) item);
        } else if (item.imageShortName.contains("thermsmart")) {
            new ThermSmartViewHolder(context, view, (ItemThermSmart) item);
        } else if (item.imageShortName.contains("smoke")) {
            new SmokeViewHolder(context, view, (ItemSmoke) item);
        } else if (item.imageShortName.contains("sprinkler")) {
            new IrrigationViewHolder(context, view, (ItemIrrigation) item);
        } else {
            new ItemViewHolder(context, view, item);
        }
    }

}
