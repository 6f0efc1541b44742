/*
 * Adapts scanned BluetoothDevice objects to list rows and matches them against the saved history,
 * which is loaded from Prefs when the adapter is created. findSavedIndex gives the activity the
 * history index for a row. getView labels each row with the saved display name when its address is
 * in the history, or otherwise with the device name, falling back to the address.
 */
package com.brilera.fireplace.devicescan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilera.fireplace.R;
import com.brilera.fireplace.model.SavedDevice;
import com.brilera.fireplace.prefs.Prefs;

import java.util.ArrayList;

public class DeviceScanAdapter extends ArrayAdapter<BluetoothDevice> {
    /**
     * Read once in the constructor, so history saved later is not seen by this adapter. Null and
     * empty are both treated as no match.
     */
    private SavedDevice[] savedDevices;

    private ViewHolder savedHolder;

    public DeviceScanAdapter(Context context) {
        super(context, 0, new ArrayList<BluetoothDevice>());
        savedDevices = Prefs.loadHistory(getContext());
    }

    /**
     * Returns the index of the first history entry whose address equals the row's address, or -1
     * when none matches or there is no history. position must be a valid row.
     */
    public int findSavedIndex(int position) {
        int targetSavedIndex = -1;
        BluetoothDevice device = getItem(position);
        if (savedDevices != null && savedDevices.length > 0) {
            for (int i = 0; i < savedDevices.length; i++) {
                SavedDevice savedDevice = savedDevices[i];
                if (device.getAddress().equals(savedDevice.address)) {
                    targetSavedIndex = i;
                    break;
                }
            }
        }
        return targetSavedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BluetoothDevice device = getItem(position);

        String deviceName;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_device_list, parent, false);
            savedHolder = new ViewHolder(convertView);
            convertView.setTag(savedHolder);
        } else {
            savedHolder = (ViewHolder) convertView.getTag();
        }
        deviceName = device.getName();
        if (deviceName == null || deviceName.isEmpty())
            deviceName = device.getAddress();

        // The loop has no break, so when the history holds an address more than once the last
        // matching display name is shown.
        if (savedDevices != null && savedDevices.length > 0) {
            for (SavedDevice savedDevice : savedDevices) {
                if (device.getAddress().equals(savedDevice.address)) {
                    deviceName = savedDevice.displayName;
                }
            }
        }
        savedHolder.nameView.setText(deviceName);

        return convertView;
    }

    static class ViewHolder {
        TextView nameView;

        public ViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.device_name);
        }
    }
}
