/*
 * Weather station item that adds indoor temperature, humidity, pressure, CO2, outdoor temperature,
 * wind and rain readings, all held as strings, to the base item.
 */
package com.vallenia.Fragments.Items.SubModels;

import com.vallenia.models.ItemObjectBase;

import org.json.JSONObject;

public class ItemNetatmo extends ItemObjectBase {

    public String temperatureIn;
    public String humidity;
    public String pressure;
    public String co2;
    public String temperatureOut;
    public String wind;
    public String rain;

    public ItemNetatmo() {
    }

    public ItemNetatmo(ItemObjectBase item) {
        super(item);
    }

    public ItemNetatmo(JSONObject obj) {
        super(obj);
    }


}
