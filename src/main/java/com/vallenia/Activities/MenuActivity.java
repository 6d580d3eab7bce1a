/*
 * Runs the account menu screen, whose header shows the email held by Vallenia.currentUser and a
 * fixed version string, and whose buttons log out, open settings, change the password or show help
 * pages in a web view dialog. A password change goes through three steps: resetPassword() opens a
 * form dialog, its positive button validates the form, shows a loading snackbar, closes the dialog
 * and calls resetPassword(old, new), and the server callback dismisses that snackbar and reports
 * the outcome. The snackbar is kept in sb between these steps. The finish and startActivity
 * overrides add a slide animation to every exit and every launch from this screen.
 */
package com.vallenia.Activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.vallenia.Activities.Settings.SettingsActivity;
import com.vallenia.Fragments.WebViewFragment;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.receivers.FenvarexBroadcastReceiver;
import com.vallenia.util.ValleniaPreferences;
import com.vallenia.util.UIUtils;

public class MenuActivity extends ValleniaActivity {
    private AwesomeValidation    mAwesomeValidation;
    private FenvarexBroadcastReceiver mFenvarexReceiver;
    /**
     * Loading snackbar, set just before the password request is sent and dismissed by either
     * response callback.
     */
    private Snackbar sb;
    /**
     * Kept as a field because all password snackbars are anchored to this button.
     */
    private Button btnResetPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        initMenuOptions();
        setupAppBar();

    }

    private void setupAppBar(){
        TextView username = (TextView) findViewById(R.id.gateway_username_textview);
        username.setText(Vallenia.currentUser.realmGet$email());

        TextView version = (TextView) findViewById(R.id.appVersion);
        version.setText("Version: 1.3.28 Build: 28");

    }


    /**
     * Goes through the overridden finish(), so the exit slide animation plays.
     */
    public void handleGoBack(View v){
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();

        // overridePendingTransition must follow finish() directly to apply to this exit.
        overridePendingTransitionExit();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every launch from this screen, settings included, gets the enter slide.
        overridePendingTransitionEnter();
    }

    private void overridePendingTransitionEnter() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void overridePendingTransitionExit() {

        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private void initMenuOptions(){
        Button btnLogout = (Button)findViewById(R.id.btnLogout);
        Button btnSettings = (Button)findViewById(R.id.btnSettings);
        btnResetPassword = (Button)findViewById(R.id.btnResetPassword);
        Button btnSupport = (Button)findViewById(R.id.btnSupport);
        Button btnSubmitRequest = (Button)findViewById(R.id.btnSubmitRequest);

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ValleniaPreferences valleniaPrefs = new ValleniaPreferences(MenuActivity.this);
                // Clears only the stored password, then closes both Vallenia.mainActivity and this
                // menu.
                valleniaPrefs.setPassword(null);
                Vallenia.mainActivity.finish();
                MenuActivity.this.finish();
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
                MenuActivity.this.startActivity(intent);
                MenuActivity.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        btnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                resetPassword();
            }
        });
        btnSubmitRequest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url ="https://helpdesk.example/hc/en-us/requests/new";
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Both help buttons build the dialog the same way and differ only in the page
                // address, which is set on the fragment before show().
                DialogFragment newFragment = new WebViewFragment();
                ((WebViewFragment)newFragment).url = url;
                newFragment.show(ft, "dialog");
            }

        });
        btnSupport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url ="https://helpdesk.example/hc/en-us";
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                DialogFragment newFragment = new WebViewFragment();
                ((WebViewFragment)newFragment).url = url;
                newFragment.show(ft, "dialog");
            }
        });

    }

    private void initValidation(EditText current, EditText newPass, EditText confirm){
        mAwesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        // Needs at least one non-whitespace character, so "   " fails and " a" passes.
        mAwesomeValidation.addValidation(current, "(?m)^\\s*\\S+[\\s\\S]*$", "Current password is required");
        // Needs a digit, a lowercase and an uppercase letter in at least eight characters, so
        // "Passw0rd" passes and "password1" fails for lack of an uppercase letter.
        mAwesomeValidation.addValidation(newPass, "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,20})", "Password must be at least 8 characters and must contain uppercase, lowercase and numbers");
        // The confirmation must match the text of the new-password field.
        mAwesomeValidation.addValidation(confirm, newPass, "Password confirmation does not match");
    }

    private void resetPassword(){
        LayoutInflater inflator = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View form = inflator.inflate(R.layout.form_reset_password,  null, false);
        builder.setMessage(R.string.empty_string).setTitle(R.string.reset_password)
                .setPositiveButton(R.string.update_password, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);
        builder.setView(form);
        final AlertDialog alertDialog = builder.create();
        // getButton only returns the button once show() has built the dialog, so the listener swap
        // has to come after this call.
        alertDialog.show();
        // Replaces the default listener so the dialog stays open when validation fails
        Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText edCurrent = (EditText) form.findViewById(R.id.edCurrentPassword);
                EditText edNew = (EditText) form.findViewById(R.id.edNewPassword);
                EditText edConfirm = (EditText) form.findViewById(R.id.edConfirmPassword);

                // Rebuilds the rules on each click, bound to this dialog's own fields, replacing
                // any earlier mAwesomeValidation.
                initValidation(edCurrent, edNew, edConfirm);

                // If any rule fails, nothing is sent and the dialog stays open with the fields as
                // typed.
                if (mAwesomeValidation.validate()) {
                    String progressMessage = getString(R.string.login_progress_message);
                    // Assigned before the request starts so that both callbacks can dismiss it.
                    sb = UIUtils.showLoadingSnackbar(MenuActivity.this, btnResetPassword, progressMessage);
                    alertDialog.dismiss();
                    // Sent as typed, the same text that validation checked.
                    resetPassword(edCurrent.getText().toString(), edNew.getText().toString());
                }

            }
        });
    }

    /**
     * Both callbacks first dismiss sb. An error shows the server message and a success shows fixed
     * text, and the id and message of a success are not used.
     */
    private void resetPassword(String oldPassword, String newPassword){
        ValleniaCommunicator comm = new ValleniaCommunicator(this);
        comm.resetPassword(oldPassword, newPassword, new ValleniaCommunicator.ValleniaResponseListener() {
            @Override
            public void handleValleniaError(String message, Throwable error) {
                sb.dismiss();
                UIUtils.showErrorSnackbar(MenuActivity.this, btnResetPassword, message);
            }
            @Override
            public void handleValleniaStringResponse(String id, String message) {
                sb.dismiss();
                UIUtils.showSuccessSnackbar(MenuActivity.this, btnResetPassword, "Password updated!");
            }
        });
    }
}
