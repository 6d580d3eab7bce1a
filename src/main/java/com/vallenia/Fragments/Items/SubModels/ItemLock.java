/*
 * Lock item that adds a battery reading as text; each constructor passes its argument to the base.
 */
package com.vallenia.Fragments.Items.SubModels;

import com.vallenia.models.ItemObjectBase;

import org.json.JSONObject;

public class ItemLock extends ItemObjectBase {
    public String battery;

    public ItemLock() {
    }

    public ItemLock(ItemObjectBase item) {
        super(item);
    }

    public ItemLock(JSONObject obj) {
        super(obj);
    }


}
