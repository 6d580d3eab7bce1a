/*
 * Binds an ItemAutomotive to a list row: the constructor calls setItem, which looks up the row's
 * views, wires a tap on the main layout to expandView, and fills in name, logo, location, trip
 * summary and fuel. expandView runs an ExpandAnimation on the expandable section. The flags
 * isAnimating and isExpanding, shared by the click listener and the animation callbacks, drop taps
 * while an animation runs and keep the dots row hidden while the section is open.
 */
package com.vallenia.Fragments.Items.ViewHolders;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenia.Fragments.Items.SubModels.ItemAutomotive;
import com.vallenia.R;
import com.vallenia.util.ExpandAnimation;
import com.vallenia.util.UIUtils;

public class AutomaticViewHolder extends BaseItemViewHolder<ItemAutomotive> {

    private final View mRow;
    private Boolean isExpanding = false;
    private Boolean isAnimating = false;
    private TextView carNameTV, carDetailsTV, carLocationTV, fuelLevelTV;
    private ImageView fuelImage;
    private LinearLayout automaticLayout, automaticExpandableSeccion, dotsLayout;
    private ImageView mItemIcon;


    public AutomaticViewHolder(Context anActivity, View row, ItemAutomotive item) {
        mRow = row;
        setItem(item);
    }

    @Override
    public void setItem(ItemAutomotive item) {
        this.item = item;
        // Must run before loadData, which writes into the views it finds; the views are looked up
        // again and the click listener is replaced on every bind.
        initializeUIComponents();
        loadData();
    }

    //region Automatic Item
    private void initializeUIComponents() {
        carNameTV = (TextView) mRow.findViewById(R.id.carNameId);
        carDetailsTV = (TextView) mRow.findViewById(R.id.carDetailsId);
        fuelLevelTV = (TextView) mRow.findViewById(R.id.fuelLevelId);
        fuelImage = (ImageView) mRow.findViewById(R.id.fuelImageLevelId);
        carLocationTV = (TextView) mRow.findViewById(R.id.carLocationId);
        automaticLayout = (LinearLayout) mRow.findViewById(R.id.automaticLayoutId);
        automaticExpandableSeccion = (LinearLayout) mRow.findViewById(R.id.automaticExpandableId);
        dotsLayout = (LinearLayout) mRow.findViewById(R.id.automaticDotsId);
        mItemIcon = (ImageView) mRow.findViewById(R.id.imgLogo);

        automaticLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during an animation are dropped, so a new toggle cannot start over one that
                // is still running.
                if (!isAnimating) {
                    expandView();
                }
            }
        });
    }

    @Override
    public void expandView() {
        ExpandAnimation expandAni = new ExpandAnimation(automaticExpandableSeccion, 500);
        expandAni.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
                // The dots row acts as the open or closed marker: visible means the section is
                // closed and is now opening.
                if (dotsLayout.getVisibility() == View.VISIBLE) {
                    isExpanding = true;
                    dotsLayout.setVisibility(View.INVISIBLE);
                } else {
                    isExpanding = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dots come back only once a collapse has finished, so they do not show while the
                // section is still closing.
                if (dotsLayout.getVisibility() == View.INVISIBLE && isExpanding == false) {
                    dotsLayout.setVisibility(View.VISIBLE);
                }
                isAnimating = false;
            }
        });
        // Keeps the animation's end result applied after it finishes.
        expandAni.setFillAfter(true);
        automaticExpandableSeccion.startAnimation(expandAni);
    }

    private void loadData() {
        carNameTV.setText(item.customObjectName);
        UIUtils.setImageLogo(mItemIcon, item.imageShortName);

        String currentAddress = "";
        // A street name that contains the text null is left out, while city and state are always
        // added: street 12 Main St, city Springfield and state IL give 12 Main St, then
        // Springfield, IL on a second line.
        if (!item.street_name.contains("null"))
            currentAddress += item.street_name + "\n";
        currentAddress += item.city + ", ";
        currentAddress += item.address_state;

        carLocationTV.setText(currentAddress);

        String summary = "Summary (last 10 trips):\n";
        summary += item.percent_highway + "% Highway driving\n";
        // The parentheses make this an integer sum before it is joined to the text: 12 and 8
        // minutes give 20, not 128.
        summary += (item.minutes_of_70 + item.minutes_of_75) + " minutes 70 - 79 mph \n";
        summary += item.minutes_of_80 + " minutes above 80 mph\n\n";
        summary += "Last trip Origination:\n";
        summary += item.startAddress;

        carDetailsTV.setText(summary);

        // At 20 or below, the red car icon replaces the fuel gauge; for example, fuel 15 shows the
        // red icon with the text 15%.
        if (item.fuel > 20)
            fuelImage.setImageResource(R.drawable.automotive_fuel_level);
        else
            fuelImage.setImageResource(R.drawable.automotive_car_red);

        // Values outside 0 to 100 show n/a; for example, -1 shows n/a with the red icon, since it
        // is not above 20 either.
        if (item.fuel < 0 || item.fuel > 100)
            fuelLevelTV.setText("n/a");
        else
            fuelLevelTV.setText(item.fuel + "%");
    }

}
