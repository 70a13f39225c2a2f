/*
 * Hosts the app's bottom-navigation screen. Each tab puts a new fragment into the content
 * container, sets the header, and points the BTManager singleton's listener at the pairing or home
 * fragment. Bluetooth scanning starts only after all three permissions are held and the adapter is
 * on; this is checked on each resume and after a permission answer. The permissionsAsked flag
 * links askForPermissions, onResume and onRequestPermissionsResult so that one request is handled
 * once. The static lastSelectedMenuId lets onCreate reopen the last tab, and BTManager is paused
 * in onPause and shut down in onDestroy.
 */
package dalrilio.smartpuck.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import dalrilio.smartpuck.R;
import dalrilio.smartpuck.entities.BTManager;
import dalrilio.smartpuck.fragments.AboutFragment;
import dalrilio.smartpuck.fragments.HomeFragment;
import dalrilio.smartpuck.fragments.PairFragment;
import dalrilio.smartpuck.fragments.PresetsFragment;

public class MainActivity extends RxAppCompatActivity {

    /**
     * Request code passed by askForPermissions and matched in onRequestPermissionsResult; any
     * other code goes to the superclass.
     */
    public static final int PERMISSION_ASK = 1001;

    /**
     * Static, so it outlives this instance and lets onCreate restore the last tab; only fragFromId
     * writes it.
     */
    static int lastSelectedMenuId = R.id.navigation_home;
    @BindView(R.id.ivLogo)
    ImageView ivLogo;
    ProgressDialog progressDialog;
    @BindView(R.id.tvTitle)
    TextView tvTitle;
    private final String TAG = getClass().getSimpleName();
    /**
     * Set by a permission request; the resume that follows its answer leaves that answer to
     * onRequestPermissionsResult.
     */
    private boolean permissionsAsked;
    /**
     * Swaps the tab fragment on each selection and moves the BTManager listener to the new
     * fragment.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            try {
                // The listener is cleared first so the outgoing fragment gets no more Bluetooth
                // messages; if a later step throws, it stays null.
                BTManager.getInstance(MainActivity.this).setBTListener(null);
                Fragment curFragment = (Fragment) getSupportFragmentManager().findFragmentById(R.id.content);

                // cancel the home fragment handlers if the home fragment is the current running fragment and the new fragment
                // is not the home fragment
                if (curFragment instanceof HomeFragment && item.getItemId() != R.id.navigation_home) {
                    ((HomeFragment) curFragment).cancelHandlers();
                }
                // Besides building the fragment, fragFromId sets the header title and
                // lastSelectedMenuId.
                Fragment fragment = fragFromId(item.getItemId());
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content, fragment);
                // Allowed after state is saved, as onCreate rebuilds the tab from lastSelectedMenuId;
                // a destroyed activity still throws, which is logged below.
                fragmentTransaction.commitAllowingStateLoss();

                // register new fragment to receive messages
                if (fragment instanceof PairFragment) {
                    BTManager.getInstance(MainActivity.this).setBTListener((PairFragment) fragment);
                } else if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).setUpHandlers();
                    // The home fragment's handlers are set up before it is registered as listener,
                    // the counterpart of cancelHandlers when leaving it.
                    BTManager.getInstance(MainActivity.this).setBTListener((HomeFragment) fragment);
                }
                return true;
            } catch (IllegalStateException ise) {
                Crashlytics.log(Log.ERROR, "MAIN_ACTIVIY", ise.getMessage());
                // Returning false tells the navigation view not to show the item as selected.
                return false;
            }
        }

    };

    /**
     * Display permission dialog, delegate for API<23
     */
    private void askForPermissions() {
        // The same three permissions that isPermissionGranted checks; all of them must be granted.
        String[] permissions = new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        // Set before the request, so the onResume that follows the dialog returns early.
        permissionsAsked = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Ask for run-time permission on as per API
            requestPermissions(permissions, PERMISSION_ASK);
        } else {
            // Otherwise, delegate to the compat helper
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_ASK);
        }
    }

    private void doQuit() {
        // Asks for confirmation; only Yes finishes the activity, while No just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.msg_quit_detail)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Maps a navigation item to a new fragment, sets the matching header and records the item in
     * lastSelectedMenuId. The home case has no break and falls into default, so it logs and then
     * shares the home branch. Any id not listed is rewritten to navigation_home before being
     * stored. For example, an unknown id yields a HomeFragment and lastSelectedMenuId =
     * navigation_home.
     */
    private Fragment fragFromId(int itemId) {
        Fragment ret;
        switch (itemId) {
            case R.id.navigation_home:
                Crashlytics.log(Log.DEBUG, TAG, "Home pressed");
            default:
                itemId = R.id.navigation_home;
                setTitle(R.string.app_name);
                ret = new HomeFragment();
                break;
            case R.id.navigation_pair:
                setTitle(R.string.title_pair);
                ret = new PairFragment();
                break;
            case R.id.navigation_presets:
                setTitle(R.string.title_presets);
                ret = new PresetsFragment();
                break;
            case R.id.navigation_about:
                setTitle(R.string.title_about);
                ret = new AboutFragment();
                break;
        }
        lastSelectedMenuId = itemId;
        return ret;
    }

    /**
     * Dismisses on the UI thread, and does nothing when no dialog is held.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because another queued dismiss may have
                    // cleared the field before this one runs.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        Crashlytics.log(Log.DEBUG, TAG, "Progress dialog dismissed");
                    }
                }
            });
        }
    }

    /**
     * Returns true only when a Bluetooth adapter exists and is enabled. With alert set, a failure
     * shows a dialog whose OK button also finishes the activity; without it, the caller just gets
     * false.
     */
    protected boolean isBTEnabled(boolean alert) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Boxed Integer so that null can mean no problem was found; a null message is the success
        // test below.
        Integer title = null;
        Integer message = null;

        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            title = R.string.error;
            message = R.string.bt_not_supported;
        } else if (!bluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled :)
            title = R.string.bt_not_enabled;
            message = R.string.bt_not_enabled_message;
        }

        // Fine. everything is ok
        if (message == null) {
            return true;
        }

        if (alert) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }

            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return false;
    }

    /**
     * True only if coarse location, BLUETOOTH and BLUETOOTH_ADMIN are all granted; any one missing
     * makes it false.
     */
    protected boolean isPermissionGranted() {
        // API<23 also does the check
        int statusLocationCoarse = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int statusPermBT = PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
        int statusPermBTAdmin = PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);

        if (statusLocationCoarse != PackageManager.PERMISSION_GRANTED
                || statusPermBT != PackageManager.PERMISSION_GRANTED
                || statusPermBTAdmin != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Binding must come before fragFromId, because its setTitle call uses ivLogo and tvTitle.
        ButterKnife.bind(this);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Opens the tab from lastSelectedMenuId (the home tab on first launch) and highlights the
        // same item below.
        Fragment fragment = fragFromId(lastSelectedMenuId);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, fragment);
        fragmentTransaction.commit();
        navigation.setSelectedItemId(lastSelectedMenuId);

        Window window = getWindow();

        // Translucent status is cleared and system bar backgrounds are enabled so that the
        // setStatusBarColor call takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(MainActivity.this, R.color.tab_bar));
    }

    @Override
    public void onDestroy() {
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy");
        // Bluetooth is shut down together with the activity; onPause only pauses it.
        BTManager.getInstance(this).killBluetooth();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Crashlytics.log(Log.DEBUG, TAG, "onKeyDown keyCode:" + keyCode + " event:" + event.toString());
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back asks to quit only when this is the task's last activity, and the event is
                // consumed so the default handling does not run.
                if (isTaskRoot()) {
                    doQuit();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        Crashlytics.log(Log.INFO, TAG, "onPause");
        BTManager.getInstance(this).pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Reads the current permission state instead of grantResults, so the outcome matches what
        // onResume would see.
        switch (requestCode) {
            // If the permission check or the Bluetooth test fails, nothing more happens here; a
            // later onResume, with permissionsAsked cleared, checks again.
            case PERMISSION_ASK:
                // Every permission must be granted, the location one too, or a scan finds nothing.
                if (isPermissionGranted()) {
                    // user granted permission, it's a good time to check if Bluetooth is turned ON
                    if (isBTEnabled(true)) {
                        // user granted permission and BT is turned on, so time to do do scan some BT devices
                        BTManager.getInstance(this).startScanning();
                    }
                }
                break;

            default:
                // Ignoring all other requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        // The answer to a request was handled in onRequestPermissionsResult; checking again here
        // would ask again at once after a denial, or stack a second Bluetooth dialog.
        if (permissionsAsked) {
            // Cleared so that only the one resume after the answer is skipped.
            permissionsAsked = false;
            return;
        }

        // Android M Permission check
        if (!isPermissionGranted()) {
            // Starts the request; its answer arrives in onRequestPermissionsResult.
            askForPermissions();
        } else {
            // The alert is on, so an adapter that is off ends in a dialog that finishes the
            // activity.
            boolean enabled = isBTEnabled(true);
            Crashlytics.log(Log.DEBUG, TAG, String.format("Bluetooth %s enabled", enabled ? "is" : "NOT"));
            if (enabled) {
                BTManager.getInstance(this).startScanning();
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Overrides the Activity title without calling super, so only the header views change. The
        // app name shows the logo with empty text; any other id hides the logo and shows the text.
        if (titleId == R.string.app_name) {
            ivLogo.setVisibility(View.VISIBLE);
            tvTitle.setText("");
        } else {
            ivLogo.setVisibility(View.GONE);
            tvTitle.setText(titleId);
        }
    }

    /**
     * If a dialog is already showing, only its title changes; otherwise a new one is created on
     * the UI thread with an empty message.
     */
    public void showProgressDialog(final int resId) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle(getString(resId));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When showProgressDialog is called off the UI thread, progressDialog stays
                    // null until this runnable has run.
                    progressDialog = ProgressDialog.show(MainActivity.this, getString(resId), "");
                    Crashlytics.log(Log.DEBUG, TAG, "Progress dialog shown");
                }
            });
        }
    }
}
