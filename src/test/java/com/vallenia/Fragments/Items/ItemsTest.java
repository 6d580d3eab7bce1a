/*
 * Checks the items list screens and holds static helpers that ItemControlTest also uses. account
 * seeds a fresh user with catalogue connections, openList reaches a list by a category button or
 * by the menu, row scrolls a named item into view, and attr reads an item's attribute from the
 * server. The tests cover which items each category lists and their states, the No Items dialog,
 * and renaming by long press. They also cover how offline items show, and that a list left before
 * its replies arrive does not take over the next screen.
 */
package com.vallenia.Fragments.Items;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.vallenia.Activities.MainActivity;
import com.vallenia.AppHost;
import com.vallenia.R;
import com.vallenia.models.ItemObjectBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemsTest {
    /**
     * One connection of every catalogue entry the tests use; together they give fourteen items.
     */
    static final int[] ALL = {1024, 1030, 1032, 1040, 1042, 1044, 1046, 1048};

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        AppHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.settle();
    }

    /** A fresh account with one connection of each given catalogue entry. */
    static String account(int... catalogueIds) {
        String email = AppHost.newAccount();
        for (int id : catalogueIds) AppHost.server().addConnection(email, id);
        return email;
    }

    /** Taps a category button of the main screen (or, for 0, title image → menu → Items) and waits for the list. */
    static MainActivity openList(String email, int button) throws Exception {
        MainActivity a = AppHost.openMainScreen(email);
        if (button == 0) {
            a.findViewById(R.id.imgValleniaTitle).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnItems).performClick();
        } else {
            a.findViewById(button).performClick();
        }
        AppHost.waitFor(() -> a.findViewById(R.id.lvItems) != null && ((ListView) a.findViewById(R.id.lvItems)).getAdapter() != null);
        return a;
    }

    static List<String> names(MainActivity a) {
        ListView lv = (ListView) a.findViewById(R.id.lvItems);
        List<String> out = new ArrayList<>();
        // Returns the names in adapter order, which is the order in which the rows show.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(((ItemObjectBase) lv.getAdapter().getItem(i)).customObjectName);
        return out;
    }

    /** The shown row of the named item, scrolled into view. */
    static View row(MainActivity a, String name) {
        ListView lv = (ListView) a.findViewById(R.id.lvItems);
        int i = names(a).indexOf(name);
        lv.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        return lv.getChildAt(i - lv.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String header(MainActivity a) {
        return text(a.getWindow().getDecorView(), R.id.tvValleniaTitle);
    }

    /** An attribute of the named item as the stand-in holds it. */
    static String attr(String email, String name, String key) {
        String json = AppHost.server().itemAttributes(AppHost.server().itemId(email, name));
        return JsonParser.parseString(json).getAsJsonObject().get(key).getAsString();
    }

    @Test
    public void categoryButtonsOpenTheirItemsWithStatesOrShowNoItems() throws Exception {
        String email = account(ALL);
        // Each entry holds a category button, the header it shows, and the names expected in its
        // list, in that order.
        Object[][] views = {
                {R.id.btnThermostats, "View - Thermostats", "Hallway Thermostat", "Kitchen Smoke Alarm"},
                {R.id.btnLightsSwitches, "View - Lights/Switches", "Coffee Maker", "Hall Switch", "Living Room Lamp", "Porch Light"},
                {R.id.btnDoorsLocks, "View - Doors/Locks", "Front Door", "Garage Door"},
                {R.id.btnIrrigation, "View - Irrigation", "Front Lawn", "Morning Schedule", "Sprinkler Controller"},
                {R.id.btnAutomotive, "View - Automotive", "Family Car", "Work Van"}};
        for (Object[] v : views) {
            MainActivity a = openList(email, (Integer) v[0]);
            assertEquals(v[1], header(a));
            assertEquals(Arrays.asList(v).subList(2, v.length), names(a));
        }
        MainActivity a = openList(email, R.id.btnDoorsLocks);
        assertEquals("locked - Battery Ok", text(row(a, "Front Door"), R.id.sub_title));

        // Uses an account with no connections. Each category button, in the order of views, then
        // shows a No Items alert naming its kind. The alert's positive button closes it before the
        // next tap.
        a = AppHost.openMainScreen(account());
        String[] kinds = {"Thermostats", "Light or Switch items", "Door or Lock items", "Irrigation items", "Automotive items"};
        for (int i = 0; i < kinds.length; i++) {
            a.findViewById((Integer) views[i][0]).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("No Items", shadowOf(dialog).getTitle().toString());
            assertEquals("You do not have any " + kinds[i] + ".", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void itemsMenuListsEveryItemOfTheUserWithItsState() throws Exception {
        String email = account(ALL);
        MainActivity a = openList(email, 0);
        assertEquals("MY ITEMS", header(a));
        // All fourteen items of the eight entries appear in the one list.
        assertEquals(14, names(a).size());
        assertEquals("locked - Battery Ok", text(row(a, "Front Door"), R.id.sub_title));
        assertEquals("Brightness - 100%", text(row(a, "Living Room Lamp"), R.id.sub_title));
        // The thermostat row shows its reading in its own subtitle view, not in sub_title.
        assertEquals("Current Temp - 70", text(row(a, "Hallway Thermostat"), R.id.thermsmartSubTitleId));
        assertEquals("Zone", text(row(a, "Front Lawn"), R.id.sub_title));
        assertEquals("off", text(row(a, "Hall Switch"), R.id.sub_title));
    }

    @Test
    public void longPressRenamesTheItemOnTheServerAndInTheList() throws Exception {
        String email = account(1040);
        MainActivity a = openList(email, 0);
        row(a, "Front Door").performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Back Door");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An itemId of -1 is taken to mean no item has that name, so the wait lasts until the
        // rename has reached both the server and the list.
        AppHost.waitFor(() -> AppHost.server().itemId(email, "Back Door") != -1 && names(a).contains("Back Door"));
        AppHost.waitFor(() -> text(row(a, "Back Door"), R.id.tvTitle).equals("Back Door"));

        // A freshly opened list loads the new name from the server.
        assertEquals(Arrays.asList("Back Door"), names(openList(email, 0)));

        // A server that answers the update with 204 No Content has saved it too.
        AppHost.server().failNext("PUT", "userobjects", 204);
        // With no reply body to read the name from, the row in this new list must still show the
        // new name once the app settles.
        MainActivity b = openList(email, 0);
        row(b, "Back Door").performLongClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Side Door");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("Side Door", text(row(b, "Side Door"), R.id.tvTitle));
    }

    @Test
    public void anUnreachableItemShowsAsOffline() throws Exception {
        String email = account(1030);
        AppHost.server().setReachable(AppHost.server().itemId(email, "Coffee Maker"), false);
        MainActivity a = openList(email, R.id.btnLightsSwitches);
        // The unreachable Coffee Maker is listed after Hall Switch, out of name order. It shows
        // Offline, has no action button, and its logo is not the missing image.
        assertEquals(Arrays.asList("Hall Switch", "Coffee Maker"), names(a));
        View row = row(a, "Coffee Maker");
        assertEquals("Offline", text(row, R.id.sub_title));
        assertEquals(View.GONE, row.findViewById(R.id.imgAction).getVisibility());
        assertNotEquals(R.drawable.missing, shadowOf(((ImageView) row.findViewById(R.id.imgLogo)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anItemWhoseReplyTextIsEmptyShowsAsOfflineInBothLists() throws Exception {
        String email = account(1030);
        // The item's reply text is empty, and this is checked both in its category list and in the
        // full list opened by 0.
        AppHost.server().setReply(AppHost.server().itemId(email, "Coffee Maker"), "");
        for (int button : new int[] {R.id.btnLightsSwitches, 0}) {
            MainActivity a = openList(email, button);
            assertEquals(Arrays.asList("Hall Switch", "Coffee Maker"), names(a));
            assertEquals("Offline", text(row(a, "Coffee Maker"), R.id.sub_title));
        }
    }

    @Test
    public void leavingTheGroupsOrItemsListBeforeItsRepliesArriveKeepsTheNextScreen() throws Exception {
        MainActivity a = AppHost.openMainScreen(account(1030));
        // The stand-in answers under its own lock, so holding it keeps the replies until each list is left.
        synchronized (AppHost.server()) {
            // Holding the server's lock keeps every reply waiting while the test switches between
            // the groups and items lists through the menu three times. After the lock is released
            // and the app settles, the last screen, groups, must still be shown.
            for (int item : new int[] {R.id.btnGroups, R.id.btnItems, R.id.btnGroups}) {
                a.findViewById(R.id.imgValleniaTitle).performClick();
                ShadowDialog.getLatestDialog().findViewById(item).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        AppHost.settle();
        assertEquals("SC Groups", header(a));
    }
}
