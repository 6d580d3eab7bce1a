/*
 * Drives the login screen: it collects a username and password, sends them to
 * FenvarexIntentService, and reacts to the result broadcast by saving the credentials and tokens,
 * loading the user's profile and device listener, and opening MainActivity. On start it can skip
 * the form: it logs in with saved credentials, or goes straight to MainActivity when an access
 * token is already saved. A per-user Touch ID switch lets a fingerprint dialog, backed by an
 * Android Keystore key that needs user authentication, replace typing the saved password.
 * setupFingerprint must run before startFingerListening because it creates the key store,
 * generator and cipher that the dialog needs. The fields username and pass carry the credentials
 * from handleLoginButtonClick to fenvarexSuccess, and the broadcast receiver is registered for
 * each login attempt and unregistered once a success or failure arrives.
 */
package com.vallenia.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.Listener;
import com.vallenia.models.User;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.receivers.FenvarexBroadcastReceiver;
import com.vallenia.services.Fingerprint.FingerprintAuthenticationDialogFragment;
import com.vallenia.services.FenvarexIntentService;
import com.vallenia.util.ValleniaErrorReporter;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.ValleniaPreferences;
import com.vallenia.util.ValleniaRequestCodes;
import com.vallenia.util.UIUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements FenvarexListener so the receiver built with this activity in
 * setupFenvarexBroadcastReceiver can call back into fenvarexSuccess and fenvarexFailure when the
 * service reports a result.
 */
public class LoginActivity extends ValleniaActivity implements FenvarexBroadcastReceiver.FenvarexListener {

    /**
     * Result code a child activity can return to ask for the whole app to shut down;
     * onActivityResult checks it before any request code, so it takes precedence over the
     * account-creation handling.
     */
    private static final int RESULT_APP_EXIT = 10001;
    /**
     * Non-null only while a request is waiting for its broadcast: setupFenvarexBroadcastReceiver
     * creates and registers it, and takedownFenvarexBroadcastReceiver unregisters it and sets it
     * back to null after a success or failure callback.
     */
    private FenvarexBroadcastReceiver mFenvarexReceiver;
    private Button mLoginButton;
    private Button mResendButton;
    private Button mForgotPasswordButton;
    private Button mCreateAccountButton;
    private EditText mUsername;
    private EditText mPassword;

    /**
     * The keystore, key generator and cipher stay null until setupFingerprint runs; initCipher and
     * startFingerListening use them and depend on that call having happened first.
     */
    @SuppressLint("NewApi")
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    /**
     * Alias of a second key, created alongside the default one with invalidation on new
     * fingerprint enrollment turned off.
     */
    private static final String KEY_NAME_NOT_INVALIDATED = "key_not_invalidated";
    /**
     * Alias of the key that initCipher loads; on API 24 and above it is created so that enrolling
     * a new fingerprint invalidates it.
     */
    public static final String DEFAULT_KEY_NAME = "default_key";
    /**
     * Cipher handed to the fingerprint dialog inside a CryptoObject; initCipher must put it in
     * encrypt mode with the default key before each dialog is shown.
     */
    private Cipher defaultCipher;
    private boolean isAuthenticationDone = false;
    private boolean isAuthenticated = false;
    /**
     * Text of the username field just before and just after the latest edit, captured by the
     * TextWatcher so that afterTextChanged can skip edits that leave the text the same.
     */
    private String oldUser = "";
    private String newUser = "";
    /**
     * Gets the AndroidKeyStore, an AES key generator and an AES/CBC/PKCS7 cipher, then creates
     * both keys, but only when the device has a secure lock screen and at least one enrolled
     * fingerprint. Otherwise it shows a toast and returns with the objects set but no new keys, so
     * initCipher later finds no key and returns false. A missing algorithm or provider is rethrown
     * as a RuntimeException. The switch listener, onCreate and onResume all call it, so the keys
     * are generated again on each call.
     */
    @SuppressLint("NewApi")
    private void setupFingerprint() {
        @SuppressLint("InlinedApi") String VALLENIA_KEY_STORE = "AndroidKeyStore";
        try {
            mKeyStore = KeyStore.getInstance(VALLENIA_KEY_STORE);
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            mKeyGenerator = KeyGenerator.getInstance("AES", VALLENIA_KEY_STORE);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        try {
            defaultCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        // These are the preferences startFingerListening reads to choose the dialog stage; they
        // are assigned only here, so startFingerListening must not run before this method.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        // The lock-screen check comes first because keys that require user authentication can't be
        // generated without a secure lock screen.
        if (!keyguardManager.isKeyguardSecure()) {
            // Show a message that the user hasn't set up a fingerprint or lock screen.
            Toast.makeText(this,
                    "Secure lock screen hasn't set up.\n"
                            + "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // noinspection ResourceType
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(this,
                    "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The default key is invalidated when a new fingerprint is enrolled; the second key is
        // not.
        createKey(DEFAULT_KEY_NAME, true);
        createKey(KEY_NAME_NOT_INVALIDATED, false);
    }
    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     *
     * @param keyName the name of the key to be created
     * @param invalidatedByBiometricEnrollment if {@code false} is passed, the created key will not
     *                                         be invalidated even if a new fingerprint is enrolled.
     *                                         Only applied on API level 24 and above.
     */
    @SuppressLint("NewApi")
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            // The AndroidKeyStore is loaded with null because it takes no stream or password.
            mKeyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            KeyGenParameterSpec.Builder builder = null;
            if(Build.VERSION.SDK_INT>=23) {
                // The key is limited to CBC with PKCS7 padding and requires user authentication,
                // which matches the cipher transformation chosen in setupFingerprint; a mismatch
                // would make cipher.init fail in initCipher.
                builder = new KeyGenParameterSpec.Builder(keyName,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            }

            if(Build.VERSION.SDK_INT>=24) {
                // KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
                // available on API level 24 and above.
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            // init applies the alias and constraints, and generateKey stores the key under keyName
            // in the keystore, where initCipher looks it up by the same alias.
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Completes a fingerprint login. It reads the password that the login click handler saved with
     * setPasswordFP for the username now in the field and, if both are non-empty, fills the fields
     * and runs the normal service login. With an empty username or no saved password, nothing
     * happens and the user stays on the form.
     */
    public void onFingerAuthenticated(){
        ValleniaPreferences prefs = new ValleniaPreferences(this);
        String username = mUsername.getText().toString();
        // Get Password
        String password = prefs.getPasswordFP(username);
        if (password != null && !username.isEmpty() && !password.isEmpty()){
            mUsername.setText(username);
            mPassword.setText(password);


            handleLoginButtonClick();
        }

    }
    /**
     * Dialog currently or last shown. startFingerListening replaces it only when it is null or no
     * longer showing, and the switch listener and onResume dismiss it when Touch ID is off.
     */
    private FingerprintAuthenticationDialogFragment frgFingerPrint;
    private static final String DIALOG_FRAGMENT_TAG = "myFragment";
    private static final String SECRET_MESSAGE = "Very secret message";
    /** Shared Preferences to store whether or not to use fingerprint as the key */
    private SharedPreferences mSharedPreferences;
    private TextView tvFingerStatus;
    private Switch switchTouchID;
    /**
     * Builds the form and wires the listeners before deciding whether to log in automatically,
     * because handleLoginButtonClick reads mUsername and mPassword and needs connectEditTexts to
     * have run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ValleniaLog.d( "LoginActivity.onCreate: beginning" );
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_vallenia_login );

        versionField = (TextView)findViewById( R.id.full_version_textview );
        logVersionInformation( versionField );

        connectEditTexts();
        mLoginButton = (Button)findViewById( R.id.login_button );
        mResendButton = (Button)findViewById( R.id.resend_verification_email_button );
        mForgotPasswordButton = (Button)findViewById( R.id.forgot_password_button );
        mCreateAccountButton = (Button)findViewById( R.id.create_account_button );
        tvFingerStatus = (TextView) findViewById(R.id.tvFingerStatus);
        switchTouchID = (Switch) findViewById(R.id.touchIDEnable);
        // Turning the switch on prepares the keystore and cipher so that a later
        // startFingerListening can work; turning it off dismisses any fingerprint dialog. The
        // username watcher and onResume also set the switch in code, and this listener runs for
        // those changes too.
        switchTouchID.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setupFingerprint();
                    tvFingerStatus.setText("Touch ID Enabled");
                } else {
                    // Below API 23, turning the switch off changes nothing here, since the
                    // fingerprint classes exist only from API 23.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (frgFingerPrint != null) {
                            frgFingerPrint.dismiss();
                        }
                        tvFingerStatus.setText("Touch ID disabled");
                    }
                }
            }
        });
        // A null transformation method shows the button labels as written instead of in the
        // theme's all-caps style.
        mLoginButton.setTransformationMethod( null );
        mResendButton.setTransformationMethod( null );
        mForgotPasswordButton.setTransformationMethod( null );
        mCreateAccountButton.setTransformationMethod( null );

        ValleniaLog.logDeviceInfo(  );

        // connectButtons uses the button fields assigned above, and setupErrorText assigns
        // mErrorText, which clearErrorMessages dereferences on the first click.
        setupSoftKeyboard();
        connectButtons();
        setupErrorText();

        // Keeps the Touch ID switch in step with the stored per-user setting as the username is
        // typed. For example, typing the last letter of a username saved with Touch ID turns the
        // switch on, and that runs setupFingerprint through the switch listener.
        mUsername.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newUser = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                oldUser = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Callbacks where the text ends up unchanged are ignored, such as onResume setting
                // the same saved username again, so the switch is not re-set for nothing.
                if (oldUser.equals(newUser))
                    return;
                String typedUsername = s.toString();
                ValleniaPreferences prefs = new ValleniaPreferences(LoginActivity.this);
                if (prefs.isFingerAuth(typedUsername))
                    switchTouchID.setChecked(true);
                else
                    switchTouchID.setChecked(false);
            }
        });


        // Auto-login: when a non-empty username and password are both saved, the form is skipped.
        ValleniaPreferences prefs = new ValleniaPreferences(this);
        String username = prefs.getUsername();
        String password = prefs.getPassword();

        if ((username != null) && (password != null)) {
            if (!username.isEmpty() && !password.isEmpty()) {


                // With no access token yet, the saved credentials are put in the fields and sent
                // through the service, as if the login button had been pressed.
                if (prefs.getAccessToken() == null) {
                    mUsername.setText(username);
                    mPassword.setText(password);

                    handleLoginButtonClick();
                } else {
                    // A saved token means a session exists, so the profile is fetched in the
                    // background and MainActivity opens at once. this.username must be set first
                    // because requestLoginUserInfo copies it into the user's email.
                    this.username = username;
                    requestLoginUserInfo();
                    showMainActivity();
                }

            }
        }else{
            // Reached only when the saved username or password is null. A stored username on its
            // own prefills the field and, if Touch ID is on for it, prepares the keys and shows
            // the fingerprint dialog. When both are non-null but one is empty, neither branch
            // acts.
            if (username != null && !username.isEmpty()){
                boolean isFingerAuthEnabled = prefs.isFingerAuth(username);
                switchTouchID.setChecked(isFingerAuthEnabled);
                mUsername.setText(username);

                if (isFingerAuthEnabled){
                    setupFingerprint();
                    startFingerListening();
                }
            }
        }
    }


    @Override
    public void onResume() {
        // Runs after onCreate and on every return to this screen. It clears the password, restores
        // the saved username, re-syncs the switch and the fingerprint dialog for that user, and
        // finally resets hint colors left red by validation.
        super.onResume();
        clearAuthenticationFields();
        ValleniaPreferences prefs = new ValleniaPreferences(this);
        String username = prefs.getUsername();

        mUsername.setText(username);

        if (prefs.isFingerAuth(username)){
            // setupFingerprint runs before startFingerListening because it creates the cipher and
            // keys the dialog needs.
            setupFingerprint();
            switchTouchID.setChecked(true);
            startFingerListening();
        }
        else{
            switchTouchID.setChecked(false);
            if (Build.VERSION.SDK_INT >= 23) {
                if (frgFingerPrint != null) {
                    frgFingerPrint.dismiss();
                }
            }
        }

        // Every return to the form starts out unauthenticated; only a successful op_login sets
        // this back to true.
        isAuthenticated = false;

        resetEditFields();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // RESULT_APP_EXIT from any child activity, including MainActivity started by
        // showMainActivity, clears the tokens and runs app cleanup. Otherwise only a successful
        // account creation gets feedback, as a snackbar.
        if (resultCode == RESULT_APP_EXIT) {
            clearFenvarexAuthTokens();
            Vallenia.doCleanupForExit();
        } else {
            if (requestCode == ValleniaRequestCodes.CREATE_ACCOUNT_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    UIUtils.showSuccessSnackbar( LoginActivity.this, mCreateAccountButton,
                            getResources().getString( R.string.create_account_success ) );
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back from the login screen exits the app: cleanup runs, then finishAffinity closes this
        // activity and those below it in the task that share its affinity.
        Vallenia.doCleanupForExit();
        this.finishAffinity();
    }


    /**
     * Reads versionName and versionCode of the installed package, then logs them and shows them in
     * the footer view. If the package can't be found, only an error is logged and the view keeps
     * its layout text.
     */
    private void logVersionInformation(TextView textView) {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            ValleniaLog.d( "Vallenia Version[" + versionName + "] Build[" + versionCode + "]" );
            textView.setText( "Version: " + versionName + " Build: " + versionCode );
        } catch (PackageManager.NameNotFoundException nnfExcept) {
            ValleniaLog.e( "Unable to retrieve package information to report version", nnfExcept );
        }
    }

    /**
     * Only the password is cleared; the username stays. The edit texts are looked up again if they
     * are not connected yet, so this also works when called before connectEditTexts.
     */
    private void clearAuthenticationFields() {
        if ((mUsername == null) || (mPassword == null)) {
            connectEditTexts();
        }

        mPassword.setText( "" );
    }


    /**
     * INVISIBLE hides the error line but keeps its space in the layout, so showing a message later
     * does not shift the form.
     */
    private void setupErrorText() {
        if (mErrorText == null) {
            mErrorText = (TextView)findViewById( R.id.login_error_textview );
        }

        mErrorText.setVisibility( View.INVISIBLE );
    }


    private void connectEditTexts() {
        mUsername = (EditText)findViewById( R.id.username_edit );
        mPassword = (EditText)findViewById( R.id.password_edit );
        // Records the username field's default hint color, which resetEditFields restores after
        // validation turns the hints red.
        mDefaultHintColor = mUsername.getCurrentHintTextColor();

        /**
         * When the user hits the [Enter] key on the keyboard here, log in
         */
        mPassword.setOnKeyListener( new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only key-down of Enter counts, so one press sends one login rather than one for
                // each down and up event.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    handleLoginButtonClick();
                    handled = true;
                }
                return handled;
            }
        } );
    }
    /**
     * Puts the cipher in encrypt mode with the default key so the fingerprint dialog can
     * authenticate it. It returns false when no key exists, or when the key was permanently
     * invalidated, for example because a fingerprint was enrolled after setupFingerprint created
     * it. Any other keystore or key failure throws a RuntimeException.
     */
    private boolean initCipher(Cipher cipher) {
        boolean result = true;
        try {
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(DEFAULT_KEY_NAME,
                    null);
            // setupFingerprint() makes no key without a lock screen and an enrolled finger.
            if (key == null) return false;
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (KeyPermanentlyInvalidatedException e) {
            result = false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
        return result;
    }
    /**
     * Shows the fingerprint dialog only if initCipher succeeds; otherwise it returns without
     * showing anything.
     */
    private void startFingerListening(){

        if (initCipher(defaultCipher)) {
            // Show the fingerprint dialog unless it is already showing.
            if (frgFingerPrint == null || !frgFingerPrint.isShown) {
                // Set up the crypto object for later. The object will be authenticated by use
                // of the fingerprint.

                frgFingerPrint = new FingerprintAuthenticationDialogFragment();
                frgFingerPrint.setCryptoObject(new FingerprintManager.CryptoObject(defaultCipher));

                // The stage defaults to FINGERPRINT when the preference was never saved; a stored
                // false opens the dialog in the PASSWORD stage.
                boolean useFingerprintPreference = mSharedPreferences
                        .getBoolean(getString(R.string.use_fingerprint_to_authenticate_key),
                                true);
                if (useFingerprintPreference) {
                    frgFingerPrint.setStage(
                            FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
                } else {
                    frgFingerPrint.setStage(
                            FingerprintAuthenticationDialogFragment.Stage.PASSWORD);
                }
                frgFingerPrint.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
            }
        }
    }
    /**
     * Attaches click handlers to the four buttons. The login handler validates the fields first,
     * then stores the Touch ID choice and the password for the user before choosing between
     * service login and fingerprint.
     */
    private void connectButtons() {
        mLoginButton.setTransformationMethod( null );
        mLoginButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Old errors and red hints are cleared before validating, so only the problems of
                // the current attempt show.
                clearErrorMessages();

                resetEditFields();

                boolean usernameOK = isUsernameValid();
                boolean passwordOK = isPasswordValid();

                if (usernameOK && passwordOK) {
                    username = mUsername.getText().toString();
                    pass = mPassword.getText().toString();
                    ValleniaPreferences prefs=new ValleniaPreferences(LoginActivity.this);
                    boolean isFingerAuth = switchTouchID.isChecked();
                    // Saving the password under the username here is what onFingerAuthenticated
                    // later reads. It happens on every valid click, including when the switch is
                    // off.
                    prefs.setFingerAuth(username, isFingerAuth);
                    prefs.setPasswordFP(username, pass);

                    if(!switchTouchID.isChecked()){
                        handleLoginButtonClick();
                    }else{
                        // With Touch ID on, the login waits for the fingerprint dialog; the
                        // password typed now has already been saved for that step.
                        startFingerListening();
                    }

                } else {
                    if (!usernameOK) {
                        mUsername.setHint( R.string.please_enter_an_email );
                        mUsername.setHintTextColor( Color.RED );
                    } else {
                        // The username is valid but the password is empty. If that user has Touch
                        // ID stored and the switch is on, the fingerprint dialog stands in for the
                        // missing password; otherwise the password hint turns red.
                        username = mUsername.getText().toString();
                        ValleniaPreferences prefs = new ValleniaPreferences(LoginActivity.this);
                        boolean isFingerAuth = prefs.isFingerAuth(username);
                        if (isFingerAuth && switchTouchID.isChecked()){ //Check if finger auth is enabled for this user
                            startFingerListening();
                        }
                        else {
                            mPassword.setHint(R.string.please_enter_a_password); //Password is empty, ask the user to enter it.
                            mPassword.setHintTextColor(Color.RED);
                        }
                    }
                }
            }
        } );

        mResendButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleResendVerificationEmailClick();
            }
        } );

        mForgotPasswordButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleForgotPasswordClick();
            }
        } );

        mCreateAccountButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCreateAccountClick();
            }
        } );
    }


    private void handleCreateAccountClick() {
        // Opens registration for a result; onActivityResult shows the success snackbar when it
        // returns RESULT_OK with CREATE_ACCOUNT_REQUEST_CODE.
        clearErrorMessages();
        Intent createAccountIntent = new Intent( this, RegistrationActivity.class );
        startActivityForResult( createAccountIntent, ValleniaRequestCodes.CREATE_ACCOUNT_REQUEST_CODE );
    }


    /**
     * Asks for an email in an alert dialog whose input uses the email-address text type. Send
     * shows a loading snackbar and calls forgotPassword, and Cancel just closes the dialog. The
     * email is sent as typed, with no checks.
     */
    private void handleForgotPasswordClick() {
        clearErrorMessages();
        final EditText emailText = new EditText( this );
        emailText.setInputType( InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( R.string.forgot_password_request )
                .setTitle( R.string.forgot_password_title )
                .setPositiveButton( R.string.send_button_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        String progressMessage = getString( R.string.login_progress_message );
                        sb = UIUtils.showLoadingSnackbar( LoginActivity.this, mForgotPasswordButton,
                                progressMessage );
                        String email = emailText.getText().toString();
                        forgotPassword(email);
                    }
                })
                .setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                } );


        builder.setView(emailText);
        Dialog forgotPwDialog = builder.create();
        forgotPwDialog.show();
    }


    /**
     * Replaces sb with a new loading snackbar, then makes the request through
     * ValleniaCommunicator. Both callbacks dismiss whatever snackbar sb holds before showing the
     * outcome anchored to the forgot-password button.
     */
    private void forgotPassword(final String email) {
        sb = UIUtils.showLoadingSnackbar( LoginActivity.this, mForgotPasswordButton,
                "Requesting..." );
        ValleniaCommunicator comm = new ValleniaCommunicator(LoginActivity.this);
        comm.forgotPassword(email, new ValleniaCommunicator.ValleniaResponseListener() {
            @Override
            public void handleValleniaError(String message, Throwable error) {
                sb.dismiss();
                UIUtils.showErrorSnackbar( LoginActivity.this, mForgotPasswordButton, message );
            }

            @Override
            public void handleValleniaStringResponse(String type, String value) {
                sb.dismiss();
                UIUtils.showSuccessSnackbar( LoginActivity.this, mForgotPasswordButton,
                        "An email have been sent to your mailbox." );
            }
        });
    }


    /**
     * Same pattern as forgotPassword for the resend request: a loading snackbar in sb, dismissed
     * by either callback before the error or success snackbar appears on the resend button.
     */
    private void resendVerificationEmail(final String email) {
        String progressMessage = getString( R.string.login_progress_message );
        sb = UIUtils.showLoadingSnackbar( LoginActivity.this, mResendButton,
                progressMessage );
        ValleniaCommunicator comm = new ValleniaCommunicator(LoginActivity.this);
        comm.resendVerificationEmail(email, new ValleniaCommunicator.ValleniaResponseListener() {
            @Override
            public void handleValleniaError(String message, Throwable error) {
                sb.dismiss();
                UIUtils.showErrorSnackbar( LoginActivity.this, mResendButton, message );
            }

            @Override
            public void handleValleniaStringResponse(String type, String value) {
                sb.dismiss();
                    UIUtils.showSuccessSnackbar( LoginActivity.this, mResendButton,
                            "An email have been sent to your mailbox." );
            }
        });
    }


    /**
     * Asks for the email to resend verification to. Unlike the forgot-password dialog, Send goes
     * straight to resendVerificationEmail, which shows the loading snackbar itself.
     */
    private void handleResendVerificationEmailClick() {
        clearErrorMessages();
        final EditText emailText = new EditText( this );
        emailText.setInputType( InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( R.string.resend_verification_request )
                .setTitle( R.string.resend_verification_title )
                .setPositiveButton( R.string.send_button_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String email = emailText.getText().toString();
                        resendVerificationEmail(email);
                    }
                })
                .setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                } );


        builder.setView(emailText);
        Dialog resendDialog = builder.create();
        resendDialog.show();
    }


    /**
     * Clear error messages of either type (Client-side validation errors or from server)
     * from any previous run
     */
    private void clearErrorMessages() {
        // Posting to the UI thread lets this be called from any thread. The text is cleared as
        // well as hidden, so an old message does not show if the view is made visible again
        // without new text.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                mErrorText.setText( "" );
                mErrorText.setVisibility( View.INVISIBLE );
            }
        } );
    }


    /**
     * Starts a login. The receiver is registered before the service starts so the result broadcast
     * is not missed. The progress dialog is indeterminate and not cancelable, so it stays until
     * fenvarexSuccess or fenvarexFailure dismisses it.
     */
    private void handleLoginButtonClick() {
        UIUtils.hideKeyboard( this );

        setupFenvarexBroadcastReceiver();
        String progressTitle = getString( R.string.login_progress_title );
        String progressMessage = getString( R.string.login_progress_message );
        mLoginProgressDialog = ProgressDialog.show( this, progressTitle, progressMessage,
                true, false );

        Intent loginIntent = FenvarexIntentService.createFenvarexServiceIntent( this );
        // username and pass are kept in fields because fenvarexSuccess saves them to preferences
        // once op_login succeeds. The username is trimmed; the password is sent exactly as typed.
        username = "";
        pass = "";
        username = mUsername.getText().toString().trim();
        pass = mPassword.getText().toString();

        // The service reads the credentials from these two extras.
        loginIntent.putExtra( "sis_username", username );
        loginIntent.putExtra( "sis_password", pass );

        this.startService( loginIntent );

    }


    /**
     * Restores the default hints and the color recorded in connectEditTexts, undoing the red hints
     * set when validation fails.
     */
    private void resetEditFields() {
        mUsername.setHint( R.string.username_or_email_edit_hint );
        mUsername.setHintTextColor( mDefaultHintColor );
        mPassword.setHint( R.string.password_edit_hint );
        mPassword.setHintTextColor( mDefaultHintColor );
    }

    /**
     * Only emptiness is checked. A username made only of spaces passes here, but the trim in
     * handleLoginButtonClick then sends it empty.
     */
    private boolean isUsernameValid() {
        String username = mUsername.getText().toString();
        return TextUtils.isEmpty( username ) ? false : true;
    }


    /**
     * The password is also checked only for emptiness, and it is sent untrimmed.
     */
    private boolean isPasswordValid() {
        String password = mPassword.getText().toString();
        return TextUtils.isEmpty( password ) ? false : true;
    }


    /**
     * Keeps at most one receiver registered, for this local broadcast action. The null check stops
     * a second registration if login is pressed again before a result arrives.
     */
    private void setupFenvarexBroadcastReceiver() {
        if (mFenvarexReceiver == null) {
            mFenvarexReceiver = new FenvarexBroadcastReceiver( this );

            IntentFilter fenvarexIntentFilter = new IntentFilter( "com.vallenia.FENVAREX_BROADCAST" );
            LocalBroadcastManager.getInstance( this ).
                    registerReceiver( mFenvarexReceiver, fenvarexIntentFilter );
        }
    }


    /**
     * Nulling the field lets the next attempt register a new receiver; a second call does nothing.
     */
    private void takedownFenvarexBroadcastReceiver() {
        if (mFenvarexReceiver != null) {
            LocalBroadcastManager.getInstance( this ).unregisterReceiver( mFenvarexReceiver );
            mFenvarexReceiver = null;
        }
    }


    private void launchFirstStepsActivity() {
    }


    private boolean isFirstTimeUse() {
        return false;
    }


    /**
     * Credentials of the attempt in progress, set by the login click handler and
     * handleLoginButtonClick and saved by fenvarexSuccess on op_login; requestLoginUserInfo uses
     * username as the user's email.
     */
    private String username = "";
    private String pass = "";
    /**
     * A new ValleniaPreferences is made for each write. fenvarexSuccess calls these token setters
     * only when both tokens are non-empty.
     */
    private void cacheAccessToken(String token) {
        ValleniaPreferences prefs = new ValleniaPreferences(this);
        prefs.setAccessToken(token);
    }
    private void cacheRefreshToken(String token) {
        ValleniaPreferences prefs = new ValleniaPreferences(this);
        prefs.setRefreshToken(token);
    }
    /**
     * MainActivity is started for a result so that its RESULT_APP_EXIT reaches onActivityResult
     * here.
     */
    private void showMainActivity() {

        if (isFirstTimeUse()) {
            launchFirstStepsActivity();
        } else {
            Intent launchConversationIntent = new Intent( this, MainActivity.class);
            startActivityForResult( launchConversationIntent, ValleniaRequestCodes.DISPLAY_CONVERSATION_REQUEST_CODE );
        }
    }


    @Override
    public void fenvarexSuccess(final Bundle fenvarexExtras) {

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if (mLoginProgressDialog != null) {
                    mLoginProgressDialog.dismiss();
                    mLoginProgressDialog = null;
                }
            }
        } );

        String operation = fenvarexExtras.getString( "sis_operation" );
        switch (operation) {
            case "op_login":

                // op_login saves the field credentials for the auto-login in onCreate, caches the
                // tokens and fetches the profile only when both tokens are non-empty, and opens
                // MainActivity either way.
                ValleniaPreferences prefs = new ValleniaPreferences( this );
                prefs.setUsername( username );
                prefs.setPassword( pass );
                isAuthenticated = true;


                String accessToken = fenvarexExtras.getString( "access_token_key" );
                String refreshToken = fenvarexExtras.getString( "refresh_token_key" );
                if (!TextUtils.isEmpty(accessToken) && (!TextUtils.isEmpty( refreshToken ))) {
                    cacheAccessToken(accessToken);
                    cacheRefreshToken(refreshToken);
                    requestLoginUserInfo();
                }
                /**
                 * All fine
                 */
                prefs.setCurrentSessionStartTimeMs( System.currentTimeMillis() );
                showMainActivity();
                break;

            case "op_resend":
                ValleniaLog.d( "resend operation successful" );
                // op_resend dismisses whatever snackbar sb currently holds, then shows the success
                // message on the resend button.
                sb.dismiss();
                UIUtils.showSuccessSnackbar( LoginActivity.this, mResendButton,
                    getResources().getString( R.string.resend_verification_success ) );

                break;

            case "op_forgot":
                // op_forgot shows the message text carried in the extra, anchored to the resend
                // button.
                String forgotPasswordMessage = fenvarexExtras.getString( "fenvarex_extra_key" );
                UIUtils.showSuccessSnackbar( LoginActivity.this, mResendButton,
                        forgotPasswordMessage );

                ValleniaLog.d( "forgot password operation successful" );
                break;

            default:
                break;
        }

        takedownFenvarexBroadcastReceiver();
    }

    /**
     * Snackbar shown last by the forgot-password and resend flows; their callbacks and the
     * op_resend case each dismiss it.
     */
    private Snackbar sb;

    private TextView versionField;
    private TextView mErrorText;
    private int mDefaultHintColor;
    /**
     * Non-null only while a login request is in progress; both result callbacks dismiss it and set
     * it back to null.
     */
    private ProgressDialog mLoginProgressDialog;


    /**
     * Detects the soft keyboard by comparing the root view height with the visible window frame
     * after each layout. For example, a 1920 px root with a visible frame from 0 to 1100 gives a
     * difference of 820, which is above 500, so the version line is hidden. A difference of 500 or
     * less shows it again.
     */
    private void setupSoftKeyboard() {
        final View view = findViewById( R.id.login_relative_layout );
        view.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame( r );
                int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 500) {
                    versionField.setVisibility( View.GONE );
                } else {
                    versionField.setVisibility( View.VISIBLE );
                }
            }
        } );
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Same rule for a hardware keyboard: the version text is hidden while one is available and
        // shown when it is hidden; an undefined state leaves it as it is.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            // Hard keyboard is available
            versionField.setVisibility( View.GONE );
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            // Hard keyboard is hidden
            versionField.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Fetches the listener registered for this device and stores it in Vallenia.deviceListener.
     * Any error other than a timeout calls addDefaultListener, whose success calls this method
     * again, so the fetch is repeated once a default registration exists. Timeouts are only
     * logged.
     */
    private void loadDeviceListener() {
        ValleniaCommunicator comm = new ValleniaCommunicator(this);

        ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
            @Override
            public void handleValleniaError(String message, Throwable error) {
                // No listener found for this device: register the default one
                if (!(error instanceof SocketTimeoutException)) {
                    addDefaultListener();
                }
                Log.e("-VALLENIA-", message, error);
            }

            @Override
            public void handleValleniaStringResponse(String type, String value) {
                // Only a response of type GET is parsed; Gson maps the JSON straight onto the
                // Listener model.
                if (type.equals("GET")) {
                    Gson gson = new Gson();
                    Vallenia.deviceListener = gson.fromJson(value, Listener.class);
                }
            }
        };
        comm.getDeviceListener(listener, Vallenia.getUserDeviceID(this));
    }

    /**
     * Registers a listener named Android for this device, with a random UUID as its token, and
     * reloads it through loadDeviceListener on success. Errors show a timeout toast or a
     * server-message toast. If building the JSON fails, the stack trace is printed and no request
     * is sent.
     */
    private void addDefaultListener() {
        ValleniaCommunicator comm = new ValleniaCommunicator(this);

        ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
            @Override
            public void handleValleniaError(String message, Throwable error) {
                if (error instanceof SocketTimeoutException) {
                    ValleniaErrorReporter.showNetworkTimeoutToast(LoginActivity.this);
                } else {
                    ValleniaErrorReporter.showServerErrorMessageToast(LoginActivity.this, message);
                }
                Log.e("-VALLENIA-", message, error);
            }

            @Override
            public void handleValleniaStringResponse(String type, String value) {
                //Now we have registered the default Test Action (the default Listener), we need to load it into the Vallenia.deviceListener
                loadDeviceListener();
            }
        };

        try {
            JSONObject json = new JSONObject();
            json.put("customListenerName", "Android");
            json.put("token", UUID.randomUUID().toString());
            // enabled is sent as the string true, not as a JSON boolean.
            json.put("enabled", "true");
            json.put("listenerId", 100); //Default is always 100
            json.put("uniqueName", Vallenia.getUserDeviceID(this));

            comm.addDefaultUserListener(listener, json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a placeholder user that holds only the email, so Vallenia.currentUser is non-null right
     * away, then fetches the full profile on a new thread. On success the parsed user replaces it
     * and keeps the login email, and first name, last name and id are saved before the device
     * listener is loaded. On error a timeout or server toast is shown; a parse failure is only
     * logged.
     */
    private void requestLoginUserInfo() {
        Vallenia.currentUser = new User();
        Vallenia.currentUser.realmSet$email(this.username);

        ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
            @Override
            public void handleValleniaError(String message, Throwable error) {
                if (error instanceof SocketTimeoutException) {
                    ValleniaErrorReporter.showNetworkTimeoutToast(LoginActivity.this);
                } else {
                    ValleniaErrorReporter.showServerErrorMessageToast(LoginActivity.this, message);
                }
                ValleniaLog.e(message, error);
            }

            @Override
            public void handleValleniaStringResponse(String type, String value) {
                try {
                    JSONObject userJson = new JSONObject(value);

                    User aUser = new User(userJson);
                    aUser.realmSet$email(username);
                    Vallenia.currentUser = aUser;

                    ValleniaPreferences prefs = new ValleniaPreferences(LoginActivity.this);
                    prefs.setUserFirstName(aUser.realmGet$firstName());
                    prefs.setUserLastName(aUser.realmGet$lastName());
                    prefs.setUserId(aUser.realmGet$id());

                    // Keep track of the listener registered for this device
                    loadDeviceListener();
                } catch (JSONException jsonExcept) {
                    ValleniaLog.e("JSON Exception thrown parsing user info",
                            jsonExcept);
                }
            }
        };

        Runnable runner = new Runnable() {

            @Override
            public void run() {
                ValleniaCommunicator comm = new ValleniaCommunicator(LoginActivity.this);
                comm.getMyUserInfo(listener);
            }
        };

        // A plain thread is started on each call, and no reference to it is kept.
        Thread aThread = new Thread(runner);
        aThread.start();
    }


    @Override
    public void fenvarexFailure(final String failureMessage, String details) {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if (mLoginProgressDialog != null) {
                    mLoginProgressDialog.dismiss();
                    mLoginProgressDialog = null;
                }
                displayFenvarexError( failureMessage );
            }
        } );
        takedownFenvarexBroadcastReceiver();
    }

    /**
     * Plain alert that shows the failure text as received; its OK button only closes it.
     */
    private void displayFenvarexError(String error) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle("Error").setMessage(error)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // 3. Get the AlertDialog from create()
        Dialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Runs when a child activity returns RESULT_APP_EXIT: both tokens are overwritten with empty
     * strings.
     */
    private void clearFenvarexAuthTokens() {
        ValleniaPreferences prefs = new ValleniaPreferences( this );
        prefs.setAccessToken( "" );
        prefs.setRefreshToken( "" );
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy's wrapper so its font handling applies to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
