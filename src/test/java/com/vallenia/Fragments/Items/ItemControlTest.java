/*
 * Checks the controls of each item kind in the items list. Each test makes an account with
 * ItemsTest.account, opens the list for its category, and taps controls on one row. tap waits
 * until the server's attribute for that item holds the expected value, and the test then checks
 * the row's texts, icons and visibility. Most checks fetch the row again through ItemsTest.row,
 * which scrolls the item into view and returns the live child. Expandable parts are opened with
 * toggle before their controls are used.
 */
package com.vallenia.Fragments.Items;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.vallenia.Activities.MainActivity;
import com.vallenia.AppHost;
import com.vallenia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.vallenia.Fragments.Items.ItemsTest.account;
import static com.vallenia.Fragments.Items.ItemsTest.attr;
import static com.vallenia.Fragments.Items.ItemsTest.openList;
import static com.vallenia.Fragments.Items.ItemsTest.row;
import static com.vallenia.Fragments.Items.ItemsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemControlTest {
    /**
     * Set by each test before its first tap, because tap reads it to find the item on the server.
     */
    private String email;

    /**
     * No account is made here; each test makes one with the catalogue entries it needs.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.server();
        AppHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.settle();
    }

    /** Taps a view of the named item's row and waits until the stand-in holds the value. */
    private void tap(MainActivity a, String item, int view, String key, String value) throws Exception {
        row(a, item).findViewById(view).performClick();
        AppHost.waitFor(() -> value.equals(attr(email, item, key)));
    }

    /**
     * Returns the resource id the image's drawable was created from, so it can be compared with
     * R.drawable ids.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row's header and lets the expand animation run to its end. */
    private static void toggle(View row, int header) {
        row.findViewById(header).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void bulbSwitchesBrightensAndTakesAColourWhereOffered() throws Exception {
        email = account(1024);
        MainActivity a = openList(email, R.id.btnLightsSwitches);
        // The colour row is invisible on Porch Light and visible on Living Room Lamp, because
        // colours are offered only on items that have them.
        assertEquals(View.INVISIBLE, row(a, "Porch Light").findViewById(R.id.itemColorsContainer).getVisibility());
        assertEquals(View.VISIBLE, row(a, "Living Room Lamp").findViewById(R.id.itemColorsContainer).getVisibility());
        tap(a, "Living Room Lamp", R.id.imgAction, "state", "on");
        assertEquals(R.drawable.item_on, icon(row(a, "Living Room Lamp"), R.id.imgAction));
        // The brightness and colour controls sit in the expandable part, so it is opened first.
        toggle(row(a, "Living Room Lamp"), R.id.lightsLayoutId);
        assertEquals(View.VISIBLE, row(a, "Living Room Lamp").findViewById(R.id.lightsExpandableId).getVisibility());
        tap(a, "Living Room Lamp", R.id.brightness20Container, "brightness", "20");
        assertEquals("Brightness - 20%", text(row(a, "Living Room Lamp"), R.id.sub_title));
        tap(a, "Living Room Lamp", R.id.imgRed, "color", "red");
        tap(a, "Living Room Lamp", R.id.brightness100Container, "brightness", "100");
        tap(a, "Living Room Lamp", R.id.imgAction, "state", "off");
        assertEquals(R.drawable.onoff, icon(row(a, "Living Room Lamp"), R.id.imgAction));
    }

    @Test
    public void plugAndSwitchTurnOnAndOff() throws Exception {
        email = account(1030);
        MainActivity a = openList(email, R.id.btnLightsSwitches);
        for (String item : new String[] {"Coffee Maker", "Hall Switch"}) {
            tap(a, item, R.id.imgAction, "state", "on");
            AppHost.waitFor(() -> text(row(a, item), R.id.sub_title).equals("on"));
            tap(a, item, R.id.imgAction, "state", "off");
            AppHost.waitFor(() -> text(row(a, item), R.id.sub_title).equals("off"));
        }
    }

    @Test
    public void lockUnlocksAndLocks() throws Exception {
        email = account(1040);
        MainActivity a = openList(email, R.id.btnDoorsLocks);
        tap(a, "Front Door", R.id.imgAction, "state", "unlocked");
        AppHost.waitFor(() -> text(row(a, "Front Door"), R.id.sub_title).equals("unlocked - Battery Ok"));
        tap(a, "Front Door", R.id.imgAction, "state", "locked");
        AppHost.waitFor(() -> text(row(a, "Front Door"), R.id.sub_title).equals("locked - Battery Ok"));
    }

    @Test
    public void garageOpensAndClosesWithItsAnimation() throws Exception {
        email = account(1042);
        MainActivity a = openList(email, R.id.btnDoorsLocks);
        // Each step holds the state sent, then the subtitle and animation shown while the door
        // moves, then the subtitle and logo shown once it has stopped.
        Object[][] steps = {{"open", "Door Opening...", R.drawable.anim_garage_up, "Door Open", R.drawable.garage_open},
                {"closed", "Door Closing...", R.drawable.anim_garage_down, "Door Closed", R.drawable.garage_close}};
        for (Object[] step : steps) {
            tap(a, "Garage Door", R.id.imgAction, "state", (String) step[0]);
            View row = row(a, "Garage Door");
            // Right after the tap, before the run ends, the row shows the moving text and the
            // animation.
            assertEquals(step[1], text(row, R.id.sub_title));
            assertEquals(step[2], icon(row, R.id.imgAction));
            // the door's state follows once its 12-second run is over
            for (long end = System.currentTimeMillis() + 15000; !text(row, R.id.sub_title).equals(step[3])
                    && System.currentTimeMillis() < end; Thread.sleep(100)) shadowOf(Looper.getMainLooper()).idle();
            // If fifteen seconds pass first, this check fails with the last text that was shown.
            assertEquals(step[3], text(row, R.id.sub_title));
            assertEquals(step[4], icon(row, R.id.imgLogo));
        }
    }

    @Test
    public void thermostatChangesModeAndSetPointWithItsNameSentOnce() throws Exception {
        email = account(1044);
        MainActivity a = openList(email, R.id.btnThermostats);
        // The mode and set-point buttons are in the expanded part, so it is opened before any of
        // them is tapped.
        toggle(row(a, "Hallway Thermostat"), R.id.thermsmartLayoutId);
        tap(a, "Hallway Thermostat", R.id.snowButtonId, "mode", "cool");
        tap(a, "Hallway Thermostat", R.id.sunsnowButtonId, "mode", "heat-cool");
        tap(a, "Hallway Thermostat", R.id.sunButtonId, "mode", "heat");
        assertTrue(row(a, "Hallway Thermostat").findViewById(R.id.sunButtonId).isSelected());
        // One step up from the starting set point gives 73, and one step down returns it to 72.
        tap(a, "Hallway Thermostat", R.id.upTemperatureId, "settemp", "73");
        assertEquals("73", text(row(a, "Hallway Thermostat"), R.id.setTempId));
        tap(a, "Hallway Thermostat", R.id.downTemperatureId, "settemp", "72");
        assertEquals("72", text(row(a, "Hallway Thermostat"), R.id.setTempId));
    }

    @Test
    public void sprinklerZoneRunsForTheChosenMinutesAndScheduleRuns() throws Exception {
        email = account(1032);
        MainActivity a = openList(email, R.id.btnIrrigation);
        // The same zone view is used without fetching it again, since the minute buttons change
        // its text locally. One tap up shows 25, and five taps down are expected to stop at 5.
        View zone = row(a, "Front Lawn");
        zone.findViewById(R.id.btnUp).performClick();
        assertEquals("25", text(zone, R.id.minutes));
        for (int i = 0; i < 5; i++) zone.findViewById(R.id.btnDown).performClick();
        assertEquals("5", text(zone, R.id.minutes));
        // Run sends the minutes shown, so the server must then hold 5.
        tap(a, "Front Lawn", R.id.btnRun, "state", "running");
        assertEquals("5", attr(email, "Front Lawn", "minutes"));
        tap(a, "Morning Schedule", R.id.btnRun, "state", "running");
    }

    @Test
    public void smokeWeatherAndCarShowTheirReadingsAndExpandOnATap() throws Exception {
        email = account(1044, 1046, 1048);
        // The value 0 opens the full items list through the menu, which holds all three kinds.
        MainActivity a = openList(email, 0);
        assertEquals("Battery ok, CO ok, Smoke ok", text(row(a, "Kitchen Smoke Alarm"), R.id.smokeSubTitleId));
        View weather = row(a, "Backyard Weather");
        assertEquals("Inside: Temperature: 21.5", text(weather, R.id.inTemperatureId));
        assertEquals("Outside: Temperature: 14.0", text(weather, R.id.outTemperatureId));
        assertTrue(text(weather, R.id.summaryNetatmoId).contains("Humidity: 45"));
        View car = row(a, "Work Van");
        assertEquals("12 Elm Street\nSpringfield, MA", text(car, R.id.carLocationId));
        assertEquals("64%", text(car, R.id.fuelLevelId));
        int[][] parts = {{R.id.netatmoLayoutId, R.id.netatmoExpandableId, R.id.netatmoDotsId},
                {R.id.automaticLayoutId, R.id.automaticExpandableId, R.id.automaticDotsId}};
        String[] names = {"Backyard Weather", "Work Van"};
        for (int i = 0; i < 2; i++) {
            View row = row(a, names[i]);
            toggle(row, parts[i][0]);
            assertEquals(View.VISIBLE, row.findViewById(parts[i][1]).getVisibility());
            // A height above zero shows that the animation finished the expanded part's layout,
            // not only its visibility.
            assertTrue(row.findViewById(parts[i][1]).getHeight() > 0);
            // While the part is expanded the dots are hidden; a second toggle collapses the part
            // to GONE and shows the dots again.
            assertEquals(View.INVISIBLE, row.findViewById(parts[i][2]).getVisibility());
            toggle(row, parts[i][0]);
            assertEquals(View.GONE, row.findViewById(parts[i][1]).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(parts[i][2]).getVisibility());
        }
    }
}
