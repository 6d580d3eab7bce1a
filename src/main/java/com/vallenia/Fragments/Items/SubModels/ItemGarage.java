/*
 * Garage door item that adds the text GarageViewHolder shows as its subtitle; constructors pass
 * their argument to the base.
 */
package com.vallenia.Fragments.Items.SubModels;

import com.vallenia.models.ItemObjectBase;

import org.json.JSONObject;

public class ItemGarage extends ItemObjectBase {

    public String displayStateSince;

    public ItemGarage() {
    }

    public ItemGarage(ItemObjectBase item) {
        super(item);
    }

    public ItemGarage(JSONObject obj) {
        super(obj);
    }


}
