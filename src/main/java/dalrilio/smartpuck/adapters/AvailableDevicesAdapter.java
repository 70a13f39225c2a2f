/*
 * Serves an adapter view one row per entry of deviceList. Each row is inflated from layoutId, or a
 * recycled row is reused, and its name and address text views are filled from that scan result's
 * BLE device.
 */
package dalrilio.smartpuck.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.polidea.rxandroidble.scan.ScanResult;

import java.util.List;

import dalrilio.smartpuck.R;

/**
 * Lists scanned devices by name and MAC address. deviceList is replaced by its owner, who then
 * calls notifyDataSetChanged.
 */
public class AvailableDevicesAdapter extends BaseAdapter {

    /**
     * Read on every call, so getCount, getItem and getView always see whatever list is assigned
     * here at that moment.
     */
    public List<ScanResult> deviceList;

    private final LayoutInflater inflater;
    private final int layoutId;

    public AvailableDevicesAdapter(Context context, int layoutId, List<ScanResult> deviceList) {
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.deviceList = deviceList;
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public ScanResult getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place in the list rather than
        // the device.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // attachToRoot false applies the parent's layout params without adding the row, since the
        // adapter view adds rows itself; the layout must contain both tvDeviceName and
        // tvDeviceAddress.
        View row = convertView != null ? convertView : inflater.inflate(layoutId, parent, false);
        ScanResult result = getItem(position);
        ((TextView) row.findViewById(R.id.tvDeviceName)).setText(result.getBleDevice().getName());
        ((TextView) row.findViewById(R.id.tvDeviceAddress)).setText(result.getBleDevice().getMacAddress());
        return row;
    }
}
