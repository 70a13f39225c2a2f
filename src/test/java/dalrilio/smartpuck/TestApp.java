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
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        ReflectionHelpers.setStaticField(BTManager.class, "instance", null);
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
        ReflectionHelpers.setStaticField(MainActivity.class, "lastSelectedMenuId", tabId);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0.1);
        return controller;
    }

    public static void idle(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }
}
