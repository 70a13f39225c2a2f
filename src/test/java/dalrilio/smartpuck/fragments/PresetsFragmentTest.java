/*
 * Checks the presets tab in Robolectric. Values typed into each tile's prompt are stored per side,
 * clamped or ignored as the cases show, and the home tab's Walk button then loads the stored left
 * value. set opens a tile's prompt, types into its EditText and presses the given button. tiles
 * flattens the side title and the three tiles into one string for comparison.
 */
package dalrilio.smartpuck.fragments;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dalrilio.smartpuck.R;
import dalrilio.smartpuck.TestApp;
import dalrilio.smartpuck.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PresetsFragmentTest {

    MainActivity activity;

    @Test
    public void storesClampedPresetsPerSideForTheHomeTab() {
        TestApp.reset();
        // isLeft is static, so the left side is chosen before the tab starts.
        PresetsFragment.isLeft = true;
        activity = TestApp.start(R.id.navigation_presets).get();
        // An empty value leaves two spaces between one tile title and the next.
        assertEquals("Left puck presets Sit  Walk  Sport ", tiles());

        set(R.id.preset_btn_walk, "35", AlertDialog.BUTTON_POSITIVE);
        set(R.id.preset_btn_sit, "6", AlertDialog.BUTTON_POSITIVE);
        set(R.id.preset_btn_sit, " ", AlertDialog.BUTTON_POSITIVE);
        set(R.id.preset_btn_sit, "9", AlertDialog.BUTTON_NEGATIVE);
        // Walk's input of 35 comes back as 20. Once Sit holds 6, neither the blank entry nor the 9
        // dismissed with the negative button changes it.
        assertEquals("Left puck presets Sit 6 Walk 20 Sport ", tiles());

        ((ViewGroup) activity.findViewById(R.id.sbgPresets)).getChildAt(1).performClick();
        // The second segment shows the right side's own presets, still empty; switching back
        // brings the left values back unchanged.
        assertEquals("Right puck presets Sit  Walk  Sport ", tiles());
        set(R.id.preset_btn_sport, "11", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Right puck presets Sit  Walk  Sport 11", tiles());
        ((ViewGroup) activity.findViewById(R.id.sbgPresets)).getChildAt(0).performClick();
        assertEquals("Left puck presets Sit 6 Walk 20 Sport ", tiles());

        activity.findViewById(R.id.navigation_home).performClick();
        TestApp.idle(0.1);
        activity.findViewById(R.id.btnWalk).performClick();
        // Walk on the home tab loads the left walk preset, the clamped 20.
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.sbVacuumSetting)).getProgress());
    }

    private void set(int tileId, String input, int button) {
        activity.findViewById(tileId).findViewById(R.id.btnSetPreset).performClick();
        TestApp.idle(0.1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(prompt).getView()).setText(input);
        prompt.getButton(button).performClick();
        TestApp.idle(0.1);
    }

    private String tiles() {
        StringBuilder text = new StringBuilder(((TextView) activity.findViewById(R.id.tvPresetSide)).getText());
        for (int id : new int[]{R.id.preset_btn_sit, R.id.preset_btn_walk, R.id.preset_btn_sport}) {
            text.append(" ").append(((TextView) activity.findViewById(id).findViewById(R.id.tvPresetTitle)).getText())
                    .append(" ").append(((TextView) activity.findViewById(id).findViewById(R.id.tvPresetValue)).getText());
        }
        return text.toString();
    }
}
