/*
 * Lets the user pick a time zone from Vallenia.timeZonesList and save it to the server. onCreate
 * starts from the zone SettingsActivity left in Vallenia.currentTimeZone, or from the first listed
 * zone, and shows its time and name. It hands the list to TimeZoneAdapter. Row taps change only
 * the local selection and redraw the check mark. saveAction writes the chosen id into the shared
 * user model and sends the user JSON through ValleniaCommunicator. On failure it restores the old
 * id; on success it sets RESULT_UPDATED and leaves, which makes SettingsActivity reload its
 * subtitle.
 */
package com.vallenia.Activities.Settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenia.Adapters.ActionHandlerInterface;
import com.vallenia.Adapters.TimeZoneAdapter;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.kTimeZone;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TimeZoneActivity extends AppCompatActivity {

    // Constants
    public static final int RESULT_UPDATED = 57;

    // Private Fields
    private ListView lvTimeZones;
    private TextView tvTime;
    private TextView tvFullTimeZoneName;
    /**
     * The selected zone, not yet saved. Only saveAction copies its id into the user model.
     */
    private kTimeZone currentTimeZone;
    private TimeZoneAdapter listAdapter;
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_zone);
        lvTimeZones = (ListView) findViewById(R.id.lvTimeZones);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvFullTimeZoneName = (TextView) findViewById(R.id.tvFullTimeZoneName);
        currentTimeZone = Vallenia.currentTimeZone;
        // Fallback for when SettingsActivity found no match. With an empty list the field stays
        // null, and setTime shows the "not set" text.
        if(currentTimeZone == null && Vallenia.timeZonesList.size() > 0){
            currentTimeZone = Vallenia.timeZonesList.get(0);
        }
        setupList();
        setTime();
    }

    private void setTime() {
        if(currentTimeZone != null) {
            // The zone's time is read here once and again on each row tap; the label does not
            // update by itself.
            tvTime.setText(currentTimeZone.getTimeZoneTime());
            tvFullTimeZoneName.setText(currentTimeZone.getFullName());
        }else {
            tvTime.setText("Time Zone is not set");
            tvFullTimeZoneName.setText("Time Zone is not set");
        }
    }

    private void setupList() {
        // The adapter keeps its own reference to the selected zone. Each tap must therefore update
        // both this field and the adapter through setCurrentTz.
        listAdapter = new TimeZoneAdapter(this, Vallenia.timeZonesList,currentTimeZone, new ActionHandlerInterface() {
            @Override
            public void handleRowSelection(int position) {
                // position indexes Vallenia.timeZonesList directly because the adapter shows that
                // same list in the same order.
                currentTimeZone = Vallenia.timeZonesList.get(position);
                setTime();
                listAdapter.setCurrentTz(currentTimeZone);
                listAdapter.notifyDataSetChanged();
            }
        });
        lvTimeZones.setAdapter(listAdapter);
        Handler handler = new Handler();
        // Scrolls to the saved zone's row 100 ms after setAdapter. The index comes from
        // SettingsActivity's lookup, so it points at the saved zone, not the first-zone fallback.
        // Any exception from setSelection is only logged.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    lvTimeZones.setSelection(Vallenia.currentTimeZoneIndex);
                }catch (Exception e){
                    Log.d("Error","Error scrolling");
                }
            }
        }, 100);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void goBack(View v) {
        onBackPressed();
    }

    private void dismissProgressDialog(){
        // Posts to the UI thread so it can be called from any thread. Clearing the field makes a
        // second call do nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    
    public void saveAction(final View v) {
        // With no zone at all there is nothing to save, and no request is sent.
        if (currentTimeZone == null) return;
        final ValleniaCommunicator comm = new ValleniaCommunicator(this);
        // The local user model changes before the request is sent; the error callback changes it
        // back.
        final String savedTimeZone = Vallenia.currentUser.realmGet$timeZone();
        Vallenia.currentUser.realmSet$timeZone(currentTimeZone.id);
        try {
            JSONObject userJson = Vallenia.currentUser.toJson();
            final Snackbar sb = UIUtils.showLoadingSnackbar(TimeZoneActivity.this, v, "Processing...");
            // The error callback puts back the id captured in savedTimeZone, so the local model
            // matches what the server still holds.
            comm.updateUser(userJson, new ValleniaCommunicator.ValleniaResponseListener() {
                @Override
                public void handleValleniaError(String errorMessage, Throwable throwable) {
                    Vallenia.currentUser.realmSet$timeZone(savedTimeZone);
                    sb.dismiss();
                    UIUtils.showErrorSnackbar(TimeZoneActivity.this,v, "Error updating Time Zone");
                }

                @Override
                public void handleValleniaStringResponse(String key, String value) {
                    sb.dismiss();
                    // Set before goBack finishes the activity, so SettingsActivity receives
                    // RESULT_UPDATED and refreshes.
                    setResult(RESULT_UPDATED);
                    // Goes through onBackPressed and then the overridden finish, which plays the
                    // slide-back exit animation.
                    goBack(v);
                }
            });
        } catch (JSONException e) {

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
}
