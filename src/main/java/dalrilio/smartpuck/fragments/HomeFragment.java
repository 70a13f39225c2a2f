package dalrilio.smartpuck.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.crashlytics.android.Crashlytics;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.scan.ScanResult;

import java.util.ArrayList;
import java.util.List;

import dalrilio.smartpuck.R;
import dalrilio.smartpuck.activities.MainActivity;
import dalrilio.smartpuck.activities.SPApplication;
import dalrilio.smartpuck.entities.BTConnector;
import dalrilio.smartpuck.entities.BTData;
import dalrilio.smartpuck.entities.BTManager;
import dalrilio.smartpuck.interfaces.BTListener;

/**
 * Home screen for one puck at a time: the static isLeft picks the side, and BT callbacks for the
 * other side are dropped. Three repeating handlers poll battery, pump status and actual pressure
 * while the fragment is started.
 */
public class HomeFragment extends Fragment implements BTConnector.BTDataListener, BTListener {

    /**
     * indicates current internal functionality
     */
    enum SettingType {
        SIT(
                "SIT_PRESET_VALUE",
                R.color.yellow,
                R.drawable.button_border_yellow,
                R.color.disabled_yellow,
                R.string.set_vacuum_to_sit),
        WALK(
                "WALK_PRESET_VALUE",
                R.color.light_blue,
                R.drawable.button_border_light_blue,
                R.color.disabled_blue,
                R.string.set_vacuum_to_walk),
        SPORT(
                "SPORT_PRESET_VALUE",
                R.color.light_red,
                R.drawable.button_border_light_red,
                R.color.disabled_red,
                R.string.set_vacuum_to_sport);

        private final String sharedPrefKey;
        public final int colorId;
        public final int deselectedId;
        public final int disabledColorId;
        public final int setPromptId;

        /**
         * represents the current setting
         */
        SettingType(String sharedPrefKey, int colorId, int deselectedId, int disabledColorId, int setPromptId) {
            this.sharedPrefKey = sharedPrefKey;
            this.colorId = colorId;
            this.deselectedId = deselectedId;
            this.disabledColorId = disabledColorId;
            this.setPromptId = setPromptId;
        }

        /**
         * gets the appropriate shared pref key to retrieve the vacuum setting for this setting type
         */
        public String getSharedPrefKey(boolean isLeft) {
            // Keys are per side, e.g. WALK on the right side reads "RIGHT_WALK_PRESET_VALUE", so
            // each side keeps its own three presets.
            return (isLeft ? "LEFT_" : "RIGHT_") + sharedPrefKey;
        }
    }

    private final String TAG = getClass().getSimpleName();

    @BindView(R.id.btnSit)
    Button btnSit;
    @BindView(R.id.btnWalk)
    Button btnWalk;
    @BindView(R.id.btnSport)
    Button btnSport;
    @BindView(R.id.sbgHome)
    SegmentedButtonGroup segmentedButtonGroup;
    @BindView(R.id.sbVacuumSetting)
    SeekBar sbVacuumSetting;
    @BindView(R.id.tvVacuumSetting)
    TextView tvVacuumSetting;
    @BindView(R.id.btnSetVacuum)
    Button btnSetVacuum;

    StatusView mBatteryView;
    StatusView mBluetoothView;
    StatusView mPowerView;
    PuckPressureView mVacuumSettingView;
    PuckPressureView mActualPressureView;

    /**
     * default to SIT setting and LEFT puck
     */
    static SettingType settingType = SettingType.SIT;
    static boolean isLeft = true;

    private Handler mBatteryHandler = new Handler();
    private Handler mActualPressureHandler = new Handler();
    private Handler mPumpStatusHandler = new Handler();

    private Runnable mBatteryRunnable;
    private Runnable mActualPressureRunnable;
    private Runnable mPumpStatusRunnable;

    public HomeFragment() {
    }

    /**
     * button setter to update UI on initialization or setting changes
     */
    private void configureSeekbar(@Nullable final SettingType type) {
        // handle default case (hardcoded with no setting type)
        if (type == null) {
            // Installed once with a null type from onCreateView. Later calls with a type only set
            // the progress, which fires this listener through setProgress and refreshes the label
            // and button text.
            sbVacuumSetting.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // update view
                    tvVacuumSetting.setText(String.valueOf(progress));
                    final String btnValue = getString(R.string.set_vacuum_to) + String.valueOf(progress);
                    btnSetVacuum.setText(btnValue);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            return;
        }
        // otherwise retrieve proper vacuum setting from shared prefs & update UI
        int pressureSetting = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt(type.getSharedPrefKey(isLeft), 0);
        tvVacuumSetting.setText(String.valueOf(pressureSetting));
        sbVacuumSetting.setProgress(pressureSetting);
    }

    /**
     * configures UI for preset sit/walk/sport setting buttons (onclick listeners and default look)
     */
    private void configureSettingButtons() {
        // The two lists are matched by index, so buttons and types must be added in the same
        // order.
        final ArrayList<Button> buttons = new ArrayList<>(3);
        buttons.add(btnSit);
        buttons.add(btnWalk);
        buttons.add(btnSport);
        final ArrayList<SettingType> types = new ArrayList<>(3);
        types.add(SettingType.SIT);
        types.add(SettingType.WALK);
        types.add(SettingType.SPORT);

        for (final Button settingButton : buttons) {

            final SettingType type = types.get(buttons.indexOf(settingButton));

            // configure display
            if (type == settingType) {
                settingButton.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
                settingButton.setBackgroundColor(ContextCompat.getColor(getActivity(), type.colorId));
            }

            // configure onclick listeners
            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // update model
                    settingType = type;
                    // update seekbar
                    configureSeekbar(type);

                    // reset button colors
                    for (Button btn : buttons) {
                        // Resets every button to its bordered deselected look before the clicked
                        // one is filled in below.
                        btn.setBackgroundResource(types.get(buttons.indexOf(btn)).deselectedId);
                        btn.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                    }

                    // set button color
                    settingButton.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
                    settingButton.setBackgroundColor(ContextCompat.getColor(getActivity(), type.colorId));

                    // update set button color
                    btnSetVacuum.setText(type.setPromptId);
                    // The set button is only enabled while the selected side is connected.
                    // Otherwise it keeps the disabled shade of the preset colour.
                    if (BTManager.getInstance(getRxActivity()).getDeviceConnectionState(isLeft) == RxBleConnection.RxBleConnectionState.CONNECTED) {
                        btnSetVacuum.setBackgroundColor(ContextCompat.getColor(getActivity(), type.colorId));
                        btnSetVacuum.setEnabled(true);
                    } else {
                        btnSetVacuum.setBackgroundColor(ContextCompat.getColor(getActivity(), type.disabledColorId));
                        btnSetVacuum.setEnabled(false);
                    }
                }
            });
        }
        // trigger sit click to begin
        btnSit.callOnClick();
    }

    private MainActivity getRxActivity() {
        // Returns null when the fragment is detached, so callers that can run after detach check
        // getActivity() first.
        return (MainActivity) getActivity();
    }

    /**
     * loads UI information & starts scanning for the current puck if it is paired but not connected
     */
    private void loadUIValues() {
        configureSeekbar(settingType); // vacuum setting

        if (BTManager.getInstance(getRxActivity()).isPaired(isLeft)) {
            RxBleConnection.RxBleConnectionState state = BTManager.getInstance(getRxActivity()).getDeviceConnectionState(isLeft);
            // Only starts a scan when the side is paired and not already connecting or connected,
            // so repeated reloads don't stack scans.
            if (state != RxBleConnection.RxBleConnectionState.CONNECTING && state != RxBleConnection.RxBleConnectionState.CONNECTED) {
                // no puck connected, let's pair it
                BTManager.getInstance(getRxActivity()).startScanning();
            }
        }

        // Restarts the periodic polls, because side or connection may have changed.
        setUpHandlers();
    }

    /**
     * updates UI for when the puck is not connected
     */
    private void setUIDisconnected() {
        // update set button color
        btnSetVacuum.setBackgroundColor(ContextCompat.getColor(getActivity(), settingType.disabledColorId));
        btnSetVacuum.setEnabled(false);

        mVacuumSettingView.state.setText(R.string.ellipsis);
        mActualPressureView.state.setText(R.string.ellipsis);

        mBluetoothView.setDisconnected();
        mPowerView.setDisconnected();
        mBatteryView.setDisconnected();
    }

    /**
     * Safe to call repeatedly and before setUpHandlers has run, because each runnable is
     * null-checked. Buffers are only flushed while attached, since BTManager needs the activity.
     */
    public void cancelHandlers() {
        /// stop periodic writes for battery, power & pump status
        // clear pending writes (should only be periodic ones at this point)
        if (getRxActivity() != null) {
            BTManager.getInstance(getRxActivity()).flushBuffers();
        }

        if (mBatteryRunnable != null) {
            mBatteryHandler.removeCallbacks(mBatteryRunnable);
        }
        if (mPumpStatusRunnable != null) {
            mPumpStatusHandler.removeCallbacks(mPumpStatusRunnable);
        }
        if (mActualPressureRunnable != null) {
            mActualPressureHandler.removeCallbacks(mActualPressureRunnable);
        }
    }

    /*******************************************************************************************************************
     * Lifecycle
     *******************************************************************************************************************/

    @Override
    public void onBTError(String reason) {
        Crashlytics.log(Log.DEBUG, TAG, reason);
    }

    @Override
    public void onConnectionFailure(String reason, Boolean isLeft) {
        // don't make changes if we aren't attached
        if (getActivity() == null) {
            return;
        }

        // update home puck state UI
        getRxActivity().dismissProgressDialog();
        // Dismisses the dialog whichever side failed, but only changes the icon for the side on
        // screen.
        if (isLeft != HomeFragment.isLeft) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBluetoothView.setOff();
            }
        });
    }

    @Override
    public void onConnectionReceived(RxBleConnection connection, Boolean isLeft) {

        // return if we are not attached
        if (getActivity() == null) {
            return;
        }

        // The callback's isLeft shadows the static field, so the static one must be named through
        // the class.
        if (isLeft != HomeFragment.isLeft) {
            return;
        }

        // trigger onconnection on UI
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUIValues();
            }
        });
    }

    /**
     * Reloads the UI when connected, otherwise shows the puck as disconnected
     *
     * @param newState current connection state
     */
    @Override
    public void onConnectionStateChange(final RxBleConnection.RxBleConnectionState newState, final Boolean isLeft) {
        // return if we are not attached
        if (getActivity() == null) {
            return;
        }

        if (isLeft != HomeFragment.isLeft) {
            return;
        }
        // BT callbacks can arrive off the main thread, so views are only touched inside
        // runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (newState == RxBleConnection.RxBleConnectionState.CONNECTED) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadUIValues();
                        }
                    });
                } else {
                    setUIDisconnected();
                    // After setUIDisconnected, this moves the bluetooth icon from the disconnected
                    // look to the connected-off look, with the toggle enabled.
                    mBluetoothView.setOff();
                }
            }
        });

    }

    /**
     * creates the view & initializes UI elements, configuring listeners as necessary
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        ButterKnife.bind(this, view);

        // init puck lays
        mVacuumSettingView = new PuckPressureView(view, false);
        mActualPressureView = new PuckPressureView(view, true);
        mPowerView = new StatusView(getActivity(), view, StatusView.ButtonType.POWER);
        mBluetoothView = new StatusView(getActivity(), view, StatusView.ButtonType.BLUETOOTH);
        mBatteryView = new StatusView(getActivity(), view, StatusView.ButtonType.BATTERY);

        // configure onclick listeners for status views
        mPowerView.btnToggleStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // don't do anything if we aren't connected
                if (BTManager.getInstance(getRxActivity()).getDeviceConnectionState(isLeft) == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                    return;
                }

                // The icon flips before the write is sent, without waiting for the puck to
                // confirm.
                if (mPowerView.isOn) {
                    mPowerView.setOff();
                    // update puck data to reflect that it was turned off
                    BTManager.getInstance(getRxActivity()).writeValue(getString(R.string.puck_off), HomeFragment.this, isLeft);
                } else {
                    mPowerView.setOn();
                    // update puck data to reflect that is was turned on
                    BTManager.getInstance(getRxActivity()).writeValue(getString(R.string.puck_on), HomeFragment.this, isLeft);
                }
            }
        });

        // configure event listeners
        segmentedButtonGroup.setOnClickedButtonPosition(new SegmentedButtonGroup.OnClickedButtonPosition() {
            @Override
            public void onClickedButtonPosition(int position) {
                // Segment 0 is left and 1 is right, the same mapping used in setPosition below.
                isLeft = (position == 0);
                // reconfigure view
                setUIDisconnected();
                // loadUIValues already calls configureSeekbar(settingType), so the next line runs
                // it a second time.
                loadUIValues();
                configureSeekbar(settingType);
            }
        });

        // set event listener (so we can quickly detect data received)
        BTManager.getInstance(getRxActivity()).setBTListener(this);

        // fetch left or right
        isLeft = BTManager.getInstance(getRxActivity()).getConnectionState().isLeft() ||
                BTManager.getInstance(getRxActivity()).getConnectionState() == BTManager.ConnectionState.READY;

        // select the segment matching the current side
        segmentedButtonGroup.setPosition(isLeft ? 0 : 1, false);

        // initialize the seekbar & the settings buttons
        configureSeekbar(null);
        configureSettingButtons();

        // start off checking on the vacuum setting
        if (BTManager.getInstance(getRxActivity()).getDeviceConnectionState(isLeft) == RxBleConnection.RxBleConnectionState.CONNECTED) {
            loadUIValues();
        }
        return view;
    }

    @Override
    public void onDataReceived(String data, int packetTypeIndex, BTData puckData, boolean isLeft) {

        // ignore stuff for that isn't selected
        if (isLeft != HomeFragment.isLeft) {
            return;
        }
        // ignore empty data or when not attached
        if (data.length() == 0 || getActivity() == null) {
            return;
        }

        // hide dialog
        getRxActivity().dismissProgressDialog();

        // turn on the bluetooth symbol, ensuring we are connected
        mBluetoothView.setOn();

        // update UI elements with proper colors
        btnSetVacuum.setBackgroundColor(ContextCompat.getColor(SPApplication.getAppContext(), settingType.colorId));
        btnSetVacuum.setEnabled(true);

        switch (packetTypeIndex) {
            // Packet type indexes: 6 is full status (power plus vacuum setting), 3 is battery and
            // 4 is actual pressure. All other types only refresh the connection UI above.
            case BTData.DataType.ON_OFF:
                // update pump status from full data
                if (puckData.puck_on) {
                    mPowerView.setOn();
                } else {
                    mPowerView.setOff();
                }
                // update vacuum
                if (puckData.pressureSetting != null) {
                    mVacuumSettingView.state.setText(String.valueOf(puckData.pressureSetting));
                }
                break;
            case BTData.DataType.BATTERY_STATUS:
                // update battery state
                if (puckData.batteryPercentage == null || puckData.batteryPercentage < 0.2) {
                    mBatteryView.setOff();
                } else {
                    mBatteryView.setOn();
                }
                mBatteryView.title.setText(data + "%");
                break;
            case BTData.DataType.CURRENT_PRESSURE:
                mActualPressureView.state.setText(data);
                break;
            default:
                // do nothing
        }
    }

    @Override
    public void onKnownDeviceFound(RxBleDevice device, Boolean isLeft) {
    }

    @Override
    public void onPause() {
        // stop the periodic status writes
        cancelHandlers();
        // Polls stop on pause; onResume starts them again.
        super.onPause();
    }

    @Override
    public void onResume() {
        BTManager.getInstance(getRxActivity()).setBTListener(this);
        super.onResume();
        setUpHandlers();
    }

    @Override
    public void onScanError(Throwable throwable, String description) {
    }

    @Override
    public void onScanResultsUpdated(List<ScanResult> scanResults) {
    }

    @Override
    public void onScanningStateChanged(boolean isScanning) {
    }

    @OnClick(R.id.btnSetVacuum)
    public void onSetVacuumClicked() {
        // update set button color
        btnSetVacuum.setBackgroundColor(ContextCompat.getColor(getActivity(), settingType.disabledColorId));
        btnSetVacuum.setEnabled(false);


        // Relies on the label holding only digits, which the seekbar listener guarantees; parseInt
        // would throw on anything else.
        String vacuumSetting = tvVacuumSetting.getText().toString();
        // Values below 10 use the low-pressure format and all others the high-pressure format. The
        // number itself is appended as it reads, so 7 is sent as low format plus "7".
        String data = Integer.parseInt(vacuumSetting) < 10 ? getString(R.string.low_pressure_format) : getString(R.string.high_pressure_format);
        data += vacuumSetting;

        // write the vacuum data
        BTManager.getInstance(getRxActivity()).writeValue(data, HomeFragment.this, isLeft);
        // write the pump enabled
        BTManager.getInstance(getRxActivity()).writeValue(getString(R.string.pump_enabled_status), HomeFragment.this, isLeft);

        // reinitialize handlers (vacuum info changed)
        setUpHandlers();
    }

    @Override
    public void onStart() {

        BTManager.getInstance(getRxActivity()).setBTListener(this);
        super.onStart();

        setUpHandlers();
    }

    /**
     * Establishes the periodic bluetooth status handlers, replacing any existing ones.
     */
    public void setUpHandlers() {
        // stop periodic check stuff
        cancelHandlers();

        // don't even do anything if we aren't paired or don't have stuff to sync
        if (getActivity() == null || !BTManager.getInstance(getRxActivity()).isPaired(isLeft)) {
            return;
        }

        // do battery status check every 20 seconds (keeps battery indicator up to do)
        mBatteryRunnable = new Runnable() {
            @Override
            public void run() {
                // only queue if connected, we don't care about status (we literally are displaying status)
                if (BTManager.getInstance(getRxActivity()).getDeviceConnectionState(isLeft) == RxBleConnection.RxBleConnectionState.CONNECTED) {
                    BTManager.getInstance(getRxActivity()).writeValue(getString(R.string.battery_status), HomeFragment.this, isLeft);
                }
                // update battery status every 20 seconds
                mBatteryHandler.postDelayed(this, 20000);
            }
        };
        // check pump status every 17 seconds
        mPumpStatusRunnable = new Runnable() {
            @Override
            public void run() {
                if (BTManager.getInstance(getRxActivity()).getDeviceConnectionState(isLeft) == RxBleConnection.RxBleConnectionState.CONNECTED) {
                    BTManager.getInstance(getRxActivity()).writeValue(getString(R.string.pump_enabled_status), HomeFragment.this, isLeft);
                }

                mPumpStatusHandler.postDelayed(this, 17000);
            }
        };
        // check actual pressure every 800 ms
        mActualPressureRunnable = new Runnable() {
            @Override
            public void run() {
                // only queue if connected, we don't care about status (we literally are displaying status)
                if (BTManager.getInstance(getRxActivity()).getDeviceConnectionState(isLeft) == RxBleConnection.RxBleConnectionState.CONNECTED) {
                    BTManager.getInstance(getRxActivity()).writeValue(getString(R.string.current_pressure), HomeFragment.this, isLeft);
                } else if (mBluetoothView.isOn) {
                    // if not connected but connected icon is enabled, fix the BT icon
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // only fix BT UI if we have a mismatched model/view situation (disconnected, not connecting)
                            if (BTManager.getInstance(getRxActivity()).getDeviceConnectionState(isLeft) == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                                mBluetoothView.setOff();
                            }
                        }
                    });
                }
                // update actual pressure every 800 ms
                mActualPressureHandler.postDelayed(this, 800);
            }
        };

        // The first runs are staggered (100, 500 and 900 ms) so the three writes don't queue all
        // at once.
        mBatteryHandler.postDelayed(mBatteryRunnable, 100);
        mPumpStatusHandler.postDelayed(mPumpStatusRunnable, 500);
        mActualPressureHandler.postDelayed(mActualPressureRunnable, 900);
    }

    /*******************************************************************************************************************
     * StatusView class
     *******************************************************************************************************************/

    /**
     * Allows us to concisely represent the current connection, power and battery state for the puck
     */
    static class StatusView {
        @BindView(R.id.tvHomeBtnTitle)
        TextView title;
        @BindView(R.id.ivHomeBtnImage)
        ImageView imageView;
        @BindView(R.id.btnToggleStatus)
        Button btnToggleStatus;

        /**
         * A Boolean set only by the three state methods below. Readers compare it with `==`, which
         * Java unboxes.
         */
        Boolean isOn = false;
        ButtonType type;
        Context context;

        enum ButtonType {
            BLUETOOTH(
                    R.id.btn_view_bluetooth,
                    R.drawable.ic_bluetooth,
                    R.string.disconnected,
                    R.string.connected,
                    R.color.neutral_gray,
                    R.color.battery_low,
                    R.color.battery_full),
            POWER(
                    R.id.btn_view_power,
                    R.drawable.ic_power,
                    R.string.off,
                    R.string.on,
                    R.color.muted_gray,
                    R.color.neutral_gray,
                    R.color.battery_full),
            BATTERY(
                    R.id.btn_view_battery,
                    R.drawable.ic_battery,
                    R.string.ellipsis,
                    R.string.ellipsis,
                    R.color.disabled_red,
                    R.color.battery_low,
                    R.color.battery_full);

            public final int layoutId;
            public final int offTitleId;
            public final int onTitleId;
            public final int imageId;
            public final int disconnectedColorId;
            public final int connectedOffColorId;
            public final int connectedOnColorId;

            /**
             * Argument order differs from field order (imageId comes second). The enum constants
             * above follow this parameter order.
             */
            ButtonType(int layoutId, int imageId, int offTitleId, int onTitleId, int disconnectedColorId, int connectedOffColorId, int connectedOnColorId) {
                this.layoutId = layoutId;
                this.offTitleId = offTitleId;
                this.onTitleId = onTitleId;
                this.imageId = imageId;
                this.disconnectedColorId = disconnectedColorId;
                this.connectedOffColorId = connectedOffColorId;
                this.connectedOnColorId = connectedOnColorId;
            }
        }

        public StatusView(Context context, View view, ButtonType buttonType) {
            this.context = context;
            this.type = buttonType;

            // Binds within the sub-layout for this type. All three status views share the same
            // child ids, so binding against the whole view would find the wrong one.
            ButterKnife.bind(this, view.findViewById(type.layoutId));

            // configure UI
            imageView.setImageResource(type.imageId);
            title.setText(type.offTitleId);

            // configure state by default disconnected;
            setDisconnected();
        }

        /**
         * sets status to disconnected UI
         */
        public void setDisconnected() {
            // A disconnected view can't be toggled. setOff and setOn re-enable it.
            btnToggleStatus.setEnabled(false);
            isOn = false;
            // mutate() gives each view its own drawable state, so tinting one icon does not
            // recolor the other users of the same resource.
            imageView.getDrawable().mutate().setColorFilter(ContextCompat.getColor(context, type.disconnectedColorId), PorterDuff.Mode.SRC_IN);
            title.setText(type.offTitleId);
            title.setTextColor(ContextCompat.getColor(context, R.color.accent));
        }

        /**
         * sets state to 'off'
         */
        public void setOff() {
            isOn = false;
            btnToggleStatus.setEnabled(true);
            imageView.getDrawable().mutate().setColorFilter(ContextCompat.getColor(context, type.connectedOffColorId), PorterDuff.Mode.SRC_IN);
            title.setText(type.offTitleId);
            title.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        }

        /**
         * sets state to 'on'
         */
        public void setOn() {
            isOn = true;
            btnToggleStatus.setEnabled(true);
            imageView.getDrawable().mutate().setColorFilter(ContextCompat.getColor(context, type.connectedOnColorId), PorterDuff.Mode.SRC_IN);
            title.setText(type.onTitleId);
            title.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        }
    }

    /*******************************************************************************************************************
     * Pressure View class
     *******************************************************************************************************************/

    /**
     * Shows a pressure title and value (either the actual pressure or the vacuum setting)
     */
    static class PuckPressureView {
        @BindView(R.id.tvPressureTitle)
        TextView title;
        @BindView(R.id.tvPressureValue)
        TextView state;

        /**
         * if false, this represents the vacuum setting
         */
        boolean isActual = true;

        public PuckPressureView(View view, boolean isActual) {
            this.isActual = isActual;
            if (this.isActual) {
                // bind actual pressure inner view
                ButterKnife.bind(this, view.findViewById(R.id.view_actual_pressure));
                title.setText(R.string.actual_pressure);
            } else {
                // bind vacuum pressure inner view
                ButterKnife.bind(this, view.findViewById(R.id.view_vacuum_setting));
                title.setText(R.string.vacuum_setting);
            }
        }
    }
}
