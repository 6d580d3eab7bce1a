/*
 * Binds a smart thermostat item to a list row. The row has a title, the current temperature, the
 * set point, up and down buttons and three mode buttons (heat, cool, heat-cool) in a section that
 * opens and closes when the row is tapped. setItem looks up the views, wires the listeners and
 * fills them through loadData. Each button updates the item and the screen first, then sends a
 * plain-text command through sentCommand; the response is only logged. An offline thermostat hides
 * every control.
 */
package com.vallenia.Fragments.Items.ViewHolders;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenia.Fragments.Items.SubModels.ItemThermSmart;
import com.vallenia.R;
import com.vallenia.models.Command;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ExpandAnimation;
import com.vallenia.util.ValleniaLog;

public class ThermSmartViewHolder extends BaseItemViewHolder<ItemThermSmart> {
	private final View mRow;
	private final Context mActivity;
	private TextView titleTV;
	private TextView subTitleTV;
	private TextView setTempTV;
	private ImageButton downButton;
	private ImageButton upButon;
	private ImageButton sunButton;
	private ImageButton snowButton;
	private ImageButton sunSnowButton;
	private LinearLayout expandableSeccion;
	private LinearLayout thermsmartLayout;
	private LinearLayout dotsLayout;
	/**
	 * isExpanding records at animation start whether the section is opening; isAnimating blocks
	 * new row taps while an animation runs.
	 */
	private Boolean isExpanding = false;
	private Boolean isAnimating = false;
	/**
	 * The mode button currently drawn as selected, or null. setWeather keeps at most one button
	 * dimmed and selected.
	 */
	private ImageButton lastSelected;
	/**
	 * The set point just computed by the up or down button, shared with setNewTemperature.
	 */
	private int newTemperature;

	public ThermSmartViewHolder(Context activity, View row, ItemThermSmart obj) {

		// set views
		mRow = row;
		mActivity = activity;

		// set the object
		this.setItem(obj);
	}

	public void setItem(ItemThermSmart item){
		this.item = item;
		// Views are looked up and listeners set on every bind. setOnClickListener replaces the old
		// listener, so each button keeps one, and it reads the item field at click time.
		initializeUIComponents();
		loadData();
	}

	private void initializeUIComponents(){
		titleTV = (TextView)mRow.findViewById(R.id.thermsmartTitleId);
		subTitleTV = (TextView)mRow.findViewById(R.id.thermsmartSubTitleId);
		setTempTV = (TextView)mRow.findViewById(R.id.setTempId);

		sunButton = (ImageButton)mRow.findViewById(R.id.sunButtonId);
		sunButton.setOnClickListener(new View.OnClickListener() {
            @Override					
            public void onClick(View v) {
            	// A tap on the mode already selected sends nothing. Otherwise the button is
            	// selected before the command is sent, so the screen changes without waiting for a
            	// response.
            	if(!sunButton.isSelected()){
            		setWeather(sunButton);
            		sentCommand("mode heat");
            	}
            }
        });
		
		snowButton = (ImageButton)mRow.findViewById(R.id.snowButtonId);
		snowButton.setOnClickListener(new View.OnClickListener() {
            @Override					
            public void onClick(View v) {
            	if(!snowButton.isSelected()){
            		setWeather(snowButton);
            		sentCommand("mode cool");
            	}
            }
        });
		
		sunSnowButton = (ImageButton)mRow.findViewById(R.id.sunsnowButtonId);
		sunSnowButton.setOnClickListener(new View.OnClickListener() {
            @Override					
            public void onClick(View v) {
            	if(!sunSnowButton.isSelected()){
            		setWeather(sunSnowButton);
            		sentCommand("mode heat cool");
            	}
            }
        });
		
		upButon = (ImageButton)mRow.findViewById(R.id.upTemperatureId);
		upButon.setOnClickListener(new View.OnClickListener() {
            @Override					
            public void onClick(View v) {
            	// The new set point is one above the stored one, so 72 becomes 73. It is written
            	// to the item and shown before "set degrees 73" is sent. No range limit is applied
            	// here.
            	newTemperature = item.settemp + 1;
            	setNewTemperature();
            	sentCommand("set degrees " + newTemperature);
            }
        });
		
		downButton = (ImageButton)mRow.findViewById(R.id.downTemperatureId);
		downButton.setOnClickListener(new View.OnClickListener() {
            @Override					
            public void onClick(View v) {
            	// Mirrors the up button: 72 becomes 71, and "set degrees 71" is sent.
            	newTemperature = item.settemp - 1;
            	setNewTemperature();
            	sentCommand("set degrees " + newTemperature);
            }
        });
		
		dotsLayout = (LinearLayout)mRow.findViewById(R.id.thermSmartDotsId);
		
		expandableSeccion = (LinearLayout)mRow.findViewById(R.id.thermsmartExpandableId);
		
		thermsmartLayout = (LinearLayout)mRow.findViewById(R.id.thermsmartLayoutId);		
		thermsmartLayout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Taps during an animation are ignored, so a second animation cannot start on top
				// of the first.
				if(!isAnimating)
					expandView();
			}
		});
	}

	public void expandView(){
		// The same animation is used for opening and closing. Visible dots at the start mean the
		// section is opening, so they are hidden; after a closing animation they are shown again.
		ExpandAnimation expandAni = new ExpandAnimation(expandableSeccion, 500);
		expandAni.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
				if(dotsLayout.getVisibility() == View.VISIBLE){
					isExpanding = true;
					dotsLayout.setVisibility(View.INVISIBLE);
				}else
					isExpanding = false;
					
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
				if(dotsLayout.getVisibility() == View.INVISIBLE && !isExpanding)
					dotsLayout.setVisibility(View.VISIBLE);
			}

		});

		// setFillAfter keeps the animation's end transformation applied after it finishes.
		expandAni.setFillAfter(true);
		expandableSeccion.startAnimation(expandAni);
	}
	
	private void setNewTemperature()
	{
		item.settemp = newTemperature;
    	setTempTV.setText("" + newTemperature);
	}
	
	private void setWeather(ImageButton button)
	{
		// The previous button is restored to full opacity and unselected first, so only one mode
		// appears selected.
		if(lastSelected!=null){
			lastSelected.setAlpha(1.0f);
			lastSelected.setSelected(false);
		}	
		
		button.setAlpha((float)0.5);
		button.setSelected(true);
		lastSelected = button;
	}
	
	/**
	 * Commands are plain text, for example "mode heat" or "set degrees 73"; createMessageBody puts
	 * the thermostat name before them.
	 */
	private void sentCommand(final String command){
		ValleniaCommunicator valleniaClient = new ValleniaCommunicator(mActivity);
        valleniaClient.currentUserConnectionObj = item;

		
		// The response body is only logged. The new mode or set point was already shown before
		// sending, and none of the branches below changes it.
		valleniaClient.sendValleniaCommandForItem(new Command(command), new ValleniaCommunicator.ValleniaResponseListenerForItem() {
			 @Override
           public void handleValleniaErrorForItem(String error, Throwable t, ItemObjectBase item) {
               	ValleniaLog.e(error, t);
               	// The thermostat is marked offline, but the row only shows that on the next
               	// setItem.
               	item.state = "offline";
           }
			 
			 @Override
           public void handleValleniaStringResponseForItem(String serviceName,
                                                        String response,ItemObjectBase item) {
               	ValleniaLog.d("vallenia response [" + response + "]");
               
               try{
                	 if(command.contains("mode heat cool")){
                		 
                	 }else if(command.contains("mode cool")){
                		 
                	 }else if(command.contains("mode heat")){
                		 
                	 }else if(command.contains("set degrees")){
                		 
                	 }
                	 
               }catch(Exception ex){
                   handleValleniaErrorForItem("Unable to process JSON from Vallenia", ex,item);
               }
           }
		});

	}
	
	private void loadData(){
		titleTV.setText(this.item.customObjectName);
		// update UI
		if(!this.item.state.equals("offline")){
			// For example, currenttemp 70 and settemp 72 show "Current Temp - 70" and "72".
			subTitleTV.setText("Current Temp - " + this.item.currenttemp);
			setTempTV.setText(""+this.item.settemp);
			// Shows the controls again that an offline thermostat bound before had hidden.
			upButon.setVisibility(View.VISIBLE);
			downButton.setVisibility(View.VISIBLE);
			sunButton.setVisibility(View.VISIBLE);
			sunSnowButton.setVisibility(View.VISIBLE);
			snowButton.setVisibility(View.VISIBLE);

			// Mode names are matched ignoring case, and the stored form is "heat-cool" with a
			// hyphen. The button of a thermostat bound before is cleared first, so a null or
			// unknown mode leaves none selected.
			if(lastSelected!=null){
				lastSelected.setAlpha(1.0f);
				lastSelected.setSelected(false);
			}
			if(this.item.mode != null){
				if(this.item.mode.equalsIgnoreCase("cool")){
					setWeather(snowButton);
				}else
				if(this.item.mode.equalsIgnoreCase("heat-cool")){
					setWeather(sunSnowButton);
				}else
				if(this.item.mode.equalsIgnoreCase("heat")){
					setWeather(sunButton);
				}
				
			}
		}
		else{
			// An offline thermostat hides all temperature and mode controls, so none can be tapped
			// to send a command, and its subtitle reads "Offline".
			upButon.setVisibility(View.GONE);
			downButton.setVisibility(View.GONE);
			sunButton.setVisibility(View.GONE);
			sunSnowButton.setVisibility(View.GONE);
			snowButton.setVisibility(View.GONE);
			subTitleTV.setText("Offline");
		}
	}
}
