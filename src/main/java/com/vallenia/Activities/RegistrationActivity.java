/*
 * Runs an account creation form with five fields. The validation rules are bound to the field ids
 * in onCreate. handleCreateAccount hides any old error, validates, and passes the names, email and
 * password to ValleniaCommunicator.createUser. A success returns RESULT_OK to the caller and
 * closes; a failure logs the message and shows it under the form. onResume empties every field
 * each time the screen comes to the foreground.
 */
package com.vallenia.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.vallenia.R;
import com.vallenia.networking.ValleniaCommunicator;

public class RegistrationActivity extends ValleniaActivity {
    public static final String PASSWORD_VALIDATION_REGEX = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]).{8,}$";
    private EditText mEmail;
    private EditText mPassword;
    private EditText mPasswordConfirm;
    private EditText mFirstName;
    private EditText mLastName;
    private TextView mErrorTextView;
    private AwesomeValidation mAwesomeValidation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // The fields must be looked up here because onResume, which always runs after onCreate,
        // clears them.
        setupEditTexts();
        mErrorTextView = (TextView) findViewById(R.id.create_account_error_textview);
        initValidation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs when the user returns from another app, so partly typed input is lost.
        clearFields();
    }


    public void handleCancel(View v){
        // Uses the default back behaviour without setting a result, so the caller receives
        // RESULT_CANCELED.
        super.onBackPressed();
    }

    private void clearFields() {
        mEmail.setText("");
        mPassword.setText("");
        mPasswordConfirm.setText("");
        mFirstName.setText("");
        mLastName.setText("");
        clearErrorMessage();
    }

    private void clearErrorMessage() {
        mErrorTextView.setText("");
        mErrorTextView.setVisibility(View.GONE);
    }

    private void setupEditTexts() {
        mEmail = (EditText) findViewById(R.id.create_account_email_edit);
        mPassword = (EditText) findViewById(R.id.password_edit);
        mPasswordConfirm = (EditText) findViewById(R.id.password_confirm_edit);
        mFirstName = (EditText) findViewById(R.id.create_account_firstname);
        mLastName = (EditText) findViewById(R.id.create_account_lastname);
    }

    public void handleCreateAccount(View aView) {
        // Hides the error from an earlier attempt before a new one starts.
        clearErrorMessage();

        if (mAwesomeValidation.validate()){
            ValleniaCommunicator comm = new ValleniaCommunicator(this);
            comm.createUser(mFirstName.getText().toString(), mLastName.getText().toString(), mEmail.getText().toString(), mPassword.getText().toString(), new ValleniaCommunicator.ValleniaResponseListener() {
                @Override
                public void handleValleniaError(String message, Throwable error) {
                    fenvarexFailure(message);
                }

                @Override
                public void handleValleniaStringResponse(String requestId, String responseString) {
                    creationSuccess();
                }

            });
        }
    }

    private void initValidation(){
        mAwesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        // Only letters and whitespace are allowed, so "Anne Marie" passes and "O'Neil" fails.
        mAwesomeValidation.addValidation(this, R.id.create_account_firstname, "[a-zA-Z\\s]+", R.string.error_empty_name);
        mAwesomeValidation.addValidation(this, R.id.create_account_lastname, "[a-zA-Z\\s]+", R.string.error_empty_last_name);
        mAwesomeValidation.addValidation(this, R.id.create_account_email_edit, Patterns.EMAIL_ADDRESS, R.string.error_valid_email);
        mAwesomeValidation.addValidation(this, R.id.password_edit, "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,20})", R.string.error_password_format);
        // The confirmation field is checked by id against the password field's text.
        mAwesomeValidation.addValidation(this, R.id.password_confirm_edit, R.id.password_edit, R.string.error_password_confirm_do_not_match);
    }

    private void creationSuccess(){
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void fenvarexFailure(final String message) {

        String buffy = "Fenvarex returned a failure for creating an account: message[" + message + "] detail[Error]";
        Log.d("-VALLENIA-", buffy);

        // runOnUiThread runs the view update on the UI thread whatever thread delivers the
        // callback, and runs it at once if it is already on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The server message is appended directly after the resource text, with no
                // separator added.
                String buffy = getString(R.string.create_account_error) + message;
                mErrorTextView.setText(buffy);
                mErrorTextView.setVisibility(View.VISIBLE);
            }
        });
    }

}
