/*
 * Shows a smoke detector item in a list row as a title and a one-line summary of its battery, CO
 * and smoke readings. It has no controls, and expandView does nothing.
 */
package com.vallenia.Fragments.Items.ViewHolders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vallenia.Fragments.Items.SubModels.ItemSmoke;
import com.vallenia.R;

public class SmokeViewHolder extends BaseItemViewHolder<ItemSmoke>{

	private TextView smokeTitleTV,smokeSubTitleTV;
	private final View mRow;
	
	public SmokeViewHolder(Context activity, View row, ItemSmoke obj) {
		mRow = row;
		this.setItem(obj);
	}

	@Override
	public void expandView() {
		
	}
	
	public void setItem(ItemSmoke item){
		this.item = item;
		initializeUICOmponents();
		loadData();
	}
	
	private void initializeUICOmponents()
	{
		smokeTitleTV = (TextView)mRow.findViewById(R.id.smokeTitleId);
		smokeSubTitleTV = (TextView)mRow.findViewById(R.id.smokeSubTitleId);
	}
	
	private void loadData(){
		smokeTitleTV.setText(item.customObjectName);
		
		// Each field goes through Java string conversion, giving "Battery <battery>, CO <co>,
		// Smoke <smoke>".
		String summary = "Battery " + item.battery;
		
		summary += (", CO " + item.co);
		summary += (", Smoke " + item.smoke);

               
        smokeSubTitleTV.setText(summary);
		
		
	}
}
