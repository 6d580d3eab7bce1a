/*
 * Binds an ItemGarage to a row and shows it as open, closed or offline. A tap on the action image
 * sends an open or close command through ValleniaCommunicator, sets item.state to goingup or
 * goingdown, and starts a frame animation. It also schedules a Timer that calls
 * successGarageAction on the UI thread 12 seconds later to set the end state. The state string,
 * actionAnimation and timerAsync are shared between the tap, the timer and successGarageAction.
 * The command's reply is only logged.
 */
package com.vallenia.Fragments.Items.ViewHolders;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenia.Fragments.Items.SubModels.ItemGarage;
import com.vallenia.R;
import com.vallenia.models.Command;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.UIUtils;

import java.util.Timer;
import java.util.TimerTask;

public class GarageViewHolder extends BaseItemViewHolder<ItemGarage> {

    private final View mRow;
    private final Context mActivity;
    private ImageView mItemOpenClose;
    private ImageView mItemIcon;
    private TextView tvSubTitle;
    private TextView mItemTitle;

    // for garage animation
    private Timer timerAsync;
    /**
     * Frame animation started by a tap and stopped by successGarageAction.
     */
    private AnimationDrawable actionAnimation;


    public GarageViewHolder(Context anActivity, View row, ItemGarage item) {
        mRow = row;
        mActivity = anActivity;
        setItem(item);
    }

    @Override
    public void setItem(ItemGarage item) {
        this.item = item;

        //initialize
        if (mItemIcon == null)
            mItemIcon = (ImageView) mRow.findViewById(R.id.imgLogo);
        if (mItemTitle == null)
            mItemTitle = (TextView) mRow.findViewById(R.id.tvTitle);

        // Icon and title are looked up only once per holder; the subtitle and action image are
        // looked up again on every bind.
        tvSubTitle = (TextView) mRow.findViewById(R.id.sub_title);

        //assign data
        mItemTitle.setText(this.item.customObjectName);
        // Overwritten with Offline further down when the item is offline.
        tvSubTitle.setText(item.displayStateSince);
        //default
        mItemOpenClose = (ImageView) mRow.findViewById(R.id.imgAction);

        //interaction
        mItemOpenClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each bind sets a new listener in place of the old one, and it acts on whichever
                // item is bound at the time of the tap.
                switchOpenClose();
            }
        });

        // Only the exact state offline hides the action image and swaps in the offline logo.
        if (!item.state.equals("offline")) {
            mItemOpenClose.setVisibility(View.VISIBLE);

            UIUtils.setImageLogo(mItemIcon, this.item.imageShortName);

            // Open shows the down arrow and the open door; any other state, including close,
            // goingup and goingdown, shows the up arrow and the closed door.
            if (item.state.equals("open")) {
                mItemOpenClose.setImageResource(R.drawable.gd_down0);
                mItemIcon.setImageResource(R.drawable.garage_open);
            } else {
                mItemOpenClose.setImageResource(R.drawable.gu_up0);
                mItemIcon.setImageResource(R.drawable.garage_close);
            }
        } else {
            mItemOpenClose.setVisibility(View.GONE);
            UIUtils.setImageLogo(mItemIcon, "offline.png");
            tvSubTitle.setText("Offline");
        }
    }

    @Override
    public void expandView() {

    }

    private void switchOpenClose() {
        // Taps during a move are ignored, so no second command or timer starts until the state
        // leaves goingdown or goingup.
        if (item.state.equals("goingdown") || item.state.equals("goingup")) {
            // don't do nothing at this point
        } else {
            final ValleniaCommunicator comm = new ValleniaCommunicator(mActivity);
            comm.currentUserConnectionObj = item;

            String command = "open";
            // Open toggles to close; any other state, such as close, toggles to open.
            if (item.state.equals("open")) {
                command = "close";
            } else {
                command = "open";
            }

            if (command.equalsIgnoreCase("close")) {

                // Set before the command is sent, so a second tap is ignored and
                // successGarageAction knows which end state to write.
                item.state = "goingdown";
                ((Activity) mActivity).runOnUiThread(new Runnable() {
                    public void run() {
                        // The cast needs an animation-list drawable here, and mActivity must be an
                        // Activity for the runOnUiThread cast above.
                        mItemOpenClose.setImageResource(R.drawable.anim_garage_down);
                        actionAnimation = (AnimationDrawable) mItemOpenClose.getDrawable();
                        actionAnimation.start();

                    }
                });
                tvSubTitle.setText("Door Closing...");

            } else if (command.equalsIgnoreCase("open")) {

                item.state = "goingup";
                ((Activity) mActivity).runOnUiThread(new Runnable() {
                    public void run() {
                        mItemOpenClose.setImageResource(R.drawable.anim_garage_up);
                        actionAnimation = (AnimationDrawable) mItemOpenClose.getDrawable();
                        actionAnimation.start();
                    }
                });
                tvSubTitle.setText("Door Opening...");
            }
            // Timer.schedule takes milliseconds, so the door is shown at its end state 12 seconds
            // after the tap, whatever the command's result.
            timerAsync = new Timer();
            // Captured now because setItem may bind another item to this row before the timer
            // fires.
            final ItemGarage door = item;
            TimerTask timerTaskAsync = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) mActivity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A TimerTask runs on the Timer's own thread, so the view changes are
                            // posted to the UI thread.
                            successGarageAction(door);
                        }
                    });
                }
            };
            timerAsync.schedule(timerTaskAsync, 12000); //12 seconds for async command

            // Sent after the animation and timer have started; the reply is only logged and does
            // not end the animation.
            comm.sendValleniaCommandForItem(new Command(command), new ValleniaCommunicator.ValleniaResponseListenerForItem() {
                public void handleValleniaErrorForItem(String message, Throwable errorThrown, ItemObjectBase item) {
                    ValleniaLog.e(message, errorThrown);
                    // This item is the communicator's argument, not the field; the row is redrawn
                    // as offline only when setItem binds it again.
                    item.state = "offline";
                }

                public void handleValleniaStringResponseForItem(String type, String message, ItemObjectBase item) {
                    ValleniaLog.d("vallenia response [" + message + "]");

                }
            });
        }
    }

    synchronized private void successGarageAction(ItemGarage door) {
        // Runs on the UI thread after the tap, so actionAnimation has been set by then. The end
        // state goes to the door tapped; the row shows it only while it is still bound to it.
        actionAnimation.stop();
        // Any other state, such as offline set by the error callback, leaves the model and the row
        // as they are; only the animation stops and the timer is cancelled.
        if (door.state.equalsIgnoreCase("goingdown")) {
            door.state = "close";
            if (door == item) {
                mItemIcon.setImageResource(R.drawable.garage_close);
                mItemOpenClose.setImageResource(R.drawable.gu_up0);
                tvSubTitle.setText("Door Closed");
            }

        } else if (door.state.equalsIgnoreCase("goingup")) {
            door.state = "open";
            if (door == item) {
                mItemIcon.setImageResource(R.drawable.garage_open);
                mItemOpenClose.setImageResource(R.drawable.gd_down0);
                tvSubTitle.setText("Door Open");
            }
        }
        // Cancelling once its only task has run ends the Timer's thread.
        timerAsync.cancel();
    }
}
