/*
 * Lists nearby Bluetooth LE devices found by the base scan class and returns the user's pick to
 * the calling activity as a result. Each found device is added to DeviceScanAdapter on the UI
 * thread unless it is already listed. A tap on a device that is in the saved history returns its
 * history index. A tap on a new device opens a dialog for a display name, then returns the device
 * name, the display name and the address. The list is cleared on pause and scanning restarts on
 * resume, so each return to the screen rebuilds it from fresh scan results.
 */
package com.brilera.fireplace.devicescan;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.brilera.fireplace.R;
import com.brilera.fireplace.bluetooth.BaseScanActivity;

public class DeviceScanActivity extends BaseScanActivity {
    /**
     * Created in onCreate. The callbacks below use it without a null check, which relies on
     * onCreate having run before onResume starts the scan.
     */
    private DeviceScanAdapter deviceAdapter;

    @Override
    protected void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onBluetoothEnabled() {
    }

    @Override
    protected void onLeDeviceFound(final BluetoothDevice bluetoothDevice, int flag) {
        // Scan callbacks may arrive off the UI thread, and ArrayAdapter changes belong on it.
        // getPosition matches by equals, which BluetoothDevice bases on the address, so a device
        // reported many times in one scan is listed once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter.getPosition(bluetoothDevice) < 0) {
                    deviceAdapter.add(bluetoothDevice);
                }
            }
        });
    }

    @Override
    protected void onScanStopped() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        deviceAdapter = new DeviceScanAdapter(this);
        ListView listView = (ListView) findViewById(R.id.device_list);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final BluetoothDevice device = deviceAdapter.getItem(position);
                if (device != null) {
                    // A history index (0 or above) is sent straight back. -1, no match, goes
                    // through the naming dialog.
                    int savedIndex = deviceAdapter.findSavedIndex(position);
                    if (savedIndex >= 0) {
                        Intent extras = new Intent();
                        extras.putExtra("EXTRA_TARGET_FIREPLACE", savedIndex);
                        // Scanning is stopped before finishing so it does not keep running after
                        // the result has been handed back.
                        if (scanning)
                            stopScanning();
                        setResult(Activity.RESULT_OK, extras);
                        finish();
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(DeviceScanActivity.this);
                        builder.setTitle(R.string.device_scan_naming);
                        final EditText nameInput = new EditText(DeviceScanActivity.this);
                        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        builder.setView(nameInput);
                        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = nameInput.getText().toString();
                                // An empty name just closes the dialog and sets no result, leaving
                                // the list open for another pick.
                                if (!name.isEmpty()) {
                                    Intent extras = new Intent();
                                    // getName can be null for a device that advertises no name;
                                    // the typed name travels separately as the display name.
                                    extras.putExtra("EXTRA_TARGET_DEVICE_NAME", device.getName());
                                    extras.putExtra("EXTRA_TARGET_DEVICE_DISPLAY_NAME", name);
                                    extras.putExtra("EXTRA_TARGET_DEVICE_ADDRESS", device.getAddress());
                                    if (scanning)
                                        stopScanning();
                                    setResult(Activity.RESULT_OK, extras);
                                    finish();
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Emptying the list here means the adapter holds only devices seen since the latest
        // onResume started a new scan.
        deviceAdapter.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanLeDevice(true);
    }
}
