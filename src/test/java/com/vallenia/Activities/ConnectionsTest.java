/*
 * Robolectric tests for the connections screens reached from MainActivity: the sorted list and its
 * empty text, adding a connection through its authorization page or a VIEW intent, opening a
 * connection's items, syncing and deleting. Each test shapes the server through AppHost.server(),
 * adding connections, failing or trimming the next reply, or changing data behind the app's back,
 * then drives the screen with clicks and waits with AppHost.waitFor. Holding the server's monitor
 * in a synchronized block keeps replies back while the user leaves a screen. Helpers read the
 * titles of the laid-out rows, find a row by title and search the view tree for shown text.
 */
package com.vallenia.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenia.AppHost;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.util.ValleniaPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        AppHost.reset();
        // Static app state set to fixed values before each test, so state from another test does
        // not carry over into this one.
        Vallenia.mConnectionId = -500;
        Vallenia.mInTransit = false;
    }

    @After
    public void tearDown() throws Exception {
        AppHost.settle();
    }

    /** The main screen's Connections button, its list loaded (it shows the cached list until then). */
    private static MainActivity openConnections(String email, String... expected) throws Exception {
        // With no expected titles the wait ends on an empty list, as in the first test.
        MainActivity activity = AppHost.openMainScreen(email);
        activity.findViewById(R.id.btnConnections).performClick();
        AppHost.settle();
        // The wait compares the whole list in order, so an extra, missing or misplaced row keeps
        // it waiting.
        AppHost.waitFor(() -> titles(activity).equals(Arrays.asList(expected)));
        return activity;
    }

    private static ListView list(MainActivity activity, int id) {
        // Null when the current screen has no view with that id.
        return (ListView) activity.findViewById(id);
    }

    private static List<String> titles(MainActivity activity) {
        List<String> out = new ArrayList<>();
        ListView list = list(activity, R.id.my_connections_listview);
        // Reads only the laid-out child rows, what is on screen, and gives an empty list when the
        // list is missing or hidden.
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.my_connection_title_textview)).getText().toString());
        return out;
    }

    private static View row(MainActivity activity, String title) {
        // indexOf gives -1 for an unknown title, and getChildAt returns null for it.
        return list(activity, R.id.my_connections_listview).getChildAt(titles(activity).indexOf(title));
    }

    /** Taps the connection's row and waits for its items list. */
    private static ListView openItems(MainActivity activity, String title) throws Exception {
        row(activity, title).performClick();
        AppHost.waitFor(() -> activity.findViewById(R.id.lvItems) != null && activity.findViewById(R.id.lvItems).isShown());
        return list(activity, R.id.lvItems);
    }

    private static boolean shows(View view, String text) {
        // True for any shown TextView anywhere in the tree whose text matches exactly; used to
        // catch messages the screen shows.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static boolean shows(MainActivity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void listIsSortedShowsTheEmptyTextAndReloadsOnPullAndOnReturn() throws Exception {
        String email = AppHost.newAccount();
        MainActivity activity = openConnections(email);
        // A new account has no connections, so only the empty text shows.
        AppHost.waitFor(() -> activity.findViewById(R.id.txtEmptyList).isShown());

        // Connections added on the server do not appear by themselves; the pull to refresh brings
        // them in, sorted by title rather than by the order they were added.
        AppHost.server().addConnection(email, 1024);
        AppHost.server().addConnection(email, 1044);
        AppHost.pullToRefresh(activity.findViewById(R.id.swipe_container));
        AppHost.waitFor(() -> titles(activity).equals(Arrays.asList("Climate", "Smart Lighting")));
        assertFalse(activity.findViewById(R.id.txtEmptyList).isShown());

        AppHost.server().addConnection(email, 1030);
        // Opening Add takes the list off screen, so the wait ends once Climate is no longer among
        // the rows read.
        activity.findViewById(R.id.btnAddConnection).performClick();
        AppHost.waitFor(() -> !titles(activity).contains("Climate"));
        // Going back reloads the list, which now holds the third connection in its sorted place.
        activity.onBackPressed();
        AppHost.waitFor(() -> titles(activity).equals(Arrays.asList("Climate", "Plugs and Switches", "Smart Lighting")));
    }

    /** Add, a tap on the catalogue entry, Connect: the authorization page's WebView and the redirect it gets. */
    private static WebView connect(MainActivity activity, String title, String category) throws Exception {
        activity.findViewById(R.id.btnAddConnection).performClick();
        AppHost.waitFor(() -> list(activity, R.id.add_connections_listview) != null
                && list(activity, R.id.add_connections_listview).getChildCount() > 0);
        ListView catalogue = list(activity, R.id.add_connections_listview);
        // The catalogue holds eight entries for any account.
        assertEquals(8, catalogue.getAdapter().getCount());
        int at = 0;
        while (!((TextView) catalogue.getChildAt(at).findViewById(R.id.add_connection_title_textview)).getText().toString().equals(title)) at++;
        assertEquals(category, ((TextView) catalogue.getChildAt(at).findViewById(R.id.add_connection_description_textview)).getText().toString());
        // Position and id are both the row index, as the catalogue's item click expects here.
        catalogue.performItemClick(catalogue.getChildAt(at), at, at);
        AppHost.waitFor(() -> activity.findViewById(R.id.make_connection_connect) != null
                && activity.findViewById(R.id.make_connection_connect).isEnabled());
        activity.findViewById(R.id.make_connection_connect).performClick();
        // Runs the queued main-thread work so the dialog with the WebView exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.myWebView);
    }

    /** The browser's part: the authorization page answers with a redirect to the app's link. */
    private static String authorize(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        // The page's address must carry the user's access token as its last parameter.
        assertTrue(url, url.endsWith("&accesstoken=" + new ValleniaPreferences(web.getContext()).getAccessToken()));
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // The redirect is not followed, so the 302 itself is checked and its Location, the app's
        // link, is returned.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return page.getHeaderField("Location");
    }

    @Test
    public void addsAConnectionThroughItsAuthorizationPageOrAViewIntent() throws Exception {
        String email = AppHost.newAccount();
        MainActivity activity = openConnections(email);
        WebView web = connect(activity, "CLIMATE", "CLIMATE");
        Uri link = Uri.parse(authorize(web));
        // As a WebView does: the link is offered to the client, which lets it load; the load fails
        // (no handler for vallenia://) and the client hears of the error.
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return link; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // False lets the WebView load the link; the connection appears only after the error
        // callback below, so that is where this path picks the link up.
        assertFalse(client.shouldOverrideUrlLoading(web, request));
        client.onReceivedError(web, request, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_UNSUPPORTED_SCHEME; }
            public CharSequence getDescription() { return "net::ERR_UNKNOWN_URL_SCHEME"; }
        });
        AppHost.waitFor(() -> titles(activity).equals(Arrays.asList("Climate")));
        // The new connection's items are created on the server too.
        assertTrue(AppHost.server().itemId(email, "Hallway Thermostat") > 0);

        web = connect(activity, "DOOR LOCKS", "SECURITY");
        // The same link delivered as a VIEW intent, as when the system hands it to the running
        // activity.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(authorize(web))));
        AppHost.waitFor(() -> titles(activity).equals(Arrays.asList("Climate", "Door Locks")));
        assertTrue(AppHost.server().itemId(email, "Front Door") > 0);
    }

    @Test
    public void leavingMakeAConnectionBeforeItsAuthorizationUrlArrivesKeepsTheAppRunning() throws Exception {
        MainActivity activity = AppHost.openMainScreen(AppHost.newAccount());
        // The server answers, or fails, only once the user is back on the main screen.
        for (int fails = 0; fails < 2; fails++) {
            activity.findViewById(R.id.btnConnections).performClick();
            AppHost.settle();
            activity.findViewById(R.id.btnAddConnection).performClick();
            AppHost.waitFor(() -> list(activity, R.id.add_connections_listview) != null
                    && list(activity, R.id.add_connections_listview).getChildCount() > 0);
            AppHost.settle();
            ListView catalogue = list(activity, R.id.add_connections_listview);
            if (fails == 1) AppHost.server().failNext("GET", "authentication/url", 500);
            synchronized (AppHost.server()) {
                // Run while the server's monitor is held, so the tap's request waits and the three
                // back presses return to the main screen first.
                catalogue.performItemClick(catalogue.getChildAt(0), 0, 0);
                shadowOf(Looper.getMainLooper()).idle();
                for (int i = 0; i < 3; i++) activity.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
            }
            AppHost.settle();
            // The app survived the late reply or failure and the main screen is back.
            assertTrue(activity.findViewById(R.id.btnConnections).isShown());
        }
    }

    @Test
    public void aTapOpensAnEnabledConnectionsItemsWithTheirStatesOrStopsItsSpinnerOnAFailedLoad() throws Exception {
        String email = AppHost.newAccount();
        long id = AppHost.server().addConnection(email, 1024);
        // One item is marked unreachable, which the items list must show as offline.
        AppHost.server().setReachable(AppHost.server().itemId(email, "Porch Light"), false);
        // Climate is disabled elsewhere (another device).
        HttpURLConnection put = (HttpURLConnection) new URL(AppHost.server().url() + "/api/users/connections/"
                + AppHost.server().addConnection(email, 1044)).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("Authorization", "Bearer " + AppHost.server().tokenFor(email));
        put.setDoOutput(true);
        put.getOutputStream().write("{\"enabled\":false}".getBytes("UTF-8"));
        // The disable is made straight on the server, so the app learns of it only by reloading.
        assertEquals(200, put.getResponseCode());
        MainActivity activity = openConnections(email, "Climate", "Smart Lighting");
        row(activity, "Climate").performClick();
        AppHost.settle();
        // A tap on a disabled connection must not open its items.
        assertTrue("the disabled connection opened", activity.findViewById(R.id.lvItems) == null || !activity.findViewById(R.id.lvItems).isShown());

        // Only the next objects request fails, so the tap after it succeeds.
        AppHost.server().failNext("GET", "connections/" + id + "/objects", 500);
        row(activity, "Smart Lighting").performClick();
        AppHost.settle();
        // After the failed load the row's spinner is hidden again, INVISIBLE rather than GONE, and
        // the error message shows.
        assertEquals(View.INVISIBLE, row(activity, "Smart Lighting").findViewById(R.id.loadingSpinId).getVisibility());
        AppHost.waitFor(() -> shows(activity, "Connection cannot be opened. Please try again."));

        ListView items = openItems(activity, "Smart Lighting");
        assertEquals("Smart Lighting", ((TextView) activity.findViewById(R.id.tvValleniaTitle)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnDeleteConnection).isShown());
        // Both items arrive in this order: the lamp with its state, the unreachable porch light as
        // offline.
        assertEquals(2, items.getAdapter().getCount());
        ItemObjectBase lamp = (ItemObjectBase) items.getAdapter().getItem(0), porch = (ItemObjectBase) items.getAdapter().getItem(1);
        assertEquals("Living Room Lamp off", lamp.customObjectName + " " + lamp.state);
        assertEquals("Porch Light offline", porch.customObjectName + " " + porch.state);
    }

    @Test
    public void itemsWithoutAnImageLocationOpenWithTheirStatesAndCommands() throws Exception {
        String email = AppHost.newAccount();
        AppHost.server().addConnection(email, 1024);
        MainActivity activity = openConnections(email, "Smart Lighting");
        // Only the next objects reply drops the image location; the items must still open with
        // their states and commands.
        AppHost.server().omitNext("GET", "/objects", "imageLocation");
        ItemObjectBase lamp = (ItemObjectBase) openItems(activity, "Smart Lighting").getAdapter().getItem(0);
        assertEquals("Living Room Lamp off [on, off, brightness, color, state]", lamp.customObjectName + " " + lamp.state + " " + lamp.commands);
    }

    @Test
    public void leavingAConnectionBeforeItsItemsArriveKeepsTheAppRunning() throws Exception {
        String email = AppHost.newAccount();
        AppHost.server().addConnection(email, 1024);
        MainActivity activity = openConnections(email, "Smart Lighting");
        // The server answers only once the user is back on the main screen.
        synchronized (AppHost.server()) {
            row(activity, "Smart Lighting").performClick();
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppHost.settle();
        assertTrue(activity.findViewById(R.id.btnConnections).isShown());
    }

    @Test
    public void anItemWhoseReplyTextIsEmptyOpensAsOffline() throws Exception {
        String email = AppHost.newAccount();
        AppHost.server().addConnection(email, 1024);
        // The lamp's reply text is empty, which must read as offline rather than break the list.
        AppHost.server().setReply(AppHost.server().itemId(email, "Living Room Lamp"), "");
        MainActivity activity = openConnections(email, "Smart Lighting");
        ListView items = openItems(activity, "Smart Lighting");
        List<String> states = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            ItemObjectBase item = (ItemObjectBase) items.getAdapter().getItem(i);
            states.add(item.customObjectName + " " + item.state);
        }
        assertTrue(states.toString(), states.contains("Living Room Lamp offline"));
    }

    @Test
    public void syncShowsSuccessOrAnErrorAndOnlyOnSynchronizableConnections() throws Exception {
        String email = AppHost.newAccount();
        long id = AppHost.server().addConnection(email, 1030);
        // One connection is made not synchronizable on the server, so its row must hide the sync
        // button.
        AppHost.server().setSynchronizable(email, AppHost.server().addConnection(email, 1044), false);
        MainActivity activity = openConnections(email, "Climate", "Plugs and Switches");
        View climate = row(activity, "Climate");
        assertEquals(View.INVISIBLE, climate.findViewById(R.id.syncButton).getVisibility());
        // As the list does when it recycles the Climate row for the other connection.
        ListView list = list(activity, R.id.my_connections_listview);
        // Reusing the Climate row for the other connection must turn the button back to VISIBLE,
        // so the adapter sets it both ways.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, climate, list).findViewById(R.id.syncButton).getVisibility());
        // Binds the reused row back to its own connection so the screen matches the data again
        // before the sync tap.
        list.getAdapter().getView(0, climate, list);
        row(activity, "Plugs and Switches").findViewById(R.id.syncButton).performClick();
        AppHost.waitFor(() -> shows(activity, "Connection Sync'd!"));

        // The connection is removed elsewhere (another device) before the next sync.
        HttpURLConnection delete = (HttpURLConnection) new URL(AppHost.server().url() + "/api/users/connections/" + id).openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("Authorization", "Bearer " + AppHost.server().tokenFor(email));
        assertEquals(204, delete.getResponseCode());
        row(activity, "Plugs and Switches").findViewById(R.id.syncButton).performClick();
        AppHost.waitFor(() -> shows(activity, "Connection cannot be synchronized. Please try again."));
    }

    @Test
    public void aLongPressOrDeleteConnectionInItsItemListDeletesIt() throws Exception {
        String email = AppHost.newAccount();
        AppHost.server().addConnection(email, 1024);
        AppHost.server().addConnection(email, 1044);
        MainActivity activity = AppHost.openMainScreen(email);
        activity.findViewById(R.id.imgValleniaTitle).performClick();
        // Here the list is reached through the menu that the title image opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConnections).performClick();
        AppHost.waitFor(() -> titles(activity).equals(Arrays.asList("Climate", "Smart Lighting")));
        row(activity, "Climate").performLongClick();
        // The long press only asks; nothing is deleted until the positive button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Delete!", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> titles(activity).equals(Arrays.asList("Smart Lighting")));
        // -1 from itemId shows that the deleted connection's items are gone from the server as
        // well.
        assertEquals(-1, AppHost.server().itemId(email, "Hallway Thermostat"));

        row(activity, "Smart Lighting").performClick();
        AppHost.waitFor(() -> activity.findViewById(R.id.btnDeleteConnection) != null && activity.findViewById(R.id.btnDeleteConnection).isShown());
        activity.findViewById(R.id.btnDeleteConnection).performClick();
        // Deleting from inside the item list asks for the same confirmation and then returns to an
        // empty list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> activity.findViewById(R.id.txtEmptyList).isShown() && titles(activity).isEmpty());
        assertEquals(-1, AppHost.server().itemId(email, "Porch Light"));
    }
}
