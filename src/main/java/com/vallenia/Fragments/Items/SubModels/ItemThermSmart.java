/*
 * Thermostat item with current and set temperatures as whole numbers and a mode string;
 * constructors pass their argument to the base item.
 */
package com.vallenia.Fragments.Items.SubModels;

import com.vallenia.models.ItemObjectBase;

import org.json.JSONObject;

public class ItemThermSmart extends ItemObjectBase {
    public int currenttemp;
    public int settemp; //degrees
    public String mode;


    public ItemThermSmart() {
    }

    public ItemThermSmart(ItemObjectBase item) {
        super(item);
    }

    public ItemThermSmart(JSONObject obj) {
        super(obj);
    }


}
