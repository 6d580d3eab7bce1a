/*
 * Binds one on/off switch item to a list row and lets a tap on the action image send "on" or "off"
 * through ValleniaCommunicator. setItem draws the title, the raw state as subtitle, the icon and
 * the on/off image. An offline item hides the action image and shows "Offline". When any response
 * arrives, the state is flipped locally and redrawn through setItemState, but only if the row is
 * still bound to that item.
 */
package com.vallenia.Fragments.Items.ViewHolders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenia.R;
import com.vallenia.models.Command;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.UIUtils;

public class SmartSwitchViewHolder extends BaseItemViewHolder<ItemObjectBase>{

	private ImageView mItemIcon,mItemOnOff;
	private TextView mItemTitle;
	private TextView tvSubTitle;
	private final View mRow;
	private final Context mActivity;
	
	
	public SmartSwitchViewHolder(Context activity, View row,ItemObjectBase obj) {
		
		// set views
		mRow = row;
		mActivity = activity;
		
		// set the object
		this.setItem(obj);
	}
	
	public void setItem(ItemObjectBase item)
	{
		// set the object
		this.item= item;
		// mRow is fixed, so the icon and title found on the first bind are reused on later binds.
		if(mItemIcon == null)
			mItemIcon = (ImageView) mRow.findViewById(R.id.imgLogo);
		
		if(mItemTitle == null)
			mItemTitle = (TextView)mRow.findViewById(R.id.tvTitle);

		tvSubTitle = (TextView)mRow.findViewById(R.id.sub_title);
		
		
		// update UI
		mItemTitle.setText(this.item.customObjectName);
        // The subtitle is the state string as stored, for example "on", "off" or "true".
        tvSubTitle.setText(item.state);
		
		
		mItemOnOff = (ImageView)mRow.findViewById(R.id.imgAction);
		// The new listener replaces the previous one, so a tap always reads the item bound at tap
		// time.
		mItemOnOff.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				switchOnOff();
			}
		});

        if(!item.state.equals("offline")) {
            mItemOnOff.setVisibility(View.VISIBLE);
            // load image for item
            UIUtils.setImageLogo(mItemIcon, this.item.imageShortName);
            // Both "on" and "true" are drawn as on here. Any other online state gets the plain
            // on-off image.
            if(item.state.equals("on") || item.state.equals("true"))
                mItemOnOff.setImageResource(R.drawable.item_on);
            else
                mItemOnOff.setImageResource(R.drawable.onoff);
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
		
		// Example: state "on" sends "off"; "off", "true" or any other state sends "on".
		if(item.state.equals("on"))
			command ="off";
		else
			command ="on";
		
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
                	 
                	 // The state is flipped locally when any response arrives. "on" becomes "off",
                	 // and any other value becomes "on". It goes to the item tapped; the row shows
                	 // it only while it is still bound to that item.
                	 item.state = item.state.equals("on") ? "off" : "on";
                	 if (item == SmartSwitchViewHolder.this.item)
                	 	setItemState(item.state);
                	
                 }catch(Exception ex){
                     handleValleniaErrorForItem("Unable to process JSON from Vallenia", ex,item);
                 }
             }
		});

    }
	
	/**
	 * Unlike setItem, only "on" draws the on image here. The subtitle shows the new state, and the
	 * icon and visibility are left unchanged.
	 */
	private synchronized void setItemState(String state){
    	
            item.state = state;
            mItemOnOff.setImageResource(item.state.equals("on") ? R.drawable.item_on : R.drawable.onoff);
            tvSubTitle.setText(item.state);

    }
}
