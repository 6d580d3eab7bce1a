/*
 * Robolectric tests that reach MenuActivity the way a user does, from the launcher through sign-in
 * and the main screen's menu button, then exercise logout, the reset-password dialog, the settings
 * time-zone picker, the form validation rules and the microphone explanation screen. The login
 * controller and activities are kept in fields so that a test can drive them again after logout.
 * Form helpers are reused from AccountTest, and AppHost provides the server, the started-activity
 * launching and the waiting. A few tests build TimeZoneActivity or
 * NeedMicrophoneExplanationActivity directly to check edge cases without signing in.
 */
package com.vallenia.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenia.AppHost;
import com.vallenia.Activities.Settings.SettingsActivity;
import com.vallenia.Activities.Settings.TimeZoneActivity;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.User;
import com.vallenia.models.kTimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import static com.vallenia.Activities.AccountTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private Context context;
    /**
     * Kept so the logout test can pause and resume the same login screen.
     */
    private ActivityController<LoginActivity> start;
    private LoginActivity login;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        AppHost.reset();
        // Emptied so that openMenu can wait for a fresh list after each reset.
        Vallenia.timeZonesList = new ArrayList<>();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.settle();
    }

    private LoginActivity launch() {
        // Uses the package's launch intent, so the screen starts as it would from the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        start = Robolectric.buildActivity(LoginActivity.class, launch).setup();
        return start.get();
    }

    private void signIn(String email, String password) throws Exception {
        login = launch();
        AccountTest.type(login, R.id.username_edit, email);
        AccountTest.type(login, R.id.password_edit, password);
        login.findViewById(R.id.login_button).performClick();
        AppHost.runStartedServices();
        // Returns once the device listener is set, which is the last step of sign-in.
        AppHost.waitFor(() -> Vallenia.deviceListener != null);
    }

    /** Signs in from the launcher and opens the menu from the main screen's menu button. */
    private MenuActivity openMenu(String email) throws Exception {
        signIn(email, AppHost.PASSWORD);
        main = AppHost.launchStarted(login, MainActivity.class);
        // The menu is opened only after the time zones have loaded, since settings shows and picks
        // from them.
        AppHost.waitFor(() -> !Vallenia.timeZonesList.isEmpty());
        main.findViewById(R.id.btnMenu).performClick();
        return AppHost.launchStarted(main, MenuActivity.class);
    }

    @Test
    public void menuShowsTheAccountAndLogoutReturnsToALoginThatDoesNotSignInByItself() throws Exception {
        String email = AppHost.newAccount();
        MenuActivity menu = openMenu(email);
        assertEquals(email, ((TextView) menu.findViewById(R.id.gateway_username_textview)).getText().toString());
        // The version line is built from the app's version name and code.
        assertEquals("Version: 1.3.28 Build: 28", ((TextView) menu.findViewById(R.id.appVersion)).getText().toString());

        menu.findViewById(R.id.btnLogout).performClick();
        // Logout must finish both the menu and the main screen beneath it.
        assertTrue(menu.isFinishing() && main.isFinishing());
        // Delivers the canceled result the main screen leaves when it finishes, then resumes login
        // as Android would.
        shadowOf(login).receiveResult(new Intent(login, MainActivity.class), Activity.RESULT_CANCELED, null);
        start.pause().resume();
        // Login stays open with its password field cleared rather than signing in again.
        assertFalse(login.isFinishing());
        assertEquals("", ((TextView) login.findViewById(R.id.password_edit)).getText().toString());

        // A fresh launch remembers the username but starts no service and no activity, so the
        // stored credentials do not sign in by themselves.
        LoginActivity again = launch();
        assertEquals(email, ((TextView) again.findViewById(R.id.username_edit)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * Reuses the dialog when it is still showing after a rejected submit; otherwise it opens one
     * from the menu. Then it fills the three fields and presses the positive button.
     */
    private static AlertDialog resetForm(MenuActivity menu, String current, String fresh, String confirm) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog left over from an earlier test or submit may be closed, so showing is checked,
        // not just null.
        if (dialog == null || !dialog.isShowing()) {
            menu.findViewById(R.id.btnResetPassword).performClick();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        ((EditText) dialog.findViewById(R.id.edCurrentPassword)).setText(current);
        ((EditText) dialog.findViewById(R.id.edNewPassword)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.edConfirmPassword)).setText(confirm);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Returns null when the field has no error set.
     */
    private static CharSequence error(AlertDialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getError();
    }

    @Test
    public void resetPasswordChecksTheFormPatchesTheUserAndTheNewPasswordSignsIn() throws Exception {
        String email = AppHost.newAccount();
        MenuActivity menu = openMenu(email);

        // Three faults in one submit: an empty current password, a new password with no uppercase
        // letter, and a confirmation that differs. All three errors must show at once and the
        // dialog must stay open.
        AlertDialog dialog = resetForm(menu, "", "abcdefg1", "abcdefg2");
        assertTrue(dialog.isShowing());
        assertEquals("Current password is required", error(dialog, R.id.edCurrentPassword));
        assertEquals("Password must be at least 8 characters and must contain uppercase, lowercase and numbers", error(dialog, R.id.edNewPassword));
        assertEquals("Password confirmation does not match", error(dialog, R.id.edConfirmPassword));

        // A well-formed form with the wrong current password passes the local checks; the server's
        // rejection comes back as a snackbar.
        resetForm(menu, "Wrong999", "Abcdefg1", "Abcdefg1");
        AppHost.waitFor(() -> AppHost.snackbars(menu).contains("The current password is incorrect"));
        resetForm(menu, AppHost.PASSWORD, "Abcdefg1", "Abcdefg1");
        AppHost.waitFor(() -> AppHost.snackbars(menu).contains("Password updated!"));

        // Signing in afresh with the new password shows that the server stored it.
        AppHost.reset();
        signIn(email, "Abcdefg1");
        AppHost.launchStarted(login, MainActivity.class);
    }

    @Test
    public void formRulesMatchTheWholeTextAndCompareTheConfirmation() throws Exception {
        RegistrationActivity form = AccountTest.openRegistration(launch());
        // Each value starts validly but has extra text, such as " x" after the email; the
        // passwords are 21 characters and differ only in the case of the last letter. The expected
        // errors show that the rules look at the whole text and compare case.
        AccountTest.fill(form, "Ann Marie2", "ann@vallenia.example x", "Passw0rdPassw0rdPassw", "Passw0rdPassw0rdPassW");
        assertEquals(form.getString(R.string.error_empty_name), AccountTest.error(form, R.id.create_account_firstname));
        assertNull(AccountTest.error(form, R.id.create_account_lastname));
        assertEquals(form.getString(R.string.error_valid_email), AccountTest.error(form, R.id.create_account_email_edit));
        assertEquals(form.getString(R.string.error_password_format), AccountTest.error(form, R.id.password_edit));
        assertEquals(form.getString(R.string.error_password_confirm_do_not_match), AccountTest.error(form, R.id.password_confirm_edit));

        // A 21-character new password with upper, lower and digits is still refused, while the
        // current password and the matching confirmation get no error.
        AlertDialog dialog = resetForm(openMenu(AppHost.newAccount()), AppHost.PASSWORD, "Abcdefg1Abcdefg1Abcde", "Abcdefg1Abcdefg1Abcde");
        assertTrue(dialog.isShowing());
        assertNull(error(dialog, R.id.edCurrentPassword));
        assertEquals("Password must be at least 8 characters and must contain uppercase, lowercase and numbers", error(dialog, R.id.edNewPassword));
        assertNull(error(dialog, R.id.edConfirmPassword));
    }

    @Test
    public void timeZoneIsListedChosenSavedAndShownInSettings() throws Exception {
        String email = AppHost.newAccount();
        MenuActivity menu = openMenu(email);
        menu.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = AppHost.launchStarted(menu, SettingsActivity.class);
        ListView rows = (ListView) settings.findViewById(R.id.lvSettings);
        assertEquals("Time Zone", ((TextView) rows.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        TextView zone = (TextView) rows.getChildAt(0).findViewById(R.id.tvSubtitle);
        // The settings row shows the account's starting zone, US/Eastern, by its display name.
        assertTrue(zone.getText().toString().startsWith("Eastern Time ("));

        rows.getChildAt(0).performClick();
        // Clicking the row starts the picker for a result; the test builds the picker from that
        // same intent.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        TimeZoneActivity picker = Robolectric.buildActivity(TimeZoneActivity.class, started.intent).setup().get();
        ListView zones = (ListView) picker.findViewById(R.id.lvTimeZones);
        // The picker lists the 12 zones loaded for this account; position 9 is Tokyo.
        assertEquals(12, zones.getCount());
        View row = zones.getAdapter().getView(9, null, zones);
        assertEquals("Tokyo", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        // Tokyo keeps +09:00 all year; the device's own zone is set elsewhere so that its offset cannot stand in.
        String tokyo = "Tokyo \\((GMT)?\\+09:?00\\)";
        TimeZone deviceZone = TimeZone.getDefault();
        // The default zone is moved to New York for the rest of the test and restored in finally,
        // so other tests keep the original.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            row.performClick();
            String header = ((TextView) picker.findViewById(R.id.tvFullTimeZoneName)).getText().toString();
            assertTrue(header, header.matches(tokyo));

            // The next user PUT fails with 500, so the save must report an error and leave the
            // user's zone unchanged.
            AppHost.server().failNext("PUT", "api/users/", 500);
            withText(picker.getWindow().getDecorView(), picker.getString(R.string.save)).performClick();
            AppHost.waitFor(() -> AppHost.snackbars(picker).contains("Error updating Time Zone"));
            assertEquals("US/Eastern", Vallenia.currentUser.realmGet$timeZone());

            // Second save: this time the request succeeds, the picker finishes and the server now
            // holds Asia/Tokyo.
            withText(picker.getWindow().getDecorView(), picker.getString(R.string.save)).performClick();
            AppHost.waitFor(picker::isFinishing);
            assertEquals("Asia/Tokyo", AppHost.server().timeZoneOf(email));
            // Hands the picker's result code to settings by hand, since Robolectric does not
            // deliver it; the subtitle must then show Tokyo.
            shadowOf(settings).receiveResult(started.intent, shadowOf(picker).getResultCode(), null);
            AppHost.waitFor(() -> ((TextView) ((ListView) settings.findViewById(R.id.lvSettings))
                    .getChildAt(0).findViewById(R.id.tvSubtitle)).getText().toString().matches(tokyo));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void saveWithNoZonesListedKeepsTheUsersZoneAndTheScreenOpen() {
        // With no current zone and a blank user, save has nothing to apply: the zone stays empty
        // and the picker stays open.
        Vallenia.currentTimeZone = null;
        Vallenia.currentUser = new User();
        TimeZoneActivity picker = Robolectric.buildActivity(TimeZoneActivity.class).setup().get();
        withText(picker.getWindow().getDecorView(), picker.getString(R.string.save)).performClick();
        assertEquals("", Vallenia.currentUser.realmGet$timeZone());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void timeZoneTimeShowsTheTwelveOClockHourAsTwelve() {
        kTimeZone noon = new kTimeZone();
        String time;
        int utcHour;
        do {
            // The Etc/GMT zone where it is now 12:xx; Etc/GMT-n runs n hours ahead of UTC.
            utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            // For UTC hour h, this picks Etc/GMT with sign and number h-12. At h=3 it is
            // "Etc/GMT-9", 9 hours ahead, so 12:xx; at h=15 it is "Etc/GMT+3", 3 hours behind,
            // also 12:xx.
            noon.id = utcHour == 12 ? "Etc/GMT" : String.format("Etc/GMT%+d", utcHour - 12);
            time = noon.getTimeZoneTime();
        } while (utcHour != Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY));
        // Noon must read as 12, not 0 or 00, and be marked PM.
        assertTrue(time, time.matches("12:\\d\\d PM"));
    }

    @Test
    public void microphoneExplanationReturnsOkFromItsButtonAndCanceledOnBack() {
        Intent intent = new Intent(context, NeedMicrophoneExplanationActivity.class);
        // The explanation text must be shown and the allow button must end the screen with
        // RESULT_OK.
        NeedMicrophoneExplanationActivity screen = Robolectric.buildActivity(NeedMicrophoneExplanationActivity.class, intent).setup().get();
        assertNotNull(withText(screen.getWindow().getDecorView(), screen.getString(R.string.microphone_explanation)));
        withText(screen.getWindow().getDecorView(), screen.getString(R.string.allow_microphone)).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // A fresh instance is needed because the first has already finished; back must give
        // RESULT_CANCELED.
        screen = Robolectric.buildActivity(NeedMicrophoneExplanationActivity.class, intent).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
