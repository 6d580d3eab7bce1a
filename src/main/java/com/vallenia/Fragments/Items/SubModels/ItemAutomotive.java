/*
 * Vehicle item model that adds fuel level, trip speed minutes, hard driving counts and address
 * parts to the base item. Each constructor takes nothing, a base item or a JSONObject, and passes
 * its argument to the base constructor.
 */
package com.vallenia.Fragments.Items.SubModels;

import com.vallenia.models.ItemObjectBase;

import org.json.JSONObject;

public class ItemAutomotive extends ItemObjectBase {
    public int minutesRemodel;
    /**
     * Read as a percentage: AutomaticViewHolder shows n/a outside 0 to 100, and the red car icon
     * at 20 or below.
     */
    public int fuel;
    public String percent_highway;
    public int minutes_of_70;
    public int minutes_of_75;
    public int minutes_of_80;
    public String startAddress;
    public int hard_accels;
    public int hard_brakes;
    public String street_name;
    public String city;
    public String address_state; //can't use "state" instead


    public ItemAutomotive() {
    }

    public ItemAutomotive(ItemObjectBase item) {
        super(item);
    }

    public ItemAutomotive(JSONObject obj) {
        super(obj);
    }


}
