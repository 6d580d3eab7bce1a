/*
 * Shows an explanation screen and reports the user's choice to the caller as a result: RESULT_OK
 * from handleRequestPermission, RESULT_CANCELED on back, closing in both cases.
 */
package com.vallenia.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.vallenia.R;

public class NeedMicrophoneExplanationActivity extends ValleniaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_microphone_explanation);
    }

    public void handleRequestPermission(View view) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
