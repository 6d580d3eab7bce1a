/*
 * Smoke alarm item that adds smoke, carbon monoxide and battery readings as strings; constructors
 * pass their argument to the base.
 */
package com.vallenia.Fragments.Items.SubModels;

import com.vallenia.models.ItemObjectBase;

import org.json.JSONObject;

public class ItemSmoke extends ItemObjectBase {

    public String smoke;
    public String co;
    public String battery;

    public ItemSmoke() {
    }

    public ItemSmoke(ItemObjectBase item) {
        super(item);
    }

    public ItemSmoke(JSONObject obj) {
        super(obj);
    }


}
