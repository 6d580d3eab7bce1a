/*
 * Binds one Netatmo weather item to a list row: setItem stores the item, looks up the row's views
 * through mRow and fills the title, the two temperature lines and a multi-line summary. A tap on
 * the row starts an expand animation on the hidden section. isAnimating blocks taps while an
 * animation runs. At animation start, the dots layout's visibility tells the listener whether the
 * section is opening or closing.
 */
package com.vallenia.Fragments.Items.ViewHolders;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenia.Fragments.Items.SubModels.ItemNetatmo;
import com.vallenia.R;
import com.vallenia.util.ExpandAnimation;

public class NetatmoViewHolder extends BaseItemViewHolder<ItemNetatmo> {

    private TextView titleTV, inTemperatureTV, outTemperatureTV, summaryTV;
    private LinearLayout dotsLayout, netatmoLayout, netatmoExpandableSeccion;
    /**
     * Set at each animation start from the dots' visibility: visible dots mean the section was
     * collapsed and is now opening.
     */
    private Boolean isExpanding = false;
    private Boolean isAnimating = false;
    private final View mRow;

    public NetatmoViewHolder(Context activity, View row, ItemNetatmo obj) {
        mRow = row;

        setItem(obj);
    }

    /**
     * Needs mRow to be set already, because initializeUIComponents finds every view through it;
     * each call looks the views up again and attaches a new click listener.
     */
    public void setItem(ItemNetatmo item) {
        this.item = item;

        initializeUIComponents();
        loadData();
    }

    public void expandView() {
        ExpandAnimation expandAni = new ExpandAnimation(netatmoExpandableSeccion, 500);
        expandAni.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                NetatmoViewHolder.this.isAnimating = true;

                // Dots visible means the row was collapsed, so this run opens it and the dots are
                // hidden at once rather than waiting for the end.
                if (dotsLayout.getVisibility() == View.VISIBLE) {
                    NetatmoViewHolder.this.isExpanding = true;
                    dotsLayout.setVisibility(View.INVISIBLE);
                } else {
                    NetatmoViewHolder.this.isExpanding = false;
                }
            }
            public void onAnimationEnd(Animation animation) {
                // On a collapse, isExpanding is false and the dots stay hidden until the section
                // has finished closing, then come back.
                if (dotsLayout.getVisibility() == View.INVISIBLE && !NetatmoViewHolder.this.isExpanding) {
                    dotsLayout.setVisibility(View.VISIBLE);
                }

                NetatmoViewHolder.this.isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Keeps the animation's end state applied after it finishes, so the section stays where
        // the animation left it.
        expandAni.setFillAfter(true);
        netatmoExpandableSeccion.startAnimation(expandAni);
    }

    private void initializeUIComponents() {

        titleTV = (TextView)mRow.findViewById(R.id.netatmoId);
        inTemperatureTV = (TextView)mRow.findViewById(R.id.inTemperatureId);
        outTemperatureTV = (TextView)mRow.findViewById(R.id.outTemperatureId);
        summaryTV = (TextView)mRow.findViewById(R.id.summaryNetatmoId);
        netatmoExpandableSeccion = (LinearLayout)mRow.findViewById(R.id.netatmoExpandableId);
        netatmoLayout = (LinearLayout)mRow.findViewById(R.id.netatmoLayoutId);
        dotsLayout = (LinearLayout)mRow.findViewById(R.id.netatmoDotsId);

        netatmoLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Taps during a running animation are dropped, so two animations never overlap on
                // the section and isExpanding is not reset mid-run.
                if (NetatmoViewHolder.this.isAnimating == false) {
                    expandView();
                }
            }
        });
    }

    private void loadData() {
        titleTV.setText(item.customObjectName);

        inTemperatureTV.setText("Inside: Temperature: " + item.temperatureIn);
        outTemperatureTV.setText("Outside: Temperature: " + item.temperatureOut);

        String summary = "Inside:\n";
        summary += "Humidity: " + item.humidity + "\n";
        summary += "Pressure: " + item.pressure + "\n";
        summary += "C02: " + item.co2 + "\n\n";
        summary += "Rain: 24hr: " + item.rain + "\n";
        // An empty wind string means no wind module and gets its own message; wind must not be
        // null, since equals is called on it.
        if (item.wind.equals(""))
            summary += "no wind module found";
        else
            summary += "Wind: " + item.wind;

        summaryTV.setText(summary);
    }
}
