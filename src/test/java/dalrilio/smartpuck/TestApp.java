package dalrilio.smartpuck;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import dalrilio.smartpuck.activities.MainActivity;
import dalrilio.smartpuck.entities.BTManager;
import dalrilio.smartpuck.host.Phone;
import dalrilio.smartpuck.host.Puck;

/**
 * Starts the app for a test on a phone with Bluetooth, location and permissions, with none of
 * the statics an earlier test left behind.
 */
public final class TestApp {

    private TestApp() {
    }

    public static void reset() {
        Phone.setUp();
        // Butter Knife's debounce turns this static flag off on a click and on again later. A test
        // ending in between would leave the next test's clicks ignored.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // Drops the singleton, so each test builds a BTManager against its own application.
        ReflectionHelpers.setStaticField(BTManager.class, "instance", null);
        // commit, not apply, so the preferences are cleared before the test goes on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** Pairs a puck to a side the way BTManager stores it. */
    public static void paired(Puck puck, boolean left) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(left ? BTManager.LEFT_MAC_ADDRESS_KEY : BTManager.RIGHT_MAC_ADDRESS_KEY, puck.mac)
                .putString(left ? BTManager.LEFT_NAME_KEY : BTManager.RIGHT_NAME_KEY, puck.name.replace("BlueRadios", ""))
                .commit();
    }

    public static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /** Starts MainActivity on the given tab, as a user's start after a run that ended there. */
    public static ActivityController<MainActivity> start(int tabId) {
        // Start uses this static to pick the first tab.
        ReflectionHelpers.setStaticField(MainActivity.class, "lastSelectedMenuId", tabId);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0.1);
        return controller;
    }

    /**
     * Runs the main looper for that long, in steps of 0.1 s, each after RxAndroidBle's own threads,
     * where scans start, have handed their results to the main looper.
     */
    public static void idle(double seconds) {
        // For example, 0.5 s runs five 100 ms steps. Anything under 0.05 s rounds to no steps and
        // only settles.
        for (long step = 0; step < Math.round(seconds * 10); step++) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle();
    }

    private static void settle() {
        int quiet = 0;
        // Stops after two passes in a row with no busy background thread and an idle looper, or
        // after 2000 passes of about 1 ms, so a thread that never goes quiet cannot hang the test.
        for (int i = 0; i < 2000 && quiet < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = backgroundBusy() ? 0 : quiet + 1;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean backgroundBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            // Only running or lock-blocked threads with an RxAndroidBle or RxJava frame count;
            // waiting pool threads are idle.
            if (thread.getKey() != Thread.currentThread()
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.polidea.") || frame.getClassName().startsWith("rx.")) {
                        return true;
                    }
                }
            }
        }
        // Work still queued on the main looper also counts as busy.
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }
}
