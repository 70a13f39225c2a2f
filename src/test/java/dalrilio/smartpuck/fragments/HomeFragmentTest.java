package dalrilio.smartpuck.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuffColorFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dalrilio.smartpuck.R;
import dalrilio.smartpuck.TestApp;
import dalrilio.smartpuck.activities.MainActivity;
import dalrilio.smartpuck.host.Puck;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    Puck left;
    Puck right;
    MainActivity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        // settingType is a static field, so it is set before every test and Sit is the starting
        // type whatever an earlier test assigned.
        HomeFragment.settingType = HomeFragment.SettingType.SIT;
        left = new Puck("00:0B:57:00:00:01", "BlueRadios0001");
        right = new Puck("00:0B:57:00:00:02", "BlueRadios0002");
        // Puck.serve brings a link up only while the puck is in range, so both pucks are put in
        // range before the app starts.
        left.comeInRange();
        right.comeInRange();
        // true pairs the puck to the left side and false to the right.
        TestApp.paired(left, true);
        TestApp.paired(right, false);
    }

    @Test
    public void statusPollsTheChosenSidesPuck() {
        // Left is shown first: on with setting 12, so its pressure is also 12. Right is switched
        // off and given a low voltage, so its readings differ once the right side is chosen.
        left.setting = 12;
        right.on = false;
        right.volts = 3.1f;
        ActivityController<MainActivity> controller = TestApp.start(R.id.navigation_home);
        activity = controller.get();
        TestApp.idle(1);
        // The left puck's default 3.9 V shows as 78%, with setting and pressure both 12.
        assertEquals("Connected On 78% 12 12", status());
        assertEquals(R.color.battery_full, tint(R.id.btn_view_battery));

        left.setting = 5;
        left.volts = 3.1f;
        TestApp.idle(1);
        // After one more poll only the pressure has followed the change to 5; the displayed
        // setting still reads 12.
        assertEquals("Connected On 78% 12 5", status());
        TestApp.idle(16);
        // The vacuum setting reading catches up only after much longer idling than the pressure
        // reading.
        assertEquals("Connected On 78% 5 5", status());
        TestApp.idle(3);
        // The battery reading updates last: 3.1 V shows as 9%, and the icon tint switches to the
        // low color.
        assertEquals("Connected On 9% 5 5", status());
        assertEquals(R.color.battery_low, tint(R.id.btn_view_battery));

        ((ViewGroup) activity.findViewById(R.id.sbgHome)).getChildAt(1).performClick();
        TestApp.idle(1);
        assertEquals("Connected Off 9% 8 0", status());

        right.goOutOfRange();
        TestApp.idle(0.5);
        // With the chosen puck gone, the last three readings fall back to an ellipsis and the
        // set-vacuum button is disabled.
        assertEquals("Disconnected Off … … …", status());
        assertFalse(activity.findViewById(R.id.btnSetVacuum).isEnabled());

        // polling goes on after a pause and resume: a puck lost meanwhile shows as disconnected
        ((ViewGroup) activity.findViewById(R.id.sbgHome)).getChildAt(0).performClick();
        TestApp.idle(1);
        assertEquals("Connected", title(R.id.btn_view_bluetooth));
        controller.pause();
        left.goOutOfRange();
        controller.resume();
        TestApp.idle(1);
        assertEquals("Disconnected", title(R.id.btn_view_bluetooth));
    }

    @Test
    public void setVacuumSendsThePresetOrTheSeekBarsValue() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("LEFT_WALK_PRESET_VALUE", 7).putInt("LEFT_SPORT_PRESET_VALUE", 15).commit();
        activity = TestApp.start(R.id.navigation_home).get();
        TestApp.idle(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.sbVacuumSetting);

        // Walk loads the left walk preset stored above into the seek bar, and the button label
        // names the preset rather than the number.
        activity.findViewById(R.id.btnWalk).performClick();
        assertEquals(7, seekBar.getProgress());
        assertEquals("Set Vacuum to Walk", text(R.id.btnSetVacuum));
        setVacuum();
        // The stub changes setting only on a command made of 5 and two digits, so this value shows
        // the write reached the left puck.
        assertEquals(7, left.setting);
        assertEquals("7", value(R.id.view_vacuum_setting));

        activity.findViewById(R.id.btnSport).performClick();
        setVacuum();
        assertEquals(15, left.setting);
        assertEquals("15", value(R.id.view_vacuum_setting));

        // Moving the seek bar by hand replaces the preset name in the button label with the
        // number.
        seekBar.setProgress(3);
        assertEquals("3", text(R.id.tvVacuumSetting));
        assertEquals("Set Vacuum to 3", text(R.id.btnSetVacuum));
        setVacuum();
        assertEquals(3, left.setting);
        // The right puck keeps its default of 8, so vacuum writes go only to the chosen side.
        assertEquals(8, right.setting);
    }

    @Test
    public void powerTurnsTheConnectedPuckOffAndOn() {
        activity = TestApp.start(R.id.navigation_home).get();
        TestApp.idle(1);
        power().performClick();
        TestApp.idle(0.5);
        assertFalse(left.on);
        // Thirteen characters cover exactly "Connected Off", leaving the battery and vacuum
        // readings out of the comparison.
        assertEquals("Connected Off", status().substring(0, 13));
        power().performClick();
        TestApp.idle(0.5);
        assertTrue(left.on);
        assertEquals("Connected On", status().substring(0, 12));

        // With right out of range, the power click never reaches it: right.on stays true while the
        // panel reads "Disconnected Off" (16 characters).
        right.goOutOfRange();
        ((ViewGroup) activity.findViewById(R.id.sbgHome)).getChildAt(1).performClick();
        TestApp.idle(0.5);
        power().performClick();
        TestApp.idle(0.5);
        assertTrue(right.on);
        assertEquals("Disconnected Off", status().substring(0, 16));
    }

    private void setVacuum() {
        activity.findViewById(R.id.btnSetVacuum).performClick();
        TestApp.idle(0.5);
    }

    private android.view.View power() {
        return activity.findViewById(R.id.btn_view_power).findViewById(R.id.btnToggleStatus);
    }

    /** Bluetooth, power and battery titles, then vacuum setting and actual pressure. */
    private String status() {
        // When the chosen puck is disconnected, the last three slots each hold an ellipsis.
        return title(R.id.btn_view_bluetooth) + " " + title(R.id.btn_view_power) + " " + title(R.id.btn_view_battery)
                + " " + value(R.id.view_vacuum_setting) + " " + value(R.id.view_actual_pressure);
    }

    private String title(int panelId) {
        return ((TextView) activity.findViewById(panelId).findViewById(R.id.tvHomeBtnTitle)).getText().toString();
    }

    private String value(int panelId) {
        return ((TextView) activity.findViewById(panelId).findViewById(R.id.tvPressureValue)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Maps the icon's color filter back to battery_low or battery_full so assertions can name the
     * resource; any other color is returned as the raw color int.
     */
    private int tint(int panelId) {
        ImageView image = (ImageView) activity.findViewById(panelId).findViewById(R.id.ivHomeBtnImage);
        int color = ((PorterDuffColorFilter) image.getDrawable().getColorFilter()).getColor();
        return color == ContextCompat.getColor(activity, R.color.battery_low) ? R.color.battery_low
                : color == ContextCompat.getColor(activity, R.color.battery_full) ? R.color.battery_full : color;
    }
}
