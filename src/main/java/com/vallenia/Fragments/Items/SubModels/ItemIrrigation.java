/*
 * Irrigation item that holds a sprinkler type and a run length in minutes, which
 * IrrigationViewHolder changes in steps of 5.
 */
package com.vallenia.Fragments.Items.SubModels;

import com.vallenia.models.ItemObjectBase;

import org.json.JSONObject;

public class ItemIrrigation extends ItemObjectBase {

    public String sprinklerType; // controller, schedule, zone
    public int minutes;


    public ItemIrrigation() {
        // Only this constructor sets a type; all three start minutes at 20.
        sprinklerType = "Zone";
        minutes = 20;
    }

    public ItemIrrigation(ItemObjectBase item) {
        super(item);
        minutes = 20;
    }

    public ItemIrrigation(JSONObject obj) {
        super(obj);
        minutes = 20;
    }


}
