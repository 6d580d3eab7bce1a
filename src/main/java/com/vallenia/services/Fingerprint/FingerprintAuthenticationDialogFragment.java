/*
 * Shows a sign-in dialog whose view is built in code and, in the fingerprint stage, runs one
 * sensor request at a time while the fragment is resumed. mCancellationSignal marks a running
 * request: startListening sets it, while stopListening and the success or non-cancel error
 * callbacks clear it, so each resume after a pause can start a fresh request. setStage and
 * setCryptoObject only take effect if called before the view is created and the fragment resumes,
 * because onCreateView and onResume read them there. A recognised finger ends the request, closes
 * the dialog and then hands control to the hosting LoginActivity.
 */
package com.vallenia.services.Fingerprint;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenia.Activities.LoginActivity;

/**
 * Fingerprint sign-in dialog shown over LoginActivity. In the FINGERPRINT stage it listens to the
 * sensor while resumed and, on success, dismisses itself and calls
 * LoginActivity.onFingerAuthenticated. The PASSWORD stage only points to the password field.
 * The view is built in code.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    /**
     * The stage picks both the status text and whether onResume starts the sensor; PASSWORD never
     * listens.
     */
    public enum Stage { FINGERPRINT, PASSWORD }

    /**
     * True from show() until the dialog is dismissed, so LoginActivity does not open a second
     * one while the first is pending or showing.
     */
    public boolean isShown;

    /**
     * Defaults to FINGERPRINT, so a dialog shown without setStage listens for a finger.
     */
    private Stage mStage = Stage.FINGERPRINT;
    /**
     * Handed unchanged to FingerprintManager.authenticate; it stays null unless setCryptoObject
     * was called.
     */
    private FingerprintManager.CryptoObject mCryptoObject;
    /**
     * Non-null only while a request is running; startListening checks it so that a second,
     * concurrent request is not started.
     */
    private CancellationSignal mCancellationSignal;
    /**
     * Created in onCreateView and rewritten by the authentication callbacks with the latest
     * outcome or hint.
     */
    private TextView mStatus;

    public FingerprintAuthenticationDialogFragment() {
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Set before super.show because the fragment transaction commits later; a check made right
        // after show already sees true.
        isShown = true;
        super.show(manager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 16 dp turned into pixels, for example 32 px at a density of 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        mStatus = new TextView(getActivity());
        // The text is chosen once, when the view is built; calling setStage later leaves it
        // unchanged.
        mStatus.setText(mStage == Stage.FINGERPRINT
                ? "Touch the fingerprint sensor to sign in."
                : "Use your password to sign in.");
        layout.addView(mStatus);
        Button cancel = new Button(getActivity());
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing also runs onDismiss, which clears isShown and cancels any running
                // request.
                dismissAllowingStateLoss();
            }
        });
        layout.addView(cancel);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause always cancels, so listening restarts on each resume.
        if (mStage == Stage.FINGERPRINT) startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        isShown = false;
        // Covers a dismissal that happens while the fragment is still resumed, before onPause has
        // run.
        stopListening();
    }

    private void startListening() {
        FingerprintManager manager = getActivity().getSystemService(FingerprintManager.class);
        // No request is made without the system service, and none if one is already running.
        if (manager == null || mCancellationSignal != null) return;
        mCancellationSignal = new CancellationSignal();
        // Flags 0 and a null handler leave the callbacks on the main thread, where they can update
        // mStatus.
        manager.authenticate(mCryptoObject, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // Cleared first so that the stopListening run by the dismiss below does not cancel
                // a request that has already finished.
                mCancellationSignal = null;
                // Read before dismissing, since a dismissed fragment may no longer return its
                // activity.
                Activity activity = getActivity();
                dismissAllowingStateLoss();
                if (activity instanceof LoginActivity) {
                    ((LoginActivity) activity).onFingerAuthenticated();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A failed match does not end the request; the sensor keeps listening.
                mStatus.setText("Fingerprint not recognized. Try again.");
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                mStatus.setText(helpString);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Our own cancel (pause or dismiss) also lands here; only other errors are shown.
                if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    // Any other error ends the request; clearing the signal lets the next resume
                    // start a new one.
                    mCancellationSignal = null;
                    mStatus.setText(errString);
                }
            }
        }, null);
    }

    private void stopListening() {
        // Calling it again after a cancel does nothing, because the signal is cleared here.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }
}
