/*
 * Runs Bluetooth LE scans for subclasses and keeps the adapter, the location permission and the
 * scan timeout in step with the activity lifecycle. onCreate looks up the adapter and sets
 * bluetoothAvailable. onResume asks the user to enable Bluetooth or grant coarse location before
 * any scan. scanLeDevice(true) starts a scan that stopScanRunnable ends after 10 seconds, and on
 * pre-Lollipop devices a Timer restarts the scan every second until then. Subclasses receive found
 * devices, the timeout, the enable result and errors through the abstract hooks.
 */
package com.brilera.fireplace.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.brilera.fireplace.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base Scan activity.
 *
 */
public abstract class BaseScanActivity extends AppCompatActivity {

    private static final String TAG = BaseScanActivity.class.getSimpleName();

    /**
     * Lets onActivityResult tell the enable-Bluetooth result apart from other results.
     */
    private static final int REQUEST_ENABLE_BT = 321;

    /**
     * Created in onCreate and used for the scan timeout, so scanLeDevice must not run before
     * onCreate.
     */
    protected Handler handler;

    /**
     * True from startScanning until stopScanning; stopScanning and onPause check it so stopLeScan
     * is only called for a scan that is running.
     */
    protected boolean scanning;

    /**
     * Non-null only on pre-Lollipop devices while a scan runs; it owns the once-a-second restart
     * loop.
     */
    private Timer scanTimer;


    // Stop scanning after 10 seconds. (DEFAULT)
    protected void scanLeDevice(final boolean enable) {
        // With enable false this always tears down the timer, the scan and the pending timeout,
        // whatever state they are in.
        Log.i(TAG, "scanLeDevice()");

        if (enable) {
            // Without an adapter nothing starts and no timeout is posted, so onScanStopped is
            // never called.
            if (bluetoothAdapter == null) {
                return;
            }

            // No scan is started in this branch; if the user accepts, onBluetoothEnabled is the
            // subclass's cue to scan again.
            if (!bluetoothAdapter.isEnabled()) {
                Log.i(TAG, "Bluetooth not enabled ");

                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);

            } else if (bluetoothAdapter.isEnabled()) {

                // The timeout is posted before the scan starts, so onScanStopped follows after
                // 10000 ms unless scanLeDevice(false) removes it first.
                handler.postDelayed(stopScanRunnable, 10000);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Log.i(TAG, "Below Android 5.0");
                    // Cancelling any earlier timer keeps a single restart loop running.
                    if (scanTimer != null) {
                        scanTimer.cancel();
                        scanTimer = null;
                    }
                    scanTimer = new Timer();
                    // Delay 0 and period 1000 ms: on the timer thread the scan is stopped and
                    // started again at once, then every second, which gives about ten restarts
                    // before the 10 s timeout.
                    scanTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            stopScanning();
                            startScanning();
                        }
                    }, 0, 1000);
                    startScanning();
                } else {
                    Log.i(TAG, "Above Android 5.0");

                    startScanning();

                }
            }
        } else {
            // The timer is cancelled before stopScanning so it cannot start the scan again
            // afterwards. Removing the callback means a manual stop never triggers onScanStopped.
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer.purge();
                scanTimer = null;
            }

            stopScanning();
            handler.removeCallbacks(stopScanRunnable);
        }
    }

    /**
     * Timeout path: it does the same teardown as scanLeDevice(false) and then tells the subclass.
     * This is the only place this class calls onScanStopped.
     */
    Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer.purge();
                scanTimer = null;
            }

            stopScanning();

            onScanStopped();
        }
    };

    /**
     * Passes each result to the subclass; the int forwarded as i is the callback's rssi argument,
     * and the advertisement bytes are dropped.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
            Log.i(TAG, "onLeScan()");
            onLeDeviceFound(bluetoothDevice, i);
        }
    };

    protected abstract void onLeDeviceFound(BluetoothDevice bluetoothDevice, int i);

    protected abstract void onScanStopped();

    protected abstract void onBluetoothEnabled();

    protected abstract void showError(String message);

    /**
     * Does nothing unless onCreate found an adapter. It does not check scanning, so a second call
     * is passed straight to startLeScan.
     */
    protected void startScanning() {
        if (bluetoothAvailable) {
            Log.i(TAG, "startScanning....");
            scanning = true ;
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    protected void stopScanning() {
        if (bluetoothAvailable && scanning) {
            Log.i(TAG, "stopScanning....");
            scanning = false ;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {

        // If the user refuses to enable Bluetooth, the activity closes.
        if (requestCode == REQUEST_ENABLE_BT
                && resultCode == RESULT_CANCELED) {
            Log.i(TAG, "RESULT_CANCELED");

            finish();

        } else {
            if (requestCode == REQUEST_ENABLE_BT
                    && resultCode == RESULT_OK) {
                Log.i(TAG, "RESULT_OK");

                onBluetoothEnabled();
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Set only in onCreate, and only when getAdapter returned non-null; it guards startScanning
     * and stopScanning.
     */
    protected boolean bluetoothAvailable;

    /**
     * Ties the permission request in onResume to its result in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 776;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the UI thread, so the delayed stopScanRunnable runs on the main looper.
        handler = new Handler();

        bluetoothAvailable = false ;

        // Use this check to determine whether BLE is supported on the device.
        // Then you can selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Does not return: the adapter lookup below still runs, so bluetoothAvailable can
            // still become true.
            showError(getString(R.string.ble_not_supported));
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            showError(getString(R.string.error_bluetooth_not_supported));
        } else {
            bluetoothAvailable = true ;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the foreground stops the scan, the timer and the pending timeout, so
        // onScanStopped is not called.
        if (scanning) scanLeDevice(false);
    }

    // Handles the result of the location permission request.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // An empty grantResults counts as a denial. A denial only shows a message, but
                // onResume checks the permission again on every resume.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                } else {
                    android.support.v7.app.AlertDialog.Builder builder =
                            new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.location_access_fail));
                    builder.setMessage(getString(R.string.location_access_no_bt_scan));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();



        // Runs on every resume in priority order: enable Bluetooth first, and only once it is on,
        // check location permission on API 23 and up.
        if (bluetoothAdapter == null){
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M Permission check
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                final android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.location_access_required));
                builder.setMessage(getString(R.string.location_access_request));
                builder.setPositiveButton(android.R.string.ok, null);
                // The request is made on dismiss, so the system prompt appears after the
                // explanation closes by OK or by back.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                builder.show();
            }
        }
    }

}
