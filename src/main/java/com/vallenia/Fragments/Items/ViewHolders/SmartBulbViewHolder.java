/*
 * Binds a smart-bulb item to a list row with on/off, colour and brightness controls. setItem looks
 * up the views, shows the item's stored colour and brightness, and then wires the colour and
 * brightness taps. Each tap updates the row first, then sends a text Command such as "on", "color
 * blue" or "brightness 60" through a new ValleniaCommunicator bound to the item. selectedColor and
 * selectedBrightness hold the last tapped values. The item's color and brightness fields change
 * only when a success callback copies these values in. Expanding works as in the Netatmo holder,
 * with isAnimating blocking taps and the dots' visibility telling the listener which direction the
 * section moves.
 */
package com.vallenia.Fragments.Items.ViewHolders;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenia.Fragments.Items.SubModels.ItemSmartBulb;
import com.vallenia.R;
import com.vallenia.models.Command;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ExpandAnimation;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.UIUtils;

public class SmartBulbViewHolder extends BaseItemViewHolder<ItemSmartBulb> {

    private ImageView mItemIcon;
    private TextView mItemTitle;
    private TextView tvSubTitle;
    private ImageView mItemOnOff;
    private final View mRow;
    private final Context mActivity;
    private RelativeLayout rlColorOrange, rlColorWhite, rlColorBlue, rlColorYellow, rlColorGreen, rlColorRed, rlColorPurple;
    private RelativeLayout rlBrightness20, rlBrightness40, rlBrightness60, rlBrightness80, rlBrightness100;
    private LinearLayout dotsLayout,cellLayout,cellExpandableSeccion;
    private LinearLayout rlBrightnessContainer, rlColorsContainer;

    /**
     * Last colour tapped or loaded; copied into item.color only when the colour command gets a
     * response.
     */
    private String selectedColor = "";
    /**
     * Last brightness tapped or loaded; copied into item.brightness only when the brightness
     * command gets a response.
     */
    private int selectedBrightness;
    private Boolean isExpanding = false;
    private Boolean isAnimating = false;

    public SmartBulbViewHolder(Context activity, View row, ItemSmartBulb obj) {
        mRow = row;
        mActivity = activity;

        setItem(obj);
    }

    /**
     * The order matters: initializeUIComponents fills the view fields that loadData and both
     * event-wiring methods use, and it reads item.allowChangeColor, so the item must be stored
     * first.
     */
    public void setItem(ItemSmartBulb item) {
        this.item = item;

        initializeUIComponents();
        loadData();

        initializeColorsEvents();
        initializeBrightnessEvents();
    }

    public void expandView() {
        ExpandAnimation expandAni = new ExpandAnimation(cellExpandableSeccion, 500);
        expandAni.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                SmartBulbViewHolder.this.isAnimating = true;

                if (dotsLayout.getVisibility() == View.VISIBLE) {
                    SmartBulbViewHolder.this.isExpanding = true;
                    dotsLayout.setVisibility(View.INVISIBLE);
                } else {
                    SmartBulbViewHolder.this.isExpanding = false;
                }
            }
            public void onAnimationEnd(Animation animation) {
                if (dotsLayout.getVisibility() == View.INVISIBLE && !SmartBulbViewHolder.this.isExpanding) {
                    dotsLayout.setVisibility(View.VISIBLE);
                }

                SmartBulbViewHolder.this.isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        expandAni.setFillAfter(true);
        cellExpandableSeccion.startAnimation(expandAni);
    }

    private void initializeUIComponents() {
        // Icon and title are looked up once and kept across later setItem calls; every other view
        // is looked up again on each call.
        if (mItemIcon == null) {
            mItemIcon = (ImageView) mRow.findViewById(R.id.imgLogo);
        }
        if (mItemTitle == null) {
            mItemTitle = (TextView) mRow.findViewById(R.id.tvTitle);
        }

        tvSubTitle = (TextView) mRow.findViewById(R.id.sub_title);

        rlColorOrange = (RelativeLayout) mRow.findViewById(R.id.imgOrange);
        rlColorWhite = (RelativeLayout) mRow.findViewById(R.id.imgWhite);
        rlColorBlue = (RelativeLayout) mRow.findViewById(R.id.imgBlue);
        rlColorYellow = (RelativeLayout) mRow.findViewById(R.id.imgYellow);
        rlColorGreen = (RelativeLayout) mRow.findViewById(R.id.imgGreen);
        rlColorRed = (RelativeLayout) mRow.findViewById(R.id.imgRed);
        rlColorPurple = (RelativeLayout) mRow.findViewById(R.id.imgPurple);

        rlBrightness20 = (RelativeLayout) mRow.findViewById(R.id.brightness20Container);
        rlBrightness40 = (RelativeLayout) mRow.findViewById(R.id.brightness40Container);
        rlBrightness60 = (RelativeLayout) mRow.findViewById(R.id.brightness60Container);
        rlBrightness80 = (RelativeLayout) mRow.findViewById(R.id.brightness80Container);
        rlBrightness100 = (RelativeLayout) mRow.findViewById(R.id.brightness100Container);

        rlBrightnessContainer = (LinearLayout) mRow.findViewById(R.id.itemBrightnessContainer);
        rlColorsContainer = (LinearLayout) mRow.findViewById(R.id.itemColorsContainer);

        mItemOnOff = (ImageView) mRow.findViewById(R.id.imgAction);

        cellLayout = (LinearLayout)mRow.findViewById(R.id.lightsLayoutId);
        cellExpandableSeccion = (LinearLayout)mRow.findViewById(R.id.lightsExpandableId);
        dotsLayout = (LinearLayout)mRow.findViewById(R.id.lightsDotsId);

        // INVISIBLE hides the colour row but keeps its space in the layout, unlike GONE.
        if (item.allowChangeColor) {
            rlColorsContainer.setVisibility(View.VISIBLE);
        } else {
            rlColorsContainer.setVisibility(View.INVISIBLE);
        }

        cellLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Taps are ignored while an expand animation runs, so runs never overlap on the
                // section.
                if (SmartBulbViewHolder.this.isAnimating == false) {
                    expandView();
                }
            }
        });
    }

    private void loadData() {
        mItemTitle.setText(item.customObjectName);
        selectedColor = item.color;
        selectedBrightness = item.brightness;

        // Shows the stored values without sending anything; only taps send commands.
        showSelectedColor(selectedColor);
        showSelectedBrightness(selectedBrightness);

        mItemIcon.setImageResource(R.drawable.missing);

        mItemOnOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Update UI
                setItemState(((item.state.equals("on")) || (item.state.equals("true"))) ? "off" : "on");

                // Trigger Vallenia Command
                switchLightOnOff();
            }
        });

        // An "offline" item hides the on/off button, shows the offline logo and overwrites the
        // brightness subtitle that showSelectedBrightness set earlier.
        if (!item.state.equals("offline")) {
            mItemOnOff.setVisibility(View.VISIBLE);

            UIUtils.setImageLogo(mItemIcon, item.imageShortName);

            if ((item.state.equals("on")) || (item.state.equals("true"))) {
                mItemOnOff.setImageResource(R.drawable.item_on);
            } else {
                mItemOnOff.setImageResource(R.drawable.onoff);
            }
        } else {
            mItemOnOff.setVisibility(View.GONE);

            UIUtils.setImageLogo(mItemIcon, "offline.png");

            tvSubTitle.setTextColor(mActivity.getResources().getColor(R.color.black));
            tvSubTitle.setText("Offline");
        }
    }

    private void showSelectedBrightness(int brightness) {
        // The subtitle shows any value, but only 20, 40, 60, 80 and 100 get a highlighted tile;
        // for example 50 shows "Brightness - 50%" with every tile left in its reset state.
        tvSubTitle.setText("Brightness - " + brightness + "%");
        // Resetting first leaves at most one tile highlighted after this call.
        resetBrightnessComponents();

        // The chosen tile gets the gray background and gray text; the others keep the white
        // background and black text from the reset.
        switch (brightness) {
            case 20:
                rlBrightness20.setBackgroundResource(R.drawable.bg_gray_rounded_with_border);
                ((TextView)mRow.findViewById(R.id.brightness20Text)).setTextColor(mActivity.getResources().getColor(R.color.gray_disabled_text));
                break;
            case 40:
                rlBrightness40.setBackgroundResource(R.drawable.bg_gray_rounded_with_border);
                ((TextView)mRow.findViewById(R.id.brightness40Text)).setTextColor(mActivity.getResources().getColor(R.color.gray_disabled_text));
                break;
            case 60:
                rlBrightness60.setBackgroundResource(R.drawable.bg_gray_rounded_with_border);
                ((TextView)mRow.findViewById(R.id.brightness60Text)).setTextColor(mActivity.getResources().getColor(R.color.gray_disabled_text));
                break;
            case 80:
                rlBrightness80.setBackgroundResource(R.drawable.bg_gray_rounded_with_border);
                ((TextView)mRow.findViewById(R.id.brightness80Text)).setTextColor(mActivity.getResources().getColor(R.color.gray_disabled_text));
                break;
            case 100:
                rlBrightness100.setBackgroundResource(R.drawable.bg_gray_rounded_with_border);
                ((TextView)mRow.findViewById(R.id.brightness100Text)).setTextColor(mActivity.getResources().getColor(R.color.gray_disabled_text));
                break;
        }
    }

    /**
     * Returns all five tiles to the white background with black text.
     */
    private void resetBrightnessComponents() {
        rlBrightness20.setBackgroundResource(R.drawable.bg_white_rounded_with_border);
        ((TextView)mRow.findViewById(R.id.brightness20Text)).setTextColor(mActivity.getResources().getColor(R.color.black));

        rlBrightness40.setBackgroundResource(R.drawable.bg_white_rounded_with_border);
        ((TextView)mRow.findViewById(R.id.brightness40Text)).setTextColor(mActivity.getResources().getColor(R.color.black));

        rlBrightness60.setBackgroundResource(R.drawable.bg_white_rounded_with_border);
        ((TextView)mRow.findViewById(R.id.brightness60Text)).setTextColor(mActivity.getResources().getColor(R.color.black));

        rlBrightness80.setBackgroundResource(R.drawable.bg_white_rounded_with_border);
        ((TextView)mRow.findViewById(R.id.brightness80Text)).setTextColor(mActivity.getResources().getColor(R.color.black));

        rlBrightness100.setBackgroundResource(R.drawable.bg_white_rounded_with_border);
        ((TextView)mRow.findViewById(R.id.brightness100Text)).setTextColor(mActivity.getResources().getColor(R.color.black));
    }

    private void showSelectedColor(String color) {
        // Every swatch goes back to its base colour first, so only the chosen one shows its
        // "selected" shade.
        resetColorOptions();

        // A switch on a String throws NullPointerException for null, so color must be set. An
        // unknown name leaves every swatch reset and the subtitle colour unchanged. "pink" is
        // shown on the purple swatch.
        switch (color) {
            case "orange":
                tvSubTitle.setTextColor(mActivity.getResources().getColor(R.color.light_orange));
                rlColorOrange.setBackgroundColor(mActivity.getResources().getColor(R.color.light_orange_selected));
                break;
            case "white":
                // White gets black subtitle text, since the other colours tint the subtitle with
                // their own light shade.
                tvSubTitle.setTextColor(Color.parseColor("#000000"));
                rlColorWhite.setBackgroundResource(R.drawable.bg_white_square_with_border);
                rlColorWhite.setBackgroundColor(mActivity.getResources().getColor(R.color.light_white_selected));
                break;
            case "blue":
                tvSubTitle.setTextColor(mActivity.getResources().getColor(R.color.light_blue));
                rlColorBlue.setBackgroundColor(mActivity.getResources().getColor(R.color.light_blue_selected));
                break;
            case "yellow":
                tvSubTitle.setTextColor(mActivity.getResources().getColor(R.color.light_yellow));
                rlColorYellow.setBackgroundColor(mActivity.getResources().getColor(R.color.light_yellow_selected));
                break;
            case "green":
                tvSubTitle.setTextColor(mActivity.getResources().getColor(R.color.light_green));
                rlColorGreen.setBackgroundColor(mActivity.getResources().getColor(R.color.light_green_selected));
                break;
            case "red":
                tvSubTitle.setTextColor(mActivity.getResources().getColor(R.color.light_red));
                rlColorRed.setBackgroundColor(mActivity.getResources().getColor(R.color.light_red_selected));
                break;
            case "pink":
                tvSubTitle.setTextColor(mActivity.getResources().getColor(R.color.light_pink));
                rlColorPurple.setBackgroundColor(mActivity.getResources().getColor(R.color.light_pink_selected));
                break;
        }
    }

    private void resetColorOptions() {
        rlColorOrange.setBackgroundColor(mActivity.getResources().getColor(R.color.light_orange));
        rlColorWhite.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
        rlColorWhite.setBackgroundResource(R.drawable.bg_white_square_with_border);
        rlColorBlue.setBackgroundColor(mActivity.getResources().getColor(R.color.light_blue));
        rlColorYellow.setBackgroundColor(mActivity.getResources().getColor(R.color.light_yellow));
        rlColorGreen.setBackgroundColor(mActivity.getResources().getColor(R.color.light_green));
        rlColorRed.setBackgroundColor(mActivity.getResources().getColor(R.color.light_red));
        rlColorPurple.setBackgroundColor(mActivity.getResources().getColor(R.color.light_pink));
    }

    private void switchLightOnOff() {
        // A new communicator is built for each command and bound to this holder's item before
        // sending.
        ValleniaCommunicator comm = new ValleniaCommunicator(mActivity);
        comm.currentUserConnectionObj = item;

        String processCommand;
        // At this point setItemState has already flipped the state, so the new state is sent.
        // Tapping while "on" stores "off" and sends "off"; tapping while "off" stores "on" and
        // sends "on".
        processCommand = ((item.state.equals("on")) || (item.state.equals("true"))) ? "on" : "off";
        comm.sendValleniaCommandForItem(new Command(processCommand), new ValleniaCommunicator.ValleniaResponseListenerForItem() {
            @Override
            public void handleValleniaErrorForItem(String errorMessage, Throwable error, ItemObjectBase item) {
                // A failed command marks the item passed to the callback as "offline". Nothing
                // here redraws the row, so the change shows the next time loadData runs.
                ValleniaLog.e(errorMessage, error);
                item.state = "offline";
            }

            @Override
            public void handleValleniaStringResponseForItem(String endpoint, String responseBody, ItemObjectBase item) {
                // Success only logs, because the button image was already switched before sending.
                ValleniaLog.d("vallenia response [" + responseBody + "]");
            }
        });
    }

    /**
     * Synchronized on the holder, the same lock that successSetColor and successSetBrightness use
     * when they write the item.
     */
    private synchronized void setItemState(String newState) {
        item.state = newState;
        // Only an exact "on" shows the on image; this method is only called with "on" or "off".
        mItemOnOff.setImageResource(((item.state.equals("on")) ? R.drawable.item_on : R.drawable.onoff));
    }

    private void initializeColorsEvents() {
        rlColorOrange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap highlights the swatch before the command is sent, so the row shows the
                // new colour even if the command later fails.
                showSelectedColor("orange");
                handleColorChange("orange");
            }
        });
        rlColorWhite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSelectedColor("white");
                handleColorChange("white");
            }
        });
        rlColorBlue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSelectedColor("blue");
                handleColorChange("blue");
            }
        });
        rlColorYellow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSelectedColor("yellow");
                handleColorChange("yellow");
            }
        });
        rlColorGreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSelectedColor("green");
                handleColorChange("green");
            }
        });
        rlColorRed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSelectedColor("red");
                handleColorChange("red");
            }
        });
        rlColorPurple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The purple swatch sends "pink", matching the "pink" case in showSelectedColor.
                showSelectedColor("pink");
                handleColorChange("pink");
            }
        });
    }

    private void handleColorChange(String newColor) {
        // Set before sending so the success callback can copy it. A second tap before the reply
        // overwrites it, and item.color then takes the later colour.
        selectedColor = newColor;

        ValleniaCommunicator comm = new ValleniaCommunicator(mActivity);
        comm.currentUserConnectionObj = item;

        // Builds, for example, "color blue" from the tapped name.
        String processCommand = "color " + String.valueOf(newColor);
        comm.sendValleniaCommandForItem(new Command(processCommand), new ValleniaCommunicator.ValleniaResponseListenerForItem() {
            @Override
            public void handleValleniaErrorForItem(String errorMessage, Throwable error, ItemObjectBase item) {
                ValleniaLog.e(errorMessage, error);
                item.state = "offline";
            }

            @Override
            public void handleValleniaStringResponseForItem(String endpoint, String responseBody, ItemObjectBase item) {
                ValleniaLog.d("vallenia response [" + responseBody + "]");

                try {
                    // Any exception while storing the colour goes to the error handler, which logs
                    // it and marks the item offline.
                    successSetColor();
                } catch (Exception e) {
                    handleValleniaErrorForItem("Unable to process JSON from Vallenia", e, item);
                }
            }
        });
    }

    private synchronized void successSetColor() {
        // Copies the pending colour into the item once the colour command has been answered.
        item.color = selectedColor;
    }

    private void initializeBrightnessEvents() {
        rlBrightness20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // As with colours, the tile is highlighted before the command is sent.
                showSelectedBrightness(20);
                handleBrightnessChange(20);
            }
        });
        rlBrightness40.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSelectedBrightness(40);
                handleBrightnessChange(40);
            }
        });
        rlBrightness60.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSelectedBrightness(60);
                handleBrightnessChange(60);
            }
        });
        rlBrightness80.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSelectedBrightness(80);
                handleBrightnessChange(80);
            }
        });
        rlBrightness100.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSelectedBrightness(100);
                handleBrightnessChange(100);
            }
        });
    }

    private void handleBrightnessChange(int newBrightness) {
        // Same pattern as handleColorChange: the value is stored first so the success callback can
        // write it into the item.
        selectedBrightness = newBrightness;

        ValleniaCommunicator comm = new ValleniaCommunicator(mActivity);
        comm.currentUserConnectionObj = item;

        // Builds, for example, "brightness 60" from the tapped level.
        String processCommand = "brightness " + String.valueOf(newBrightness);
        comm.sendValleniaCommandForItem(new Command(processCommand), new ValleniaCommunicator.ValleniaResponseListenerForItem() {
            @Override
            public void handleValleniaErrorForItem(String errorMessage, Throwable error, ItemObjectBase item) {
                ValleniaLog.e(errorMessage, error);
                item.state = "offline";
            }

            @Override
            public void handleValleniaStringResponseForItem(String endpoint, String responseBody, ItemObjectBase item) {
                ValleniaLog.d("vallenia response [" + responseBody + "]");

                try {
                    // Any exception while storing the brightness goes to the error handler, which
                    // logs it and marks the item offline.
                    successSetBrightness();
                } catch (Exception e) {
                    handleValleniaErrorForItem("Unable to process JSON from Vallenia", e, item);
                }
            }
        });
    }

    private synchronized void successSetBrightness() {
        // Copies the pending brightness into the item once the brightness command has been
        // answered.
        item.brightness = selectedBrightness;
    }
}
