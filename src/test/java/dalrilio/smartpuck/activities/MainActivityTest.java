package dalrilio.smartpuck.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dalrilio.smartpuck.R;
import dalrilio.smartpuck.TestApp;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnHomeWithTheLogoAndScans() {
        TestApp.reset();

        MainActivity activity = TestApp.start(R.id.navigation_home).get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivLogo).getVisibility());
        assertEquals("", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }
}
