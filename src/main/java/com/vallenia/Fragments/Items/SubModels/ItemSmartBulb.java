/*
 * Smart bulb item with brightness, a color name and a flag for color changes; constructors pass
 * their argument to the base.
 */
package com.vallenia.Fragments.Items.SubModels;

import com.vallenia.models.ItemObjectBase;

import org.json.JSONObject;

public class ItemSmartBulb extends ItemObjectBase {
    public int brightness;
    public String color;
    public boolean allowChangeColor;


    public ItemSmartBulb() {
        // Only the no-argument constructor sets these starting values.
        brightness = 100;
        color = "white";
        allowChangeColor = false;
    }

    public ItemSmartBulb(ItemObjectBase item) {
        super(item);
    }

    public ItemSmartBulb(JSONObject obj) {
        super(obj);
    }


}
