/*
 * Screen for finding and pairing the left and right pucks over Bluetooth LE through a shared
 * BTManager, fetched with getInstance on each use. The fragment registers itself as the manager's
 * listener on start and on resume. The manager reports scan results, scan state, connections,
 * failures and state changes through the BTListener callbacks, which update the device list, the
 * scan button and the two PuckStateView panels. Tapping a device asks which side to use, records
 * it in connectingLeft, arms an eight-second timeout and connects; success, failure or the timeout
 * each clear the timeout and the progress dialog.
 */
package dalrilio.smartpuck.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.scan.ScanResult;

import java.util.List;

import dalrilio.smartpuck.R;
import dalrilio.smartpuck.activities.MainActivity;
import dalrilio.smartpuck.adapters.AvailableDevicesAdapter;
import dalrilio.smartpuck.entities.BTManager;
import dalrilio.smartpuck.interfaces.BTListener;

public class PairFragment extends Fragment implements BTListener {

    private final String TAG = getClass().getSimpleName();

    @BindView(R.id.btnScan)
    Button btnScan;

    @BindView(R.id.lvAvailableDevices)
    ListView lvAvailableDevices;

    /**
     * Created over BTManager's data list; onScanResultsUpdated later assigns a new deviceList, and
     * item clicks read the tapped device from deviceList by position.
     */
    AvailableDevicesAdapter mAdapter;

    /**
     * One panel per side, built in onCreateView from the left and right sub-layouts.
     */
    PuckStateView leftView;
    PuckStateView rightView;

    /**
     * Side of the connection attempt in progress, set just before each connect; the timeout and
     * onConnectionFailure compare against it to tell whether a failure belongs to that attempt.
     */
    boolean connectingLeft = false;

    /**
     * Bound to the looper of the thread that constructs the fragment, so the timeout runs there;
     * onDestroy removes the pending timeout.
     */
    Handler timeoutHandler = new Handler();

    /**
     * Assumes the host is a MainActivity, or the cast fails; returns null once the fragment is
     * detached.
     */
    private MainActivity getRxActivity() {
        return (MainActivity) getActivity();
    }

    public PairFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pair, container, false);

        // Fills btnScan and lvAvailableDevices, which setAdapter and setItemClickListener below
        // depend on.
        ButterKnife.bind(this, rootView);

        // The boolean picks the left or right sub-layout; each panel draws its state from saved
        // preferences and BTManager as it is built.
        leftView = new PuckStateView(getRxActivity(), rootView, true);
        rightView = new PuckStateView(getRxActivity(), rootView, false);

        mAdapter = new AvailableDevicesAdapter
                (getRxActivity(), R.layout.item_available_device, BTManager.getInstance(getRxActivity()).data);
        lvAvailableDevices.setAdapter(mAdapter);

        setItemClickListener();

        return rootView;
    }

    // our runnable when a BTManager failed to connect in 8 seconds
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Compares the recorded side with the manager's overall state; for example, with
            // connectingLeft true and a state other than CONNECTED_LEFT, a failure is reported for
            // the left puck, while CONNECTED_LEFT means the connection came in time and nothing
            // happens.
            if (connectingLeft && BTManager.getInstance(getRxActivity()).getConnectionState() != BTManager.ConnectionState.CONNECTED_LEFT) {
                onConnectionFailure(getString(R.string.bluetooth_connection_failed), connectingLeft);  // send this just referencing connectingLeft
            } else if (!connectingLeft && BTManager.getInstance(getRxActivity()).getConnectionState() != BTManager.ConnectionState.CONNECTED_RIGHT) {
                onConnectionFailure(getString(R.string.bluetooth_connection_failed), connectingLeft);
            }
        }
    };

    // set a timeout to listen for
    private void setTimeout() {
        // 8 seconds
        timeoutHandler.postDelayed(timeoutRunnable, 8000);
    }

    @Override
    public void onDestroy() {
        // Stops a pending timeout from firing after the fragment is destroyed.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Registered here as well as in onStart; each resume also restarts scanning, so the list
        // is refreshed when the screen comes back.
        BTManager.getInstance(getRxActivity()).setBTListener(this);
        BTManager.getInstance(getRxActivity()).startScanning();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        BTManager.getInstance(getRxActivity()).setBTListener(this);
    }

    @OnClick(R.id.btnReset)
    public void onResetClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reset);
        builder.setMessage(R.string.reset_message);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The progress dialog is dismissed after a fixed 5000 ms, not by any callback from
                // reset.
                getRxActivity().showProgressDialog(R.string.resetting);
                BTManager.getInstance(getRxActivity()).reset();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed runnable can outlive the fragment; the null check comes
                        // first because getRxActivity returns null once detached, and isDestroyed
                        // guards against a torn-down activity.
                        if (getActivity() != null && !getRxActivity().isDestroyed()) {
                            getRxActivity().dismissProgressDialog();
                        }
                    }
                }, 5000);
            }
        });

        // Back presses and outside taps cannot close it; only Cancel or OK do.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @OnClick(R.id.btnScan)
    public void onScanClick() {
        // One button both starts and stops scanning, depending on the manager's current state; its
        // label changes later, in onScanningStateChanged.
        if (BTManager.getInstance(getRxActivity()).isScanning()) {
            BTManager.getInstance(getRxActivity()).stopScan();
        } else {
            BTManager.getInstance(getRxActivity()).startScanning();
        }
    }

    //region REGION: MODULE AND SELECTION DIALOGS
    public void setItemClickListener() {
        // Each tap opens a side-choice dialog for that device: Left is the negative button, Right
        // the positive one and Cancel the neutral one.
        lvAvailableDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Captured as final, so both side buttons connect the device that was tapped even
                // if the list is replaced while the dialog is open.
                final RxBleDevice device = mAdapter.deviceList.get(position).getBleDevice();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.connect_which_puck);
                builder.setNegativeButton(R.string.left, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        getRxActivity().showProgressDialog(R.string.connecting);
                        // The side is recorded and the timeout armed before connect, so any
                        // failure or timeout reported after the call starts already sees the right
                        // side.
                        connectingLeft = true;
                        // Each attempt posts another timeout; one removeCallbacks call drops every
                        // pending post of timeoutRunnable at once.
                        setTimeout();
                        BTManager.getInstance(getRxActivity()).connect(device, true, true);
                    }
                });
                builder.setPositiveButton(R.string.right, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        getRxActivity().showProgressDialog(R.string.connecting);
                        connectingLeft = false;
                        setTimeout();
                        BTManager.getInstance(getRxActivity()).connect(device, false, true);
                    }
                });
                builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setCancelable(false);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public void onScanResultsUpdated(final List<ScanResult> deviceList) {
        // Results can arrive after detach, when there is no screen to show them on.
        if (getActivity() == null) return;
        // The adapter is changed only on the UI thread; notifyDataSetChanged redraws the list from
        // the new deviceList.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.deviceList = deviceList;
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onConnectionFailure(final String errorMessage, Boolean isLeft) {
        // Cleared before the detach check, so the timeout is cancelled even when there is no
        // screen to report on.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (getActivity() == null) return;

        // drop the pairing of the puck that was being connected
        if (connectingLeft && isLeft) {
            // For example, with connectingLeft true, a failure for the right puck (isLeft false)
            // matches neither branch and leaves both pairings in place.
            BTManager.getInstance(getRxActivity()).unpairDevice(isLeft);
        } else if (!connectingLeft && !isLeft) {
            BTManager.getInstance(getRxActivity()).unpairDevice(isLeft);
        }

        getRxActivity().dismissProgressDialog();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.bluetooth_connection_failed);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setCancelable(false);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public void onScanError(Throwable throwable, final String errorMessage) {
        // Checks both attachment and a live activity before posting; the scan button's label goes
        // back to the idle text along with the error dialog.
        if (getActivity() != null && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnScan.setText(R.string.scan);

                    AlertDialog errDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.error)
                            .setMessage(errorMessage)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create();
                    errDialog.show();
                }
            });
        }
    }

    @Override
    public void onConnectionReceived(RxBleConnection connection, final Boolean isLeft) {
        // Success cancels the timeout even when the fragment is detached; the UI work only runs
        // while attached.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (getActivity() == null) return;

        getRxActivity().dismissProgressDialog();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // true makes a panel show as connected, while false makes it ask BTManager for its
                // own side's state; with isLeft true, the left panel shows its saved name and the
                // right panel checks whether its own puck is connected or connecting.
                leftView.stateUpdated(isLeft);
                rightView.stateUpdated(!isLeft);
            }
        });
    }

    @Override
    public void onScanningStateChanged(final boolean isScanning) {
        if (getActivity() != null && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isScanning) {
                        btnScan.setText(R.string.scanning);
                    } else {
                        btnScan.setText(R.string.scan);
                    }
                }
            });
        }
    }

    @Override
    public void onKnownDeviceFound(RxBleDevice device, Boolean isLeft) {
        // Same split as onConnectionReceived, but the panels are updated directly, without
        // runOnUiThread.
        leftView.stateUpdated(isLeft);
        rightView.stateUpdated(!isLeft);
    }

    @Override
    public void onConnectionStateChange(RxBleConnection.RxBleConnectionState state, final Boolean isLeft) {
        // Logged before the detach check, so every state change is recorded even when there is no
        // screen.
        Crashlytics.log(Log.DEBUG, "BTManager", state.toString());

        if (getActivity() == null) return;

        // Only CONNECTED ends the attempt here; other states just refresh the panels.
        if (state == RxBleConnection.RxBleConnectionState.CONNECTED) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            getRxActivity().dismissProgressDialog();
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passing false to both makes each panel look up its own side's state from
                // BTManager, so the isLeft argument is not used here.
                leftView.stateUpdated(false);
                rightView.stateUpdated(false);
            }
        });
    }
    //endregion

    static class PuckStateView {

        /**
         * Used for the preference lookup, BTManager access and color lookups in stateUpdated.
         */
        MainActivity rxActivity;

        /**
         * Picks the sub-layout, the saved-name key and the BTManager side this panel reflects.
         */
        boolean isLeft = true;

        public PuckStateView(MainActivity rxActivity, View rootView, boolean isLeft) {
            this.isLeft = isLeft;
            this.rxActivity = rxActivity;
            if (this.isLeft) {
                ButterKnife.bind(this, rootView.findViewById(R.id.left_puck_state_view));
            } else {
                ButterKnife.bind(this, rootView.findViewById(R.id.right_puck_state_view));
                // Only the right panel's title is replaced; the left panel keeps the text from the
                // layout.
                title.setText(R.string.right_puck);
            }
            // Runs after binding, because stateUpdated writes to state and button.
            stateUpdated(false);
        }

        @BindView(R.id.tvPuckTitle)
        TextView title;

        @BindView(R.id.tvPuckState)
        TextView state;

        @BindView(R.id.btnDisconnectPuck)
        Button button;

        @OnClick(R.id.btnDisconnectPuck)
        public void disconnectPuck() {
            // Unpairs this side, redraws the panel from BTManager's current state, then restarts
            // scanning so a puck can be found again.
            BTManager.getInstance(rxActivity).unpairDevice(isLeft);
            stateUpdated(false);
            BTManager.getInstance(rxActivity).startScanning();
        }

        public void stateUpdated(boolean isConnected) {

            // null when nothing is stored under that side's key, and then the panel always shows
            // as disconnected.
            String puckName = PreferenceManager.getDefaultSharedPreferences(rxActivity)
                    .getString(isLeft ? BTManager.LEFT_NAME_KEY : BTManager.RIGHT_NAME_KEY, null);

            // A false argument is only a starting point: the manager's state for this side can
            // still make it true, with CONNECTING counted as connected.
            if (!isConnected) {
                RxBleConnection.RxBleConnectionState connectionState =
                        BTManager.getInstance(rxActivity).getDeviceConnectionState(isLeft);
                isConnected = (connectionState == RxBleConnection.RxBleConnectionState.CONNECTED
                        || connectionState == RxBleConnection.RxBleConnectionState.CONNECTING);
            }

            // Needs both a stored name and a live or pending connection; a name with state
            // DISCONNECTED, or CONNECTED with no name, shows the disconnected text in the accent
            // color and hides the button.
            if (puckName != null && isConnected) {
                state.setText(puckName);
                state.setTextColor(ContextCompat.getColor(rxActivity, android.R.color.white));
                button.setVisibility(View.VISIBLE);
            } else {
                state.setText(R.string.disconnected);
                state.setTextColor(ContextCompat.getColor(rxActivity, R.color.accent));
                button.setVisibility(View.GONE);
            }
        }
    }
}
