/*
 * Base for tabs that mirror the fireplace. It finds the BLE service through the hosting
 * MainActivity and, between onResume and onPause, refreshes on each local
 * "broadcast_fireplace_change" broadcast. A refresh always runs loadSettings, then
 * updatePowerState, then updateControls, so a later hook can read what an earlier one loaded; all
 * three are empty here. Connect and disconnect events map to hiding and showing the reconnect
 * mask.
 */
package com.brilera.fireplace.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.brilera.fireplace.main.MainActivity;

/**
 * A tab that shows the fireplace: it reads the service from MainActivity and refreshes itself on
 * every fireplace change while it is resumed. Subclasses override the hooks they need.
 */
public abstract class BluetoothFragment extends android.support.v4.app.Fragment {

    private final BroadcastReceiver fireplaceChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBluetoothUpdate();
        }
    };

    public BluetoothLeService getBluetoothService() {
        // This is null while the fragment is detached or hosted by another activity, so callers
        // must handle a missing service.
        return getActivity() instanceof MainActivity ? ((MainActivity) getActivity()).getBleService() : null;
    }

    public boolean isBluetoothConnected() {
        BluetoothLeService service = getBluetoothService();
        return service != null && service.getConnectionState() == BluetoothLeService.ConnectionState.STATE_CONNECTED;
    }

    protected void loadSettings() {
    }

    protected void updatePowerState() {
    }

    protected void updateControls() {
    }

    protected void showReconnectMask() {
    }

    protected void hideReconnectMask() {
    }

    public void handleConnected() {
        hideReconnectMask();
    }

    public void handleDisconnected() {
        showReconnectMask();
    }

    public void handleBluetoothUpdate() {
        // A broadcast or the service-connected call can arrive before onCreateView or after the
        // view is destroyed. The hooks touch views, so they are skipped then.
        if (getView() == null) {
            return;
        }
        loadSettings();
        updatePowerState();
        updateControls();
    }

    public void onBleServiceConnected() {
        handleBluetoothUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fireplaceChangeReceiver, new IntentFilter("broadcast_fireplace_change"));
        // Refreshes once on resume because changes broadcast while paused were never received.
        handleBluetoothUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so the receiver is never left registered after the
        // fragment pauses.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fireplaceChangeReceiver);
    }
}
