/*
 * Robolectric tests that drive LoginActivity and RegistrationActivity through account creation,
 * forgotten password, resending verification and fingerprint sign-in. Each test readies AppHost
 * before it runs and settles it afterwards, then works only through the screens: it types into
 * fields, clicks views, and uses AppHost.waitFor for results that arrive from the network in the
 * background. The static helpers find shown views by their text, fill and submit the registration
 * form, read field errors and the fingerprint dialog's status text. The server side is shaped only
 * through AppHost, for example AppHost.newAccount for an address the server already knows.
 */
package com.vallenia.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenia.AppHost;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.standin.AndroidKeyStoreProvider;
import com.vallenia.util.ValleniaPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.KeyStore;
import java.security.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        AppHost.reset();
        // The application context, used to reach system services and preferences in the
        // fingerprint tests.
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Lets background work left by the test finish before the next one starts.
        AppHost.settle();
    }


    /** The shown view whose text is the given one. */
    static View withText(View view, String text) {
        // Depth-first search that returns the first shown TextView, Button included, whose text
        // matches exactly, or null when none does.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // The loop condition doubles as the type check, so a leaf view simply skips the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static RegistrationActivity openRegistration(LoginActivity login) {
        login.findViewById(R.id.create_account_button).performClick();
        // The login screen only asks for the activity; Robolectric does not start it, so it is
        // built here from the recorded intent and taken through setup.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegistrationActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(RegistrationActivity.class, started.intent).setup().get();
    }

    static void fill(Activity form, String first, String email, String password, String confirm) {
        // The last name is always the same and the form is submitted at once, so each call is one
        // full attempt.
        type(form, R.id.create_account_firstname, first);
        type(form, R.id.create_account_lastname, "Smith");
        type(form, R.id.create_account_email_edit, email);
        type(form, R.id.password_edit, password);
        type(form, R.id.password_confirm_edit, confirm);
        form.findViewById(R.id.create_account_button).performClick();
    }

    static CharSequence error(Activity activity, int id) {
        // Null when the field passed validation, which is how the email field is checked below.
        return ((EditText) activity.findViewById(id)).getError();
    }

    @Test
    public void createAccountChecksTheFormCreatesTheUserAndTheNewAccountSignsIn() throws Exception {
        LoginActivity login = AppHost.launch();
        RegistrationActivity form = openRegistration(login);
        // nanoTime gives an address no earlier run has registered, since the server refuses
        // duplicates.
        String email = "new" + System.nanoTime() + "@vallenia.example";

        // Invalid fields show their messages and send nothing: the same email is created below.
        fill(form, "Ann-Marie", email, "password1", "Other123");
        // The email is valid, so only it carries no error, while the name and both password fields
        // show their messages.
        assertEquals(form.getString(R.string.error_empty_name), error(form, R.id.create_account_firstname));
        assertNull(error(form, R.id.create_account_email_edit));
        assertEquals(form.getString(R.string.error_password_format), error(form, R.id.password_edit));
        assertEquals(form.getString(R.string.error_password_confirm_do_not_match), error(form, R.id.password_confirm_edit));

        // AppHost.newAccount returns an address that already has an account, so the server refuses
        // it; the form shows the reply and stays open.
        fill(form, "Ann", AppHost.newAccount(), "Passw0rd", "Passw0rd");
        TextView failure = (TextView) form.findViewById(R.id.create_account_error_textview);
        AppHost.waitFor(() -> failure.getVisibility() == View.VISIBLE);
        assertTrue(failure.getText().toString().contains("already exists"));
        assertFalse(form.isFinishing());

        // A valid, unused address succeeds and the form finishes with RESULT_OK.
        fill(form, "Ann", email, "Passw0rd", "Passw0rd");
        AppHost.waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Robolectric does not route the result back by itself; receiveResult matches it to the
        // earlier request by the intent's component and delivers it, which shows the success
        // snackbar.
        shadowOf(login).receiveResult(new Intent(login, RegistrationActivity.class), Activity.RESULT_OK, null);
        AppHost.waitFor(() -> AppHost.snackbars(login).contains(login.getString(R.string.create_account_success)));

        RegistrationActivity cancelled = openRegistration(login);
        // The cancel button is found by its string, since the test holds no id for it.
        withText(cancelled.getWindow().getDecorView(), cancelled.getString(R.string.cancel)).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        type(login, R.id.username_edit, email);
        type(login, R.id.password_edit, "Passw0rd");
        login.findViewById(R.id.login_button).performClick();
        // Login starts services that Robolectric does not run on its own; sign-in has finished
        // once Vallenia.deviceListener is set.
        AppHost.runStartedServices();
        AppHost.waitFor(() -> Vallenia.deviceListener != null);
        AppHost.launchStarted(login, MainActivity.class);
    }

    private static void askFor(LoginActivity login, int button, String email) {
        login.findViewById(button).performClick();
        // The dialog's custom view is the single EditText that takes the address.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void forgotPasswordSendsTheEmailOrShowsTheServersMessage() throws Exception {
        LoginActivity login = AppHost.launch();
        // An existing account gets the confirmation, while an unknown address gets the server's
        // own message, naming that address.
        askFor(login, R.id.forgot_password_button, AppHost.newAccount());
        AppHost.waitFor(() -> AppHost.snackbars(login).contains("An email have been sent to your mailbox."));
        askFor(login, R.id.forgot_password_button, "nobody@vallenia.example");
        AppHost.waitFor(() -> AppHost.snackbars(login).contains("No account found for nobody@vallenia.example"));
    }

    @Test
    public void resendVerificationSendsTheEmailOrShowsTheServersMessage() throws Exception {
        LoginActivity login = AppHost.launch();
        // Same flow and messages as the forgotten-password test, through the resend button.
        askFor(login, R.id.resend_verification_email_button, AppHost.newAccount());
        AppHost.waitFor(() -> AppHost.snackbars(login).contains("An email have been sent to your mailbox."));
        askFor(login, R.id.resend_verification_email_button, "nobody@vallenia.example");
        AppHost.waitFor(() -> AppHost.snackbars(login).contains("No account found for nobody@vallenia.example"));
    }

    private static String fingerprintDialogText(LoginActivity login) throws Exception {
        // The dialog is added by an asynchronous fragment transaction, so the test waits for its
        // tag first.
        AppHost.waitFor(() -> login.getFragmentManager().findFragmentByTag("myFragment") != null);
        DialogFragment dialog = (DialogFragment) login.getFragmentManager().findFragmentByTag("myFragment");
        // The first child of the dialog's layout is the status TextView, whose text tells the
        // stage apart.
        return ((TextView) ((ViewGroup) dialog.getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void aRecognisedFingerprintSignsInWithThePasswordStoredAtLogin() throws Exception {
        // The JVM has no Android key store, so a provider for it is registered before the activity
        // uses keys.
        Security.addProvider(new AndroidKeyStoreProvider());
        // A secure lock screen and an enrolled finger are both set, since the fingerprint path is
        // tested with these present.
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setHasEnrolledFingerprints(true);
        String email = AppHost.newAccount();

        LoginActivity login = AppHost.launch();
        type(login, R.id.username_edit, email);
        // Fingerprint use is switched on before the first sign-in, so the password typed next is
        // stored for later fingerprint sign-ins.
        login.findViewById(R.id.touchIDEnable).performClick();
        type(login, R.id.password_edit, AppHost.PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Touch the fingerprint sensor to sign in.", fingerprintDialogText(login));
        // With the dialog up, no service has started yet: sign-in waits for the finger.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Fires the success callback of the running request, which dismisses the dialog and calls
        // LoginActivity.onFingerAuthenticated.
        fingerprints.authenticationSucceeds();
        AppHost.runStartedServices();
        AppHost.waitFor(() -> Vallenia.deviceListener != null);
        AppHost.launchStarted(login, MainActivity.class);

        // After a logout (which forgets the password) the next launch asks for the finger.
        new ValleniaPreferences(context).setPassword(null);
        // A fresh launch, with no password stored, must still offer the finger.
        AppHost.reset();
        LoginActivity again = AppHost.launch();
        assertEquals("Touch the fingerprint sensor to sign in.", fingerprintDialogText(again));
        fingerprints.authenticationSucceeds();
        AppHost.runStartedServices();
        AppHost.waitFor(() -> Vallenia.deviceListener != null);
        AppHost.launchStarted(again, MainActivity.class);

        new ValleniaPreferences(context).setPassword(null);
        // With the fingerprint preference off and no stored password, the dialog opens in the
        // password stage.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.use_fingerprint_to_authenticate_key), false).commit();
        assertEquals("Use your password to sign in.", fingerprintDialogText(AppHost.launch()));
    }

    @Test
    public void touchIdSwitchedOnWithoutALockScreenLeavesTheLoginScreenUp() throws Exception {
        // The key entry is removed so that no key from another test is found.
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        keys.deleteEntry(LoginActivity.DEFAULT_KEY_NAME);
        LoginActivity login = AppHost.launch();
        type(login, R.id.username_edit, AppHost.newAccount());
        login.findViewById(R.id.touchIDEnable).performClick();
        type(login, R.id.password_edit, AppHost.PASSWORD);
        // The lock screen is not made secure here, so login must neither leave the screen nor show
        // the fingerprint dialog.
        login.findViewById(R.id.login_button).performClick();
        assertFalse(login.isFinishing());
        assertNull(login.getFragmentManager().findFragmentByTag("myFragment"));
    }
}
