package com.vallenia;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.vallenia.Activities.LoginActivity;
import com.vallenia.Activities.MainActivity;
import com.vallenia.application.Vallenia;
import com.vallenia.standin.AndroidKeyStoreProvider;
import com.vallenia.standin.ValleniaStandInServer;
import com.vallenia.util.ValleniaPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for tests and the start: the stand-in server on this machine, the app
 * pointed at it, started services run, started activities launched, the main looper turned.
 */
public final class AppHost {
    public static final String EMAIL = "ann@vallenia.example";
    public static final String PASSWORD = "Secret123";
    private static ValleniaStandInServer server;

    private AppHost() {
    }

    /** Starts the stand-in once and points the app at it, as a device would reach the server. */
    public static synchronized ValleniaStandInServer server() {
        if (server == null) {
            server = ValleniaStandInServer.start(0);
            Security.addProvider(new AndroidKeyStoreProvider());   // the device's keystore, which keeps the passwords' key
            System.setProperty("vallenia.api.url", server.url());
            // On a device Retrofit delivers callbacks on the main thread; it looks for Dalvik.
            System.setProperty("java.vm.name", "Dalvik");
        }
        return server;
    }

    /** Forgets what the last test's process held, as a new app process would. */
    public static void reset() throws Exception {
        clear(LocalBroadcastManager.class, "mInstance");
        clear(ValleniaPreferences.class, "mPreferences");
        clear(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager");
        KeptSnackbars.kept.clear();
        Vallenia.currentUser = null;
        Vallenia.deviceListener = null;
        Vallenia.mInTransit = false;
        Vallenia.mConnectionId = -500;
    }

    /**
     * Waits until, for three looks in a row, the app has no worker thread of its own (Thread-n) and
     * no request under way (OkHttp names its thread after the call), and the server has been quiet
     * a moment; the callbacks that they posted have run by then. A test's requests then answer in
     * that test, and a screen's own load is in before the test acts on it.
     */
    public static void settle() throws Exception {
        int[] calm = {0};
        waitFor(() -> {
            boolean quiet = server().quietFor(100) && !running("Thread-\\d+|OkHttp http.*");
            calm[0] = quiet ? calm[0] + 1 : 0;
            return calm[0] >= 3;
        });
    }

    /** Whether a thread whose name matches the pattern is alive: the app's own workers are "Thread-n". */
    public static boolean running(String namePattern) {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().matches(namePattern)) return true;
        return false;
    }

    private static void clear(Class<?> type, String staticField) throws Exception {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A fresh account on the stand-in for each call. */
    public static String newAccount() {
        String email = "user" + System.nanoTime() + "@vallenia.example";
        server().addUser("Ann", "Smith", email, PASSWORD);
        return email;
    }

    /** Turns the main looper until the condition holds, as the device's UI thread would. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the IntentServices that the app started, as Android would. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildService(type, intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
    }

    /** Launches the activity that the given one started, as Android would. */
    public static <T extends Activity> T launchStarted(Activity from, Class<T> type) {
        Intent started;
        do {
            started = shadowOf(from).getNextStartedActivity();
            assertTrue("no " + type.getSimpleName() + " started", started != null);
        } while (!type.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The launcher activity that the manifest names, started as Android starts it. */
    public static LoginActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /** The app started with the account's stored sign-in: the main screen, its dashboard and device listener loaded. */
    public static MainActivity openMainScreen(String email) throws Exception {
        ValleniaPreferences prefs = new ValleniaPreferences(RuntimeEnvironment.getApplication());
        prefs.setUsername(email);
        prefs.setPassword(PASSWORD);
        prefs.setAccessToken(server().tokenFor(email));
        MainActivity activity = launchStarted(launch(), MainActivity.class);
        View groups = activity.findViewById(R.id.btnGroups);
        waitFor(() -> Vallenia.deviceListener != null && groups.findViewById(R.id.imgAnim).getVisibility() == View.GONE);
        settle();
        return activity;
    }

    /** Texts of the snackbars showing in the activity's window. */
    public static List<String> snackbars(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** Texts of every snackbar that the app has shown since reset(), in order. */
    public static List<String> shownSnackbars() {
        List<String> out = new ArrayList<>();
        for (Object bar : KeptSnackbars.kept) collect(((android.support.design.widget.Snackbar) bar).getView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getId() == android.support.design.R.id.snackbar_text) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The view with this id that is on screen (hidden screens keep theirs). */
    public static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the on-screen view with this id. */
    public static void click(Activity activity, int id) {
        shown(activity.getWindow().getDecorView(), id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A pull down on a SwipeRefreshLayout. Robolectric never ends the spinner's animation, so its end,
     * which starts the refresh, is called as a device's frames would.
     */
    public static void pullToRefresh(View swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 10 + 100 * i, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 1010, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < ((ViewGroup) swipe).getChildCount(); i++) {
            View spinner = ((ViewGroup) swipe).getChildAt(i);
            if (spinner.getClass().getSimpleName().equals("CircleImageView")) end.invoke(spinner);
        }
    }
}
