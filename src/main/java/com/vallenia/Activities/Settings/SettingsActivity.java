/*
 * Shows a settings list with one row, "Time Zone", and uses the user's current time zone name as
 * that row's subtitle. onCreate finds the user's zone in the shared Vallenia.timeZonesList by id.
 * It then builds the title list and a title-to-subtitle map, and SettingsAdapter reads both.
 * Tapping row 0 puts the matched zone in Vallenia.currentTimeZone and opens TimeZoneActivity for a
 * result. A RESULT_UPDATED reply runs the lookup again and refreshes the row in place.
 */
package com.vallenia.Activities.Settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.vallenia.Adapters.ActionHandlerInterface;
import com.vallenia.Adapters.SettingsAdapter;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.kTimeZone;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/*
*	This activity displays list of possible options in user settings.
*/
public class SettingsActivity extends AppCompatActivity{

    // Private Fields
    private final String [] listData = {"Time Zone"};
    private LinkedList<String> list;
    private String currentTimeZone;
    private kTimeZone currentTimeZoneObject;
    private ListView lvSettings;
    private SettingsAdapter listAdapter;
    private HashMap<String, String> subTitlesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must run before initData, which copies currentTimeZone into the subtitle map. If no zone
        // matches, the subtitle stays null.
        getCurrentTimeZoneObject();
        initData();
        lvSettings = (ListView) findViewById(R.id.lvSettings);
        // Runs last because the adapter needs both lvSettings and the lists that initData created.
        setupList();
    }

    /**
     * The adapter holds this same map instance, so replacing the value under the same title and
     * notifying is enough to redraw the subtitle.
     */
    private void reloadList(){
        getCurrentTimeZoneObject();
        subTitlesList.put(list.get(0), currentTimeZone);
        listAdapter.notifyDataSetChanged();
    }

    private void setupList() {
        listAdapter = new SettingsAdapter(this, list,subTitlesList, new ActionHandlerInterface() {
            @Override
            public void handleRowSelection(int position) {
                handleOptionSelection(position);
            }
        });
        lvSettings.setAdapter(listAdapter);
    }

    private void handleOptionSelection(int position) {
        if(position == 0){
            // TimeZoneActivity reads this static field in its onCreate to preselect a zone. It is
            // null if the lookup never matched.
            Vallenia.currentTimeZone = currentTimeZoneObject;
            Intent intent = new Intent(SettingsActivity.this, TimeZoneActivity.class);
            // Request code 0 is never checked; onActivityResult switches only on resultCode.
            startActivityForResult(intent, 0);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransitionExit();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransitionEnter();
    }

    /**
     * Overrides the pending Activity transition by performing the "Enter" animation.
     */
    private void overridePendingTransitionEnter() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Overrides the pending Activity transition by performing the "Exit" animation.
     */
    private void overridePendingTransitionExit() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void initData(){
        subTitlesList = new HashMap<>();
        list = new LinkedList<>();
        // Row positions index this list in listData order, so position 0 is "Time Zone".
        Collections.addAll(list, listData);
        subTitlesList.put(list.get(0), currentTimeZone);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("RESULTTTT", resultCode+"");
        // Only RESULT_UPDATED refreshes. A plain back press arrives as RESULT_CANCELED and leaves
        // the list unchanged.
        switch (resultCode){
            case TimeZoneActivity.RESULT_UPDATED:
                reloadList();
                break;
        }
    }

    public void goBack(View v) {
        onBackPressed();
    }

    /**
     * Scans every zone without breaking, so the last zone whose id matches wins. index records
     * that zone's position for TimeZoneActivity's scroll. Vallenia.currentUser must be set. If
     * nothing matches, the earlier values are kept, which are null on the first call.
     */
    private void getCurrentTimeZoneObject(){
        int index = 0;
        for(kTimeZone tz : Vallenia.timeZonesList){
            if(tz.id.equals(Vallenia.currentUser.realmGet$timeZone())){
                currentTimeZone = tz.getFullName();
                currentTimeZoneObject = tz;
                Vallenia.currentTimeZoneIndex = index;
            }
            index++;
        }
    }

}
