/*
 * Robolectric tests for the listener list reached through the main screen's "More" button, the
 * add-listener catalogue, the edit dialog and the main screen's SMS, Watch and Alexa tiles. Each
 * test runs against a fresh AppHost server. setUp also clears the app's static listener fields on
 * Vallenia. The helpers sign in, seed listeners through the server, open the screens and turn
 * adapter rows into strings. The tests then click through the UI and poll with AppHost.waitFor
 * until those strings match what the server holds.
 */
package com.vallenia.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenia.Activities.MainActivity;
import com.vallenia.AppHost;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.Listener;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The listener screens reached from the main screen's More button, and the main screen's listener tiles. */
@RunWith(RobolectricTestRunner.class)
public class ListenersTest {
    /**
     * Group titles the server's catalogue gives: in the first test listener 101 appears under SMS
     * and 103 under ALEXA.
     */
    private static final String SMS = "Vallenia for SMS+", ALEXA = "Vallenia for Alexa";

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        AppHost.reset();
        // These are static fields, so they outlive one test in the same JVM; clearing them keeps
        // one test's listeners out of the next.
        Vallenia.listenerSMS = Vallenia.listenerWatch = Vallenia.listenerAlexa = null;
        Vallenia.baseListenerSMS = Vallenia.baseListenerAlexa = null;
        // An empty catalogue matters because openMain waits until the app has filled it again.
        Vallenia.listenersList = new ArrayList<>();
        Vallenia.userListenersList = new ArrayList<>();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.settle();
    }

    /** A new account whose token the app holds, as after sign-in. */
    private static void signIn() {
        // Each call creates a new account and replaces the stored token, so a second signIn starts
        // over with no listeners.
        new ValleniaPreferences(RuntimeEnvironment.getApplication())
                .setAccessToken(AppHost.server().tokenFor(AppHost.newAccount()));
    }

    /** Registers a listener for the signed-in user through the server's POST path. */
    private static void seed(int listenerId, String uniqueName) throws Exception {
        JSONObject body = new JSONObject().put("listenerId", listenerId).put("token", "t" + listenerId);
        // Without uniqueName the row's account shows "NO INFO", as for listener 103 in the first
        // test.
        if (uniqueName != null) body.put("uniqueName", uniqueName);
        // A one-element array lets the anonymous callback set the flag. waitFor then blocks until
        // the POST has answered, and an error answer fails the test.
        final boolean[] done = {false};
        new ValleniaCommunicator(RuntimeEnvironment.getApplication()).postUserListener(new ValleniaCommunicator.ValleniaResponseListener() {
            public void handleValleniaStringResponse(String method, String contents) { done[0] = true; }
            public void handleValleniaError(String message, Throwable error) { throw new AssertionError(message, error); }
        }, body);
        AppHost.waitFor(() -> done[0]);
    }

    /** The main screen, its dashboard and the listener catalogue loaded. */
    private static MainActivity openMain() throws Exception {
        // setup() takes the activity through create, start and resume. The wait after it ends once
        // the groups tile's loading image is gone and the catalogue has arrived.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View groups = activity.findViewById(R.id.btnGroups);
        AppHost.waitFor(() -> groups.findViewById(R.id.imgAnim).getVisibility() == View.GONE
                && !Vallenia.listenersList.isEmpty());
        return activity;
    }

    private static ExpandableListView openListeners(MainActivity activity) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains "More", ignoring case, so the
        // loop below clicks only views whose text is exactly "More".
        activity.getWindow().getDecorView().findViewsWithText(found, "More", View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (((TextView) v).getText().toString().equals("More")) v.performClick();
        // It shows the cached list until its own load is in.
        AppHost.settle();
        return (ExpandableListView) activity.findViewById(R.id.my_listeners_listview);
    }


    private static void deleteRow(ListView list, int position) {
        // getView with a null convertView builds a new row bound to the adapter's current data, so
        // the click removes whatever sits at that position now.
        list.getAdapter().getView(position, null, list).findViewById(R.id.btnDelete).performClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Each group as "listenerName: custom name/account, ...". */
    private static String groups(ExpandableListView list) {
        // For example: "Vallenia for SMS+: Vallenia for SMS+/+15550101 Vallenia for
        // SMS+/+15550102", with groups joined by "; ".
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> out = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            StringBuilder s = new StringBuilder(text(a.getGroupView(g, false, null, list), R.id.tvTitle) + ":");
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View row = a.getChildView(g, c, false, null, list);
                s.append(" ").append(text(row, R.id.tvTitle)).append("/").append(text(row, R.id.tvAccount));
            }
            out.add(s.toString());
        }
        return String.join("; ", out);
    }

    /**
     * Cells of one row are joined by spaces and rows by ", ", for example "VALLENIA FOR ALEXA
     * Active, VALLENIA FOR SLACK Active".
     */
    private static String rows(ListView list, int... ids) {
        ListAdapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            List<String> cells = new ArrayList<>();
            for (int id : ids) cells.add(text(row, id));
            out.add(String.join(" ", cells));
        }
        return String.join(", ", out);
    }

    private static WebView webView(MainActivity activity) throws Exception {
        // The web view exists only after a listener or tile has been chosen, so the test waits for
        // it instead of looking it up at once.
        AppHost.waitFor(() -> activity.findViewById(R.id.myWebView) != null);
        return (WebView) activity.findViewById(R.id.myWebView);
    }

    /** A user's pull on the list; Robolectric never tells the spinner its animation ended, so the test does. */
    @Test
    public void myListenersAreGroupedByNameAndReloadOnPullAndOnReturnAndAFailedPullStopsTheSpinner() throws Exception {
        signIn();
        seed(101, "+15550101");
        seed(101, "+15550102");
        seed(103, null);
        MainActivity activity = openMain();
        ExpandableListView list = openListeners(activity);
        AppHost.waitFor(() -> groups(list).equals(ALEXA + ": " + ALEXA + "/NO INFO; "
                + SMS + ": " + SMS + "/+15550101 " + SMS + "/+15550102"));

        // Seeded after the list is on screen, so it only appears if the pull makes the list load
        // again.
        seed(102, "watch-1");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.listeners_swipe_container);
        AppHost.pullToRefresh(swipe);
        AppHost.waitFor(() -> groups(list).contains("Vallenia for ANDROIDWEAR: Vallenia for ANDROIDWEAR/watch-1"));
        // The next GET of the user's listeners answers 500, so the second pull fails; the spinner
        // must still stop.
        AppHost.server().failNext("GET", "api/users/listeners", 500);
        AppHost.pullToRefresh(swipe);
        AppHost.settle();
        assertFalse("the spinner still turns", swipe.isRefreshing());

        // The add screen is open while listener 105 is seeded, so the Slack row can only appear if
        // going back reloads the list.
        AppHost.click(activity, R.id.btnAddListener);
        seed(105, "#general");
        activity.onBackPressed();
        AppHost.waitFor(() -> groups(list).contains("Vallenia for Slack: Vallenia for Slack/#general"));
    }

    @Test
    public void addShowsTheCatalogueFiltersItAndOpensTheListenersPageKeepingTheRememberMeCookie() throws Exception {
        signIn();
        // Set before the main screen opens; the last assert checks the cookie is still there after
        // the setup page loads.
        CookieManager.getInstance().setCookie("https://api.commandhub.example", "remember-me=dG9rZW4=");
        MainActivity activity = openMain();
        // Keeps the old list object, so the wait below ends only when the add screen has fetched a
        // new catalogue.
        List<Listener> before = Vallenia.listenersList;
        openListeners(activity);
        AppHost.click(activity, R.id.btnAddListener);
        ListView list = (ListView) activity.findViewById(R.id.add_listeners_listview);
        AppHost.waitFor(() -> Vallenia.listenersList != before && list.getAdapter().getCount() == 5);
        assertEquals("VALLENIA FOR ALEXA Active, VALLENIA FOR SLACK Active, VALLENIA FOR SMS+ Active, "
                + "VALLENIA FOR ANDROIDWEAR Active, VALLENIA FOR GOOGLE HOME Coming Soon",
                rows(list, R.id.tvTitle, R.id.sub_title));

        ((EditText) activity.findViewById(R.id.add_listeners_search_edittext)).setText("wat");
        // "wat" matches only the Android Wear entry, one row out of five.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("VALLENIA FOR ANDROIDWEAR", rows(list, R.id.tvTitle));

        // Row 0 is the only match left, so the setup page opened is that of listener 102.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        WebView web = webView(activity);
        assertEquals(AppHost.server().url() + "/listeners/102/setup", shadowOf(web).getLastLoadedUrl());
        // The bearer token goes only to https pages on the API host.
        assertEquals(Collections.emptyMap(), shadowOf(web).getLastAdditionalHttpHeaders());
        assertEquals("remember-me=dG9rZW4=", CookieManager.getInstance().getCookie("https://api.commandhub.example"));
    }

    @Test
    public void leavingAddListenersBeforeTheCatalogueArrivesKeepsTheAppRunning() throws Exception {
        signIn();
        MainActivity activity = openMain();
        openListeners(activity);
        // The server answers only once the user is back on the main screen.
        synchronized (AppHost.server()) {
            // The clicks and back presses happen while this thread holds the server's lock.
            AppHost.click(activity, R.id.btnAddListener);
            activity.onBackPressed();
            activity.onBackPressed();
            // Running the main looper here handles both back presses before any catalogue reply
            // can come.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs after the lock is released, so the held reply arrives when the add screen is
        // already gone.
        AppHost.settle();
        assertTrue(activity.findViewById(R.id.btnGroups).isShown());
    }

    @Test
    public void editDeletesTheRemovedListenersOnceOnDoneAndNothingOnCancel() throws Exception {
        signIn();
        seed(101, "+15550101");
        seed(101, "+15550102");
        seed(103, "echo");
        MainActivity activity = openMain();
        ExpandableListView list = openListeners(activity);
        String all = ALEXA + ": " + ALEXA + "/echo; " + SMS + ": " + SMS + "/+15550101 " + SMS + "/+15550102";
        AppHost.waitFor(() -> groups(list).equals(all));

        AppHost.click(activity, R.id.btnEdit);
        ListView edit = (ListView) AppHost.shown(activity.getWindow().getDecorView(), R.id.listView);
        // Row 0 is the Alexa listener, so the two SMS rows are left.
        deleteRow(edit, 0);
        assertEquals(SMS + ", " + SMS, rows(edit, R.id.tvTitle));
        ExpandableListAdapter old = list.getExpandableListAdapter();
        AppHost.click(activity, R.id.btnCancel);
        // Cancel still rebuilds the list, but the groups must show all three listeners again.
        AppHost.waitFor(() -> list.getExpandableListAdapter() != old);
        assertEquals(all, groups(list));

        AppHost.click(activity, R.id.btnEdit);
        ListView edit2 = (ListView) AppHost.shown(activity.getWindow().getDecorView(), R.id.listView);
        // Called twice at position 1: after the first delete, the second SMS row moves up into
        // position 1.
        deleteRow(edit2, 1);
        deleteRow(edit2, 1);
        assertEquals(ALEXA, rows(edit2, R.id.tvTitle));
        ExpandableListAdapter old2 = list.getExpandableListAdapter();
        // Counts the bars shown so far, so the last assert looks only at bars this save shows.
        int bars = AppHost.shownSnackbars().size();
        View done = AppHost.shown(activity.getWindow().getDecorView(), R.id.btnDone);
        done.performClick();
        // The second tap shows a second "Saving..." bar, yet only one "Changes Saved!" bar and
        // only the Alexa listener remain.
        done.performClick();
        AppHost.waitFor(() -> list.getExpandableListAdapter() != old2);
        assertEquals(ALEXA + ": " + ALEXA + "/echo", groups(list));
        // The bar shows once the "Saving..." bar has gone.
        AppHost.waitFor(() -> AppHost.snackbars(activity).contains("Changes Saved!"));
        AppHost.settle();
        List<String> shown = AppHost.shownSnackbars();
        assertEquals(Arrays.asList("Saving...", "Saving...", "Changes Saved!"), shown.subList(bars, shown.size()));
    }

    @Test
    public void smsWatchAndAlexaTilesShowTheUsersListenersAndSmsAddsOrDisables() throws Exception {
        signIn();
        MainActivity activity = openMain();
        // The tiles need the base SMS and Alexa entries from the catalogue; the new account has no
        // listeners, so every check mark stays hidden.
        AppHost.waitFor(() -> Vallenia.baseListenerSMS != null && Vallenia.baseListenerAlexa != null);
        assertNull(Vallenia.listenerWatch);
        assertNull(Vallenia.listenerAlexa);
        for (int tile : new int[]{R.id.btnSMS, R.id.btnWatch, R.id.btnAlexa})
            assertEquals(View.GONE, activity.findViewById(tile).findViewById(R.id.imgCheck).getVisibility());
        AppHost.click(activity, R.id.btnSMS);
        // With no SMS listener, the SMS tile opens the setup page of listener 101.
        assertEquals(AppHost.server().url() + "/listeners/101/setup", shadowOf(webView(activity)).getLastLoadedUrl());

        // A second account, this time with an SMS listener, opened in a new main activity.
        signIn();
        seed(101, "+15550199");
        MainActivity withSms = openMain();
        View smsCheck = withSms.findViewById(R.id.btnSMS).findViewById(R.id.imgCheck);
        AppHost.waitFor(() -> smsCheck.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, withSms.findViewById(R.id.btnAlexa).findViewById(R.id.imgCheck).getVisibility());
        AppHost.click(withSms, R.id.btnSMS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SMS Enabled", shadowOf(dialog).getTitle().toString());
        // The positive button disables SMS: the check mark hides, listenerSMS is cleared and the
        // user's listener list ends up empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> smsCheck.getVisibility() == View.GONE && Vallenia.listenerSMS == null);
        assertTrue(Vallenia.userListenersList.isEmpty());
    }
}
