/*
 * Binds one smart-lock item to a list row and lets a tap on the row's action image send a lock or
 * unlock command. setItem stores the item, finds the row's views and draws the title, a
 * state-and-battery subtitle, the icon and the action image. An offline lock hides the action
 * image instead. switchOnOff sends the command through ValleniaCommunicator; when any response
 * arrives, the lock's state is flipped locally and redrawn through setItemState, but only if the
 * row still shows that lock.
 */
package com.vallenia.Fragments.Items.ViewHolders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenia.Fragments.Items.SubModels.ItemLock;
import com.vallenia.R;
import com.vallenia.models.Command;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.UIUtils;

public class SmartLockViewHolder extends BaseItemViewHolder <ItemLock> {

    private ImageView mItemIcon,mItemOnOff;
    private TextView mItemTitle;
    private TextView tvSubTitle;
    /**
     * The row given at construction, fixed for the holder's life; every view is looked up inside
     * it.
     */
    private final View mRow;
    private final Context mActivity;


    public SmartLockViewHolder(Context activity, View row,ItemLock obj) {

        // set views
        mRow = row;
        mActivity = activity;

        // set the object
        this.setItem(obj);
    }
    public void setItem(ItemLock item){
        // set the object
        this.item= item;
        // Because mRow never changes, the icon and title found on the first bind stay valid for
        // later binds.
        if(mItemIcon == null)
            mItemIcon = (ImageView) mRow.findViewById(R.id.imgLogo);

        if(mItemTitle == null)
            mItemTitle = (TextView)mRow.findViewById(R.id.tvTitle);

        tvSubTitle = (TextView)mRow.findViewById(R.id.sub_title);


        // update UI
        mItemTitle.setText(this.item.customObjectName);
        // For state "locked" and battery 80 this shows "locked - Battery 80". The offline branch
        // below overwrites it with "Offline".
        tvSubTitle.setText(item.state + " - Battery " + item.battery);


        mItemOnOff = (ImageView)mRow.findViewById(R.id.imgAction);
        // Each bind sets a new listener, which replaces the previous one, so a tap acts on
        // whatever lock is bound when it happens.
        mItemOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchOnOff();
            }
        });

        if(!item.state.equals("offline")){
            mItemOnOff.setVisibility(View.VISIBLE);

            // load image for item
            UIUtils.setImageLogo(mItemIcon, this.item.imageShortName);
            // Any online state other than "locked" is drawn as open. The action image shows the
            // state a tap would lead to, so a locked door gets the unlocked picture.
            if(item.state.equals("locked")) {
                mItemIcon.setImageResource(R.drawable.doorclose);
                mItemOnOff.setImageResource(R.drawable.doorunlocked);
            }
            else {
                mItemIcon.setImageResource(R.drawable.dooropen);
                mItemOnOff.setImageResource(R.drawable.doorlocked);
            }
        }else
        {
            mItemOnOff.setVisibility(View.GONE);
            UIUtils.setImageLogo(mItemIcon, "offline.png");
            tvSubTitle.setText("Offline");
        }

    }

    public void expandView(){

    }



    private void switchOnOff(){
        ValleniaCommunicator valleniaClient = new ValleniaCommunicator(mActivity);
        valleniaClient.currentUserConnectionObj = item;
        String command = "";

        // Example: state "locked" sends "unlock door"; "unlocked" or any other state sends "lock
        // door".
        if(item.state.equals("locked"))
            command ="unlock door";
        else
            command ="lock door";

        valleniaClient.sendValleniaCommandForItem(new Command(command), new ValleniaCommunicator.ValleniaResponseListenerForItem() {
            @Override
            public void handleValleniaErrorForItem(String error, Throwable t, ItemObjectBase item) {
                ValleniaLog.e(error, t);
                // The item is marked offline, but the row keeps its current look until the next
                // setItem.
                item.state = "offline";
            }

            @Override
            public void handleValleniaStringResponseForItem(String serviceName,
                                                         String response,ItemObjectBase item) {
                ValleniaLog.d("vallenia response [" + response + "]");

                try{

                    // The new state is the flip of the state at response time. It is not read from
                    // the response body. It goes to the lock tapped; the row shows it only while it
                    // is still bound to that lock.
                    item.state = item.state.equals("locked") ? "unlocked" : "locked";
                    if (item == SmartLockViewHolder.this.item)
                        setItemState(item.state);

                }catch(Exception ex){
                    handleValleniaErrorForItem("Unable to process JSON from Vallenia", ex,item);
                }
            }
        });

    }

    /**
     * Stores the state and redraws the action image, icon and subtitle with the same choices
     * setItem makes for an online lock. It has no offline case.
     */
    private synchronized void setItemState(String state){

            item.state = state;
            mItemOnOff.setImageResource(item.state.equals("locked") ? R.drawable.doorunlocked : R.drawable.doorlocked);
            mItemIcon.setImageResource(item.state.equals("locked") ? R.drawable.doorclose :R.drawable.dooropen);
            tvSubTitle.setText(item.state + " - Battery " + item.battery);

    }


}
