/*
 * Exercises the group screens of the main activity under Robolectric against the local server that
 * AppHost starts. Each test gives a fresh account connections and groups on the server, then opens
 * the main screen with that account's stored sign-in. It clicks, long-presses and ticks rows, and
 * then checks both the lists on screen and what the server holds. The helpers read lists through
 * their adapters only after waiting for an exact row count. tearDown settles the app so no request
 * of one test is answered in the next.
 */
package com.vallenia.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenia.Activities.MainActivity;
import com.vallenia.AppHost;
import com.vallenia.R;
import com.vallenia.application.Vallenia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group screens: listed from the main screen's Groups button and the title menu, created, edited, deleted, controlled. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * Expected rows for the first test's three groups: a group led by a light shows its
     * brightness, one led by a plug shows off, and one with no members shows empty group. Rows are
     * expected in name order; the delete test lists Lamps before Lights although Lights was added
     * first.
     */
    private static final String LISTED = "Lights/Brightness - 100%, Plugs/off, Spare/empty group";
    private String email;

    /**
     * The server call comes first so the app's API URL and keystore provider are set before any
     * app code runs, and reset then drops the static singletons the last test left. The group
     * statics are cleared here because reset leaves them alone, and a fresh account keeps other
     * tests' groups out of the lists.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.server();
        AppHost.reset();
        Vallenia.userGroups = new ArrayList<>();
        Vallenia.sharedGroupName = "";
        email = AppHost.newAccount();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.settle();
    }

    /** Connects the account to these catalogue entries. */
    private void connect(int... catalogueIds) {
        // Repeating an id adds another copy of its items; the tests expect the copies to be told
        // apart by a number suffix, as in Porch Light and Porch Light 2.
        for (int id : catalogueIds) AppHost.server().addConnection(email, id);
    }

    /**
     * Matches only views that are shown, since screens left on the back stack keep views with the
     * same ids.
     */
    private static View shown(MainActivity activity, int id) {
        return AppHost.shown(activity.getWindow().getDecorView(), id);
    }


    private static String header(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvValleniaTitle)).getText().toString();
    }

    /** Waits for a list on screen with this many rows and returns its rows, each bound as the list binds it. */
    private static List<View> rows(MainActivity activity, int listId, int count) throws Exception {
        // The list is looked up again on each look, since a screen change replaces it; the wait
        // goes on until the count matches exactly, for up to ten seconds.
        AppHost.waitFor(() -> {
            ListView list = (ListView) shown(activity, listId);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count;
        });
        ListView list = (ListView) shown(activity, listId);
        ListAdapter a = list.getAdapter();
        List<View> out = new ArrayList<>();
        // A null convert view makes the adapter build and bind a fresh row for every position,
        // even ones scrolled out of view; a click on such a row runs only the listeners set on the
        // row itself.
        for (int i = 0; i < a.getCount(); i++) out.add(a.getView(i, null, list));
        return out;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The groups list: each row as "title/subtitle". */
    private static String groupRows(MainActivity activity, int count) throws Exception {
        List<String> out = new ArrayList<>();
        for (View row : rows(activity, R.id.lvItems, count)) out.add(text(row, R.id.tvTitle) + "/" + text(row, R.id.sub_title));
        return String.join(", ", out);
    }

    /** The add/edit screen's items: each as "NAME" or "NAME+" when ticked. */
    private static String offered(MainActivity activity, int count) throws Exception {
        List<String> out = new ArrayList<>();
        for (View row : rows(activity, R.id.add_group_items_listview, count)) {
            // A row counts as ticked only when its check image came from R.drawable.check; any
            // other drawable reads as unticked.
            boolean ticked = shadowOf(((ImageView) row.findViewById(R.id.imgCheck)).getDrawable()).getCreatedFromResId() == R.drawable.check;
            out.add(text(row, R.id.tvTitle) + (ticked ? "+" : ""));
        }
        return String.join(", ", out);
    }

    private static void tick(MainActivity activity, int count, int position) throws Exception {
        rows(activity, R.id.add_group_items_listview, count).get(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The title image opens the menu dialog, which is the latest dialog recorded; its Groups
     * button changes the screen, and idling the looper carries that change out.
     */
    private static void openByMenu(MainActivity activity) {
        activity.findViewById(R.id.imgValleniaTitle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGroups).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a group's edit screen by a long press on its row. */
    private static void longPress(MainActivity activity, int count, int position) throws Exception {
        rows(activity, R.id.lvItems, count).get(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bothWaysListTheGroupsTypedByTheirFirstMember() throws Exception {
        connect(1024, 1030);
        MainActivity activity = AppHost.openMainScreen(email);
        AppHost.click(activity, R.id.btnGroups);
        AppHost.waitFor(() -> shown(activity, R.id.txtEmptyList) != null);
        assertEquals("SC Groups", header(activity));
        assertTrue(shown(activity, R.id.btnAddGroup) != null);

        openByMenu(activity);
        AppHost.waitFor(() -> shown(activity, R.id.txtEmptyList) != null);
        assertEquals("SC Groups", header(activity));

        // These groups exist only on the server, so the next menu opening must fetch them rather
        // than keep the empty list.
        AppHost.server().addGroup(email, "Lights", "Porch Light", "Living Room Lamp");
        AppHost.server().addGroup(email, "Plugs", "Coffee Maker");
        AppHost.server().addGroup(email, "Spare");
        openByMenu(activity);
        assertEquals(LISTED, groupRows(activity, 3));
        assertEquals(null, shown(activity, R.id.txtEmptyList));
        assertTrue(shown(activity, R.id.btnAddGroup) != null);

        activity.onBackPressed();
        View groups = activity.findViewById(R.id.btnGroups);
        // Waits for the main screen's Groups button with its loading image gone, which is the same
        // sign openMainScreen waits on, so the click reaches a loaded dashboard.
        AppHost.waitFor(() -> groups.isShown() && groups.findViewById(R.id.imgAnim).getVisibility() == View.GONE);
        AppHost.click(activity, R.id.btnGroups);
        assertEquals(LISTED, groupRows(activity, 3));
        assertEquals("SC Groups", header(activity));
    }

    @Test
    public void addGroupPostsTheGroupAndItsTickedItemsButNothingWithoutAName() throws Exception {
        connect(1024, 1024, 1030, 1032, 1040);
        MainActivity activity = AppHost.openMainScreen(email);
        AppHost.click(activity, R.id.btnGroups);
        AppHost.waitFor(() -> shown(activity, R.id.btnAddGroup) != null);
        AppHost.click(activity, R.id.btnAddGroup);
        assertEquals("ADD GROUP", header(activity));
        assertEquals("COFFEE MAKER, FRONT LAWN, HALL SWITCH, LIVING ROOM LAMP, LIVING ROOM LAMP 2, PORCH LIGHT, PORCH LIGHT 2",
                offered(activity, 7));

        // Done without a name must only show the snackbar; the server's empty group list shows
        // that nothing was sent.
        AppHost.click(activity, R.id.btnDone);
        String noName = activity.getString(R.string.edit_group_please_enter_group_name);
        AppHost.waitFor(() -> AppHost.snackbars(activity).contains(noName));
        assertEquals(Collections.emptyList(), AppHost.server().groups(email));

        // Position 5 of the seven sorted names is PORCH LIGHT. Once it is ticked, the list is
        // expected to narrow to it and PORCH LIGHT 2, so the next tick uses count 2 and position
        // 1.
        tick(activity, 7, 5);
        assertEquals("PORCH LIGHT+, PORCH LIGHT 2", offered(activity, 2));
        tick(activity, 2, 1);
        ((EditText) shown(activity, R.id.edit_group_name)).setText("Porch");
        AppHost.click(activity, R.id.btnDone);
        assertEquals("Porch/Brightness - 100%", groupRows(activity, 1));
        assertEquals(Arrays.asList("Porch: Porch Light, Porch Light 2"), AppHost.server().groups(email));
    }

    @Test
    public void editGroupRenamesItAndChangesItsMembers() throws Exception {
        connect(1024, 1024, 1024);
        AppHost.server().addGroup(email, "Lights", "Porch Light", "Porch Light 2");
        MainActivity activity = AppHost.openMainScreen(email);
        AppHost.click(activity, R.id.btnGroups);
        longPress(activity, 1, 0);
        assertEquals("EDIT GROUP", header(activity));
        AppHost.waitFor(() -> "Lights".equals(((EditText) shown(activity, R.id.edit_group_name)).getText().toString()));
        assertEquals("PORCH LIGHT+, PORCH LIGHT 2+, PORCH LIGHT 3", offered(activity, 3));

        // Unticks PORCH LIGHT 2 and ticks PORCH LIGHT 3; on the edit screen the list keeps all
        // three rows.
        tick(activity, 3, 1);
        tick(activity, 3, 2);
        assertEquals("PORCH LIGHT+, PORCH LIGHT 2, PORCH LIGHT 3+", offered(activity, 3));
        ((EditText) shown(activity, R.id.edit_group_name)).setText("Porch Lights");
        AppHost.click(activity, R.id.btnDone);
        assertEquals("Porch Lights/Brightness - 100%", groupRows(activity, 1));
        assertEquals(Arrays.asList("Porch Lights: Porch Light, Porch Light 3"), AppHost.server().groups(email));
    }

    @Test
    public void editKeepsMembersOutOfViewAndASaveAfterAFailedRemovalRemovesIt() throws Exception {
        connect(1024, 1024, 1024, 1024);
        AppHost.server().addGroup(email, "Lights", "Porch Light", "Porch Light 2", "Porch Light 4");
        MainActivity activity = AppHost.openMainScreen(email);
        AppHost.click(activity, R.id.btnGroups);
        longPress(activity, 1, 0);
        AppHost.waitFor(() -> {
            ListView list = (ListView) shown(activity, R.id.add_group_items_listview);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 4 && list.getChildCount() > 0;
        });
        ListView list = (ListView) shown(activity, R.id.add_group_items_listview);
        // At most three rows are laid out, so the fourth member, Porch Light 4, is not on screen;
        // the save must keep it from the loaded group rather than from the rows.
        assertTrue(list.getLastVisiblePosition() < 3);
        // Unticks PORCH LIGHT and PORCH LIGHT 2, the first rows; PORCH LIGHT 4, the last, has not been shown.
        for (int i = 0; i < 2; i++) {
            list.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The removal of Porch Light 2 is a DELETE on its object path, and the server answers the
        // next such request with 500.
        AppHost.server().failNext("DELETE", "/objects/" + AppHost.server().itemId(email, "Porch Light 2"), 500);
        AppHost.click(activity, R.id.btnDone);
        // After settling, Porch Light is gone but Porch Light 2 stays. The edit screen is still
        // up, because the next click looks for its Done button on screen.
        AppHost.settle();
        assertEquals(Arrays.asList("Lights: Porch Light 2, Porch Light 4"), AppHost.server().groups(email));
        // Saving again with no change on screen retries the failed removal, which leaves only
        // Porch Light 4.
        AppHost.click(activity, R.id.btnDone);
        assertEquals("Lights/Brightness - 100%", groupRows(activity, 1));
        assertEquals(Arrays.asList("Lights: Porch Light 4"), AppHost.server().groups(email));
    }

    @Test
    public void leavingTheEditScreenBeforeItsGroupLoadsKeepsTheNextScreen() throws Exception {
        connect(1024);
        AppHost.server().addGroup(email, "Lights", "Porch Light");
        MainActivity activity = AppHost.openMainScreen(email);
        AppHost.click(activity, R.id.btnGroups);
        View row = rows(activity, R.id.lvItems, 1).get(0);
        // The stand-in answers under its own lock, so holding it keeps the group's reply until the screen is left.
        synchronized (AppHost.server()) {
            // These clicks run on the test thread, which holds the server's lock while the app's
            // requests wait on other threads. The edit screen's group reply can therefore arrive
            // only after the menu has switched to the groups list.
            row.performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            openByMenu(activity);
        }
        // Once the lock is released, the late reply must not take over the screen: the groups list
        // shows its one row.
        assertEquals("Lights/Brightness - 100%", groupRows(activity, 1));
        AppHost.settle();
    }

    @Test
    public void deleteOnTheEditScreenDeletesTheGroupOnceConfirmed() throws Exception {
        connect(1024);
        MainActivity activity = AppHost.openMainScreen(email);
        AppHost.server().addGroup(email, "Lights", "Porch Light");
        AppHost.server().addGroup(email, "Lamps", "Living Room Lamp");
        openByMenu(activity);
        assertEquals("Lamps/Brightness - 100%, Lights/Brightness - 100%", groupRows(activity, 2));
        longPress(activity, 2, 1);
        AppHost.waitFor(() -> "Lights".equals(((EditText) shown(activity, R.id.edit_group_name)).getText().toString()));
        // The members load on a thread of the app's own; it is done once they show.
        assertEquals("PORCH LIGHT+", offered(activity, 1));
        // Delete asks for confirmation first; only the positive button of that latest alert sends
        // the request, which the snackbar and the server's list then confirm.
        AppHost.click(activity, R.id.btnDelete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Delete!", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> AppHost.snackbars(activity).contains("Group deleted!"));
        assertEquals("Lamps/Brightness - 100%", groupRows(activity, 1));
        assertEquals(Arrays.asList("Lamps: Living Room Lamp"), AppHost.server().groups(email));
    }

    @Test
    public void aGroupRowTakesItsFirstMembersControlsAndCommandsTheGroup() throws Exception {
        connect(1024, 1024);
        AppHost.server().addGroup(email, "Porch", "Porch Light", "Porch Light 2");
        MainActivity activity = AppHost.openMainScreen(email);
        AppHost.click(activity, R.id.btnGroups);
        View row = rows(activity, R.id.lvItems, 1).get(0);
        assertEquals("Porch", text(row, R.id.tvTitle));
        // The row's action button follows the group's first member, and a tap on it is expected to
        // switch every member on.
        row.findViewById(R.id.imgAction).performClick();
        long first = AppHost.server().itemId(email, "Porch Light"), second = AppHost.server().itemId(email, "Porch Light 2");
        AppHost.waitFor(() -> AppHost.server().itemAttributes(first).contains("\"state\":\"on\"")
                && AppHost.server().itemAttributes(second).contains("\"state\":\"on\""));
        // An item outside the group keeps its off state, which shows the command reached only the
        // members.
        assertTrue(AppHost.server().itemAttributes(AppHost.server().itemId(email, "Living Room Lamp")).contains("\"state\":\"off\""));
    }
}
