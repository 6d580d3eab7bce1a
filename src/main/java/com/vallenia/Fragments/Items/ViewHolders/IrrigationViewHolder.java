/*
 * Binds an ItemIrrigation to a row with a run button and, for a zone, a minutes counter. setItem
 * first looks up views and wires listeners, then loadData fills the texts and picks which controls
 * show by sprinkler type. The up and down buttons change item.minutes directly, and
 * executeRunCommand reads that value when it builds the command it sends through
 * ValleniaCommunicator. Replies are only logged.
 */
package com.vallenia.Fragments.Items.ViewHolders;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenia.Fragments.Items.SubModels.ItemIrrigation;
import com.vallenia.R;
import com.vallenia.models.Command;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.UIUtils;

public class IrrigationViewHolder extends BaseItemViewHolder<ItemIrrigation> {

    private final View mRow;
    private final Context mActivity;
    private ImageView mItemIcon;
    private TextView tvSubTitle;
    private TextView mItemTitle;
    private LinearLayout mBtnRun;
    private TextView mMinutes;
    private ImageButton mBtnUp;
    private ImageButton mBtnDown;


    public IrrigationViewHolder(Context anActivity, View row, ItemIrrigation item) {
        mRow = row;
        mActivity = anActivity;
        setItem(item);
    }

    @Override
    public void setItem(ItemIrrigation item) {
        this.item = item;
        // Must run first, since loadData writes into the views this finds.
        initializeUICOmponents();
        loadData();
    }

    //region Irrigation

    @Override
    public void expandView() {

    }

    private void initializeUICOmponents() {
        // Icon and title are found only once per holder; the other views are found again and their
        // listeners replaced on each bind.
        if (mItemIcon == null)
            mItemIcon = (ImageView) mRow.findViewById(R.id.imgLogo);
        if (mItemTitle == null)
            mItemTitle = (TextView) mRow.findViewById(R.id.tvTitle);

        tvSubTitle = (TextView) mRow.findViewById(R.id.sub_title);

        mBtnRun = (LinearLayout) mRow.findViewById(R.id.btnRun);
        mBtnUp = (ImageButton) mRow.findViewById(R.id.btnUp);
        mBtnDown = (ImageButton) mRow.findViewById(R.id.btnDown);
        mMinutes = (TextView) mRow.findViewById(R.id.minutes);

        mBtnRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeRunCommand();
            }
        });

        mBtnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no upper limit: each tap adds 5, so 20 becomes 25, and the new value
                // stays on the item for executeRunCommand.
                item.minutes += 5;
                mMinutes.setText(String.valueOf(item.minutes));
            }
        });

        mBtnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only values above 5 drop by 5: 10 goes to 5 and then stays, while 7 goes to 2.
                if (item.minutes > 5) {
                    item.minutes -= 5;
                    mMinutes.setText(String.valueOf(item.minutes));
                }
            }

        });
    }

    private void loadData() {
        //assign data
        mItemTitle.setText(item.customObjectName);
        // The raw type string becomes the subtitle.
        tvSubTitle.setText(item.sprinklerType);
        mMinutes.setText(String.valueOf(item.minutes));
        //default
        UIUtils.setImageLogo(mItemIcon, this.item.imageShortName);


        // Matching ignores case. Controller leaves mMinutes as the last bind set it, and an
        // unknown type changes no visibility at all, so a reused row can keep an earlier layout.
        if (item.sprinklerType.equalsIgnoreCase("Zone")) {
            mBtnDown.setVisibility(View.VISIBLE);
            mBtnUp.setVisibility(View.VISIBLE);
            mBtnRun.setVisibility(View.VISIBLE);
            mMinutes.setVisibility(View.VISIBLE);

        } else if (item.sprinklerType.equalsIgnoreCase("Controller")) {
            // INVISIBLE keeps the controls' space in the row, while GONE for minutes under
            // Schedule removes it.
            mBtnDown.setVisibility(View.INVISIBLE);
            mBtnUp.setVisibility(View.INVISIBLE);
            mBtnRun.setVisibility(View.INVISIBLE);

        } else if (item.sprinklerType.equalsIgnoreCase("Schedule")) {
            mBtnDown.setVisibility(View.INVISIBLE);
            mBtnUp.setVisibility(View.INVISIBLE);
            mBtnRun.setVisibility(View.VISIBLE);
            mMinutes.setVisibility(View.GONE);
        }
    }

    private void executeRunCommand() {

        String command = "";
        final ValleniaCommunicator comm = new ValleniaCommunicator(mActivity);
        comm.currentUserConnectionObj = item;

        if (item.sprinklerType.equalsIgnoreCase("Zone")) {
            // Only a zone sends a length, so 20 minutes gives run duration 20 minutes; every other
            // type sends plain run.
            command = "run duration " + item.minutes + " minutes";
        } else {
            command = "run";
        }

        // On error the item's state becomes offline, though this holder never reads state.
        comm.sendValleniaCommandForItem(new Command(command), new ValleniaCommunicator.ValleniaResponseListenerForItem() {
            public void handleValleniaErrorForItem(String message, Throwable errorThrown, ItemObjectBase item) {
                ValleniaLog.e(message, errorThrown);
                item.state = "offline";
            }

            public void handleValleniaStringResponseForItem(String type, String message, ItemObjectBase item) {
                ValleniaLog.d("vallenia response [" + message + "]");

            }
        });
    }
}
