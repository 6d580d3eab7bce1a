/*
 * Robolectric tests that drive LoginActivity from launch to the main screen by typing into its
 * fields, pressing sign in, running the services it started and waiting until
 * Vallenia.deviceListener is set. They then read what sign-in left behind: preferences, the static
 * user and listener on Vallenia, dialogs and the next started activity. Each test starts from
 * AppHost.reset() and ends with AppHost.settle(), because Vallenia's static fields and the stored
 * preferences would otherwise carry over between tests. The server from AppHost.server() can be
 * told to drop a field from its next reply, which covers incomplete token and user replies.
 */
package com.vallenia.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenia.AppHost;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.util.ValleniaPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        AppHost.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.settle();
    }


    /**
     * Writes both fields by view id; an empty string is passed on purpose to check the empty-field
     * hints.
     */
    private static void type(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.username_edit)).setText(email);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
    }

    @Test
    public void launcherActivityShowsTheLoginScreen() {
        LoginActivity activity = AppHost.launch();
        // Each of the three views must exist and be shown, not just inflated.
        for (int id : new int[] {R.id.username_edit, R.id.password_edit, R.id.login_button}) {
            View view = activity.findViewById(id);
            assertTrue(view != null && view.isShown());
        }
    }

    @Test
    public void signInLoadsTheUserRegistersTheDeviceListenerAndOpensTheMainScreen() throws Exception {
        String email = AppHost.newAccount();
        final LoginActivity activity = AppHost.launch();
        type(activity, email, AppHost.PASSWORD);
        activity.findViewById(R.id.login_button).performClick();
        // Sign-in runs in started services, which Robolectric does not run by itself, so they are
        // run here explicitly.
        AppHost.runStartedServices();
        // A non-null deviceListener marks the end of the chain of token, user load and listener
        // registration, so later assertions do not race it.
        AppHost.waitFor(() -> Vallenia.deviceListener != null);

        ValleniaPreferences prefs = new ValleniaPreferences(activity);
        assertFalse(prefs.getAccessToken().isEmpty());
        assertEquals(email, prefs.getUsername());
        // The whole preference file is dumped to one string, so the check covers every key and the
        // failure message shows what was stored.
        String stored = context.getSharedPreferences("vallenia_shared_prefs", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains(AppHost.PASSWORD));
        assertEquals("Ann", Vallenia.currentUser.realmGet$firstName());
        // The listener must be registered under this device's own id.
        assertEquals(Vallenia.getUserDeviceID(activity), Vallenia.deviceListener.uniqueName);
        AppHost.launchStarted(activity, MainActivity.class);
    }

    @Test
    public void enterInThePasswordFieldSignsIn() throws Exception {
        String email = AppHost.newAccount();
        LoginActivity activity = AppHost.launch();
        type(activity, email, AppHost.PASSWORD);
        // An Enter key-down in the password field must start the same sign-in as the button.
        activity.findViewById(R.id.password_edit).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppHost.runStartedServices();
        AppHost.waitFor(() -> Vallenia.deviceListener != null);
        AppHost.launchStarted(activity, MainActivity.class);
    }

    @Test
    public void wrongPasswordOrATokenReplyWithoutItsRefreshTokenShowsTheErrorDialog() throws Exception {
        String email = AppHost.newAccount();
        LoginActivity activity = AppHost.launch();
        type(activity, email, "Wrong999");
        activity.findViewById(R.id.login_button).performClick();
        AppHost.runStartedServices();
        // The progress dialog is shown first, so this waits until a different dialog has replaced
        // it.
        AppHost.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Authentication Failure", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed sign-in must leave no access token behind.
        assertNull(new ValleniaPreferences(activity).getAccessToken());

        dialog.dismiss();
        // The next token reply will lack refresh_token, so even the correct password must end in
        // the same failure dialog.
        AppHost.server().omitNext("POST", "oauth/token", "refresh_token");
        type(activity, email, AppHost.PASSWORD);
        activity.findViewById(R.id.login_button).performClick();
        AppHost.runStartedServices();
        // Nothing is set on this path to poll for, so the test lets pending work settle before
        // reading the dialog.
        AppHost.settle();
        assertEquals("Authentication Failure", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aUserReplyWithoutItsEmailAddressStillGivesTheLastNameAndTimeZone() throws Exception {
        // Set before the main screen opens, so the users/me reply it triggers lacks emailAddress;
        // the other user fields must still be read.
        AppHost.server().omitNext("GET", "users/me", "emailAddress");
        AppHost.openMainScreen(AppHost.newAccount());
        assertEquals("Smith US/Eastern", Vallenia.currentUser.realmGet$lastName() + " " + Vallenia.currentUser.realmGet$timeZone());
    }

    @Test
    public void anEmptyFieldShowsItsRedHintAndSendsNothing() {
        LoginActivity activity = AppHost.launch();
        // An empty email with a valid password must replace the field's hint with the error text
        // in red.
        type(activity, "", AppHost.PASSWORD);
        activity.findViewById(R.id.login_button).performClick();
        TextView username = (TextView) activity.findViewById(R.id.username_edit);
        assertEquals(activity.getString(R.string.please_enter_an_email), username.getHint().toString());
        assertEquals(Color.RED, username.getCurrentHintTextColor());

        type(activity, "ann@vallenia.example", "");
        activity.findViewById(R.id.login_button).performClick();
        TextView password = (TextView) activity.findViewById(R.id.password_edit);
        assertEquals(activity.getString(R.string.please_enter_a_password), password.getHint().toString());
        // No started service means no sign-in request went out for either empty field.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aStoredTokenGoesStraightToTheMainScreen() throws Exception {
        String email = AppHost.newAccount();
        ValleniaPreferences prefs = new ValleniaPreferences(context);
        prefs.setUsername(email);
        prefs.setPassword(AppHost.PASSWORD);
        // A stored token for this account is meant to make LoginActivity skip the sign-in service
        // entirely.
        prefs.setAccessToken(AppHost.server().tokenFor(email));

        LoginActivity activity = AppHost.launch();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        AppHost.launchStarted(activity, MainActivity.class);
        AppHost.waitFor(() -> Vallenia.deviceListener != null);
        assertEquals("Ann", Vallenia.currentUser.realmGet$firstName());
    }

    @Test
    public void aStoredPasswordWithoutATokenSignsIn() throws Exception {
        String email = AppHost.newAccount();
        ValleniaPreferences prefs = new ValleniaPreferences(context);
        prefs.setUsername(email);
        // Username and password but no token: the activity is expected to sign in by itself and
        // then store a token.
        prefs.setPassword(AppHost.PASSWORD);

        LoginActivity activity = AppHost.launch();
        AppHost.runStartedServices();
        AppHost.waitFor(() -> Vallenia.deviceListener != null);
        assertNotNull(new ValleniaPreferences(activity).getAccessToken());
        AppHost.launchStarted(activity, MainActivity.class);
    }
}
