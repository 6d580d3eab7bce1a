/*
 * Robolectric tests for MainActivity once an account is signed in through AppHost.openMainScreen:
 * dashboard counts, an authorization link, the help box, the exit dialog, a screen destroyed while
 * replies are held back, and the watch tile. State lives in Vallenia's static fields and the
 * server from AppHost.server(), so every test starts with AppHost.reset() and ends with
 * AppHost.settle(). One test holds the server's lock so that the second screen's replies can only
 * arrive after that screen is destroyed.
 */
package com.vallenia.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.vallenia.AppHost;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        AppHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.settle();
    }

    /**
     * Reads a TextView inside a dashboard tile; a hidden view yields an empty string, so a hidden
     * count adds nothing after the joining space.
     */
    private static String text(View button, int id) {
        TextView view = (TextView) button.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void mainScreenLoadsTheCataloguesAndShowsTheDashboardCounts() throws Exception {
        MainActivity activity = AppHost.openMainScreen(AppHost.newAccount());
        // The connection, listener and time zone lists load in the background; the tile is read
        // only after all three have arrived.
        AppHost.waitFor(() -> !Vallenia.connectionList.isEmpty() && !Vallenia.listenersList.isEmpty()
                && Vallenia.timeZonesList != null && !Vallenia.timeZonesList.isEmpty());
        View connections = activity.findViewById(R.id.btnConnections);
        assertEquals("Step One: Add Connection >", text(connections, R.id.tvTitle) + " " + text(connections, R.id.tvCount));

        // A second account with one connection shows the count branch: the title "Connections"
        // with 1, while groups shows 0.
        String email = AppHost.newAccount();
        AppHost.server().addConnection(email, 1024);
        activity = AppHost.openMainScreen(email);
        connections = activity.findViewById(R.id.btnConnections);
        assertEquals("Connections 1", text(connections, R.id.tvTitle) + " " + text(connections, R.id.tvCount));
        assertEquals("0", text(activity.findViewById(R.id.btnGroups), R.id.tvCount));
    }

    @Test
    public void anAuthorizationLinkThatStartsTheMainScreenIsPostedOnceThoughTheScreenResumesAgain() throws Exception {
        String email = AppHost.newAccount();
        AppHost.openMainScreen(email);
        // The connection id is set before the linked screen starts, because the code in the link
        // is posted for that connection.
        Vallenia.mConnectionId = 1024;
        ActivityController<MainActivity> linked = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("vallenia://oauth-callback?code=c0de"))).setup();
        AppHost.settle();
        // Pausing and resuming runs onResume again; the server must still list one connection, so
        // the code was posted only once.
        linked.pause().resume();
        AppHost.settle();
        assertEquals(Arrays.asList("Smart Lighting"), AppHost.server().connections(email));
    }

    @Test
    public void infoButtonShowsTheHelpBox() throws Exception {
        MainActivity activity = AppHost.openMainScreen(AppHost.newAccount());
        activity.findViewById(R.id.btnInfo).performClick();
        Dialog box = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.mainscreen_help),
                ((TextView) box.findViewById(R.id.tvInformation)).getText().toString());
    }

    @Test
    public void backOnTheMainScreenAsksToExitAndYesCleansUp() throws Exception {
        MainActivity activity = AppHost.openMainScreen(AppHost.newAccount());
        // The Realm instance is taken before exit so the test can check that confirming closes it.
        Realm realm = Realm.getDefaultInstance();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the positive button runs only once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(realm.isClosed());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheMainScreenBeforeItsCountsAndStatesArriveLeavesTheAppRunning() throws Exception {
        String email = AppHost.newAccount();
        AppHost.server().addConnection(email, 1030);
        MainActivity first = AppHost.openMainScreen(email);
        ActivityController<MainActivity> second;
        // The stand-in answers under its own lock, so holding it keeps the replies out until the screen is gone.
        synchronized (AppHost.server()) {
            // Built inside the lock, so this screen's requests cannot get their answers yet.
            second = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup();
            // Waits until AppHost.running reports no thread named "Thread-" plus digits.
            AppHost.waitFor(() -> !AppHost.running("Thread-\\d+"));
            second.get().findViewById(R.id.btnLightsSwitches).performClick();
            // The screen is fully destroyed before the lock is released, so the held replies can
            // arrive only after it is gone.
            second.pause().stop().destroy();
        }
        AppHost.settle();
        // Reaching this point after settle shows the late replies did not crash the app.
        assertTrue(second.get().isDestroyed());
    }

    @Test
    public void watchTileWithoutSmsNamesTheWatchsOwnLink() throws Exception {
        String email = AppHost.newAccount();
        AppHost.server().addConnection(email, 1024);
        // The token makes the communicator act as this account when it posts the watch listener
        // below.
        new ValleniaPreferences(RuntimeEnvironment.getApplication()).setAccessToken(AppHost.server().tokenFor(email));
        new ValleniaCommunicator(RuntimeEnvironment.getApplication())
                .postUserListener(null, new JSONObject().put("listenerId", 102).put("token", "t102").put("uniqueName", "ann-watch"));
        AppHost.settle();
        MainActivity activity = AppHost.openMainScreen(email);
        // The watch tile's dialog must name the listener's uniqueName, "ann-watch", as the linked
        // watch.
        AppHost.click(activity, R.id.btnWatch);
        assertEquals("Your SimpleCommands account is enabled for Watch and linked to: ann-watch",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
