/*
 * Owns at most one BluetoothGatt client, opened by connect after initialize has found the adapter,
 * and turns GATT callbacks into local broadcasts for the app's receivers. Connecting starts
 * service discovery. Discovery enables notifications on the serial characteristic, so each later
 * notification becomes a data broadcast whose extra is the value decoded with the platform
 * charset. connectionState is changed by connect, close and the callback, and is read by the UI.
 * Clients bind through LocalBinder, and when the last one unbinds the link is closed.
 */
package com.brilera.fireplace.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * Keeps the GATT link to one fireplace and reports it through local broadcasts: connected,
 * disconnected, services discovered, and each chunk of data the fireplace notifies.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * The fireplace's serial service and its one characteristic, written for commands and
     * notified for status chunks.
     */
    public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the remote side to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public enum ConnectionState {
        STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED
    }

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private String deviceAddress;
    /**
     * volatile because GATT callbacks set it on a binder thread while the main thread reads it
     * through getConnectionState.
     */
    private volatile ConnectionState connectionState = ConnectionState.STATE_DISCONNECTED;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected and disconnected states are acted on. The state is set before the
            // broadcast, so a receiver that calls getConnectionState already sees it, and
            // discovery must finish before the serial characteristic can be found.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = ConnectionState.STATE_CONNECTED;
                broadcast("com.example.bluetooth.le.ACTION_GATT_CONNECTED", null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = ConnectionState.STATE_DISCONNECTED;
                broadcast("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic characteristic = getSerialCharacteristic(gatt);
            if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
                Log.w(TAG, "no serial characteristic, status " + status);
                return;
            }
            // Enabling notification locally only routes notifications to onCharacteristicChanged;
            // the descriptor write is what makes the fireplace send them. A missing descriptor
            // skips the write but discovery is still reported.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is broadcast on its own as it arrives; nothing here joins chunks.
            broadcast("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", new String(characteristic.getValue()));
        }
    };

    private void broadcast(String action, String data) {
        Intent intent = new Intent(action);
        // Connection broadcasts pass null and so carry no extra.
        if (data != null) {
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", data);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static BluetoothGattCharacteristic getSerialCharacteristic(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SERIAL_SERVICE);
        return service == null ? null : service.getCharacteristic(SERIAL_CHARACTERISTIC);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing when the last client unbinds keeps the GATT client from outliving its users.
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // Returns false on a device without Bluetooth; connect then keeps failing because the
        // adapter stays null.
        return bluetoothAdapter != null;
    }

    /**
     * Reuses the link to the same address; otherwise opens a new one. The result arrives as the
     * connected broadcast.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "adapter not initialized or no address");
            return false;
        }
        connectionState = ConnectionState.STATE_CONNECTING;
        // For the same address, the existing client reconnects instead of a second one being
        // opened, and the result of gatt.connect is passed back.
        if (bluetoothGatt != null && address.equals(deviceAddress)) {
            return bluetoothGatt.connect();
        }
        // Any old client is closed before one is opened for the new address, so only one GATT
        // client exists at a time.
        close();
        deviceAddress = address;
        // autoConnect is false, so a direct connection attempt is made now rather than waiting for
        // the device to appear.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return true;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            // This only disconnects: the client stays open for a later connect to the same
            // address, and the state changes when the callback reports it.
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt != null) {
            // Nulling the field makes writeCommand and connect treat the link as gone.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        connectionState = ConnectionState.STATE_DISCONNECTED;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Writes one command to the serial characteristic; false when there is no link to write to.
     */
    public boolean writeCommand(String command) {
        BluetoothGattCharacteristic characteristic = bluetoothGatt == null ? null : getSerialCharacteristic(bluetoothGatt);
        if (characteristic == null) {
            return false;
        }
        // The characteristic is looked up on every write, so a write before discovery finds no
        // service and returns false. The bytes use the platform default charset.
        characteristic.setValue(command.getBytes());
        return bluetoothGatt.writeCharacteristic(characteristic);
    }
}
