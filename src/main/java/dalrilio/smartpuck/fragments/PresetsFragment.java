/*
 * Shows three preset buttons, for sit, walk and sport, each holding a whole-number pressure value
 * for either the left or right puck in default shared preferences. onCreateView binds the views,
 * builds one PresetButtonView per button type, and hooks the segmented group so that switching
 * side flips the static isLeft flag and reloads all three values. Each PresetButtonView reads and
 * writes its preference key through its setting type and the current isLeft, so isLeft must be set
 * before updateValue or a save runs.
 */
package dalrilio.smartpuck.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.crashlytics.android.Crashlytics;

import dalrilio.smartpuck.R;
import dalrilio.smartpuck.fragments.HomeFragment.SettingType;

public class PresetsFragment extends Fragment {

    private final String TAG = this.getClass().getSimpleName();

    @BindView(R.id.sbgPresets) SegmentedButtonGroup segmentedButtonGroup;
    @BindView(R.id.tvPresetSide) TextView tvPresetSide;

    PresetButtonView sitButtonView, walkButtonView, sportButtonView;

    /**
     * Static, so the chosen side outlives this fragment instance and is restored on the next
     * onCreateView; position 0 of the segmented group means left.
     */
    static boolean isLeft = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_presets, container, false);
        ButterKnife.bind(this, view);

        // Each button view finds its own sub-layout by the type's layoutId and loads its stored
        // value right away.
        sitButtonView = new PresetButtonView(getActivity(), view, PresetButtonView.ButtonType.SIT);
        walkButtonView = new PresetButtonView(getActivity(), view, PresetButtonView.ButtonType.WALK);
        sportButtonView = new PresetButtonView(getActivity(), view, PresetButtonView.ButtonType.SPORT);

        segmentedButtonGroup.setOnClickedButtonPosition(new SegmentedButtonGroup.OnClickedButtonPosition() {
            @Override
            public void onClickedButtonPosition(int position) {
                // Set the flag before refreshing, because updateValue builds its preference key
                // from isLeft.
                isLeft = position == 0;

                sitButtonView.updateValue();
                walkButtonView.updateValue();
                sportButtonView.updateValue();

                tvPresetSide.setText(isLeft ? R.string.left_puck_presets : R.string.right_puck_presets);
            }
        });

        // Restore the remembered side without animation and make the label match it.
        segmentedButtonGroup.setPosition(isLeft ? 0 : 1, false);
        tvPresetSide.setText(isLeft ? R.string.left_puck_presets : R.string.right_puck_presets);

        return view;
    }

    static class PresetButtonView {

        /**
         * Maps each button to its setting type, which supplies the background color and the
         * preference key, to the layout holding the button, and to its title and prompt strings.
         */
        enum ButtonType {
            SIT (SettingType.SIT, R.id.preset_btn_sit, R.string.sit_pressure, R.string.sit_pressure_prompt),
            WALK (SettingType.WALK, R.id.preset_btn_walk, R.string.walk_pressure, R.string.walk_pressure_prompt),
            SPORT (SettingType.SPORT, R.id.preset_btn_sport, R.string.sport_pressure, R.string.sport_pressure_prompt);

            public final SettingType setting;
            public final int layoutId, titleId, promptId;

            ButtonType(SettingType setting, int layoutId, int titleId, int promptId) {
                this.setting = setting;
                this.layoutId = layoutId;
                this.titleId = titleId;
                this.promptId = promptId;
            }
        }

        ButtonType type;
        Context context;

        @BindView(R.id.tvPresetTitle) TextView title;
        @BindView(R.id.tvPresetValue) TextView value;

        PresetButtonView(Context context, View parent, ButtonType type) {
            this.type = type;
            this.context = context;

            View buttonView = parent.findViewById(type.layoutId);

            // Binding inside the button's own layout lets the same view ids repeat across the
            // three buttons.
            ButterKnife.bind(this, buttonView);

            title.setText(type.titleId);
            buttonView.setBackgroundColor(ContextCompat.getColor(context, type.setting.colorId));

            updateValue();
        }

        /**
         * Opens a non-cancellable number dialog; Enter saves the parsed value for the current side
         * and shows it, and Cancel only closes it.
         */
        @OnClick(R.id.btnSetPreset) void setPreset() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(type.titleId);
            builder.setMessage(type.promptId);

            final EditText text = new EditText(context);
            text.setInputType(InputType.TYPE_CLASS_NUMBER);
            builder.setView(text);

            builder.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is closed first, so blank input simply returns with nothing
                    // saved.
                    dialog.cancel();

                    if ((text.getText() == null) || (text.getText().toString().trim().length() == 0))
                        return;

                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

                    try {

                        // A digit string too long for int throws NumberFormatException, which is
                        // logged and leaves the stored value unchanged.
                        int presetVal = Integer.parseInt(text.getText().toString());

                        // Clamp to 0..20; for example 35 is stored as 20 and -4 as 0.
                        if (presetVal > 20)
                            presetVal = 20;
                        else if (presetVal < 0)
                            presetVal = 0;

                        // The key uses isLeft as it is when Enter is pressed, not when the dialog
                        // opened.
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit()
                                .putInt(type.setting.getSharedPrefKey(isLeft), presetVal)
                                .apply();

                        value.setText(String.valueOf(presetVal));

                    } catch (NumberFormatException e) {
                        Crashlytics.log(Log.ERROR, "Presets", e.getMessage());
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setCancelable(false);
            builder.create().show();
        }

        void updateValue() {
            // A missing key reads as -1.
            final int presetVal = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt(type.setting.getSharedPrefKey(isLeft), -1);

            // Zero and missing values both show an empty field, so a saved 0 looks the same as no
            // preset.
            if (presetVal > 0)
                value.setText(String.valueOf(presetVal));
            else
                value.setText("");
        }
    }
}
