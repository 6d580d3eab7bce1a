/*
 * Base for the app's screens: every subclass's onCreate removes the title bar and locks portrait
 * orientation, and each getValleniaCommunicator call builds a new communicator bound to that
 * activity.
 */
package com.vallenia.Activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.vallenia.networking.ValleniaCommunicator;

public abstract  class ValleniaActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and before any content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    public ValleniaCommunicator getValleniaCommunicator(){
        return new ValleniaCommunicator(this);
    }
}
