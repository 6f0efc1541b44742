package com.brilera.fireplace.main;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilera.fireplace.R;
import com.brilera.fireplace.about.AboutUsFragment;
import com.brilera.fireplace.bluetooth.BaseScanActivity;
import com.brilera.fireplace.bluetooth.BluetoothCommand;
import com.brilera.fireplace.bluetooth.BluetoothFragment;
import com.brilera.fireplace.bluetooth.BluetoothLeService;
import com.brilera.fireplace.bluetooth.FrameCommands;
import com.brilera.fireplace.callbacks.StatusCallback;
import com.brilera.fireplace.devicescan.DeviceScanActivity;
import com.brilera.fireplace.fragment.ControlFragment;
import com.brilera.fireplace.fragment.ControlFragment2;
import com.brilera.fireplace.model.FireplaceStatus;
import com.brilera.fireplace.model.SavedDevice;
import com.brilera.fireplace.network.VersionCheckTask;
import com.brilera.fireplace.prefs.Prefs;
import com.brilera.fireplace.settings.SettingsFragment;
import com.brilera.fireplace.timer.TimerFragment;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class MainActivity extends BaseScanActivity
{
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Holds the saved devices shown in the drawer and the selected position; connectToDevice and
     * onServiceConnected read the target address from this selection, and disconnectDevice clears
     * it with -1.
     */
    private FireplaceAdapter fireplaceAdapter;
    private ImageView controlTabIcon, timerTabIcon, settingsTabIcon, aboutUsTabIcon, addFireplaceButton, backButton;
    private TextView controlTabText, timerTabText, settingsTabText, aboutUsTabText, fireplaceListTitle;
    private TextView speechBubble, ensureConnectionText;
    /**
     * True while the pairing layout replaces the fireplace list. It is boxed, so onCreate sets it
     * to false before any scan callback such as onScanStopped can unbox it.
     */
    private Boolean pairingScreen;
    /**
     * Stays null until onCreateOptionsMenu runs; updateConnectionState checks for null and then
     * shows exactly one of menu items 0 and 1.
     */
    private Menu optionsMenu;
    /**
     * Null whenever no polling runs; startPeriodicStatusCheck cancels any old timer before it
     * replaces this one.
     */
    private Timer refreshTimer;
    private TextView titleText;
    private ProgressBar connectProgress;
    private LinearLayout disconnectLayout;
    private ViewGroup drawerLinearLayout;
    private ListView fireplaceListView;
    /**
     * UpdateControl is not a tab of its own: switchTab uses it to rebuild the control fragment
     * even when Control is already current, and then records Control as the current tab.
     */
    enum Tab
    {
        Control, Timer, Settings, AboutUs, UpdateControl;
    }

    /**
     * Null until the first switchTab call; switchTab compares against it to skip a request for the
     * tab already shown.
     */
    private Tab currentTab;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy. Code that
     * sends commands checks it for null and for STATE_CONNECTED before using it.
     */
    private BluetoothLeService bleService;

    /**
     * Collects partial chunks across ACTION_DATA_AVAILABLE broadcasts until a carriage return
     * completes a reply; it is reset to empty after each completed reply is handled.
     */
    private String receivedData = "";
    private ProgressDialog progressDialog;

    /**
     * Set when the power_off menu item sends its command and cleared by any reply that
     * handleDeviceResponse parses; if it is still set 5 seconds later the device is disconnected.
     */
    private boolean powerOffPending = false;

    private android.support.v7.app.AlertDialog wifiDialog;
    private Toolbar toolbar;
    /**
     * Milliseconds to wait before reconnecting, used both after a disconnect recorded in onPause
     * and before the reconnect offered by the error dialog.
     */
    private final int reconnectDelay = 5000;
    /**
     * Created in onCreate on the main thread, so posted runnables run there; onPause removes only
     * reconnectRunnable from it.
     */
    private Handler reconnectHandler;
    private PulsatorLayout pulsator;
    private ImageView fireplaceIcon;
    private TextView additionalMessage;
    private TextView pairMessage;
    /**
     * Looked up again whenever the pairing layout is inflated or retried, because a swapped-in
     * layout holds a new button instance.
     */
    private Button retryButton;
    private DrawerLayout drawerLayout;

    /**
     * Attaches tap and long-press handling to the list view held in fireplaceListView. A
     * re-inflated list starts without listeners, so this runs again after each swap back from the
     * pairing layout; the null check covers the time the list is swapped out.
     */
    private void setFireplaceListListeners()
    {
        if(fireplaceListView != null)
        {
            fireplaceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Log.i(LOG_TAG, "On Fireplace Item click position: " + position);
                    // Selecting first matters: connectToDevice only binds when a device is
                    // selected, and onServiceConnected later reads the address from this same
                    // selection.
                    fireplaceAdapter.selectPosition(position);
                    connectToDevice();
                }
            });

            fireplaceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
                {
                    android.support.v7.app.AlertDialog.Builder renameDialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                    // The order of this array fixes the values of which below: index 0 is rename
                    // and index 1 is delete.
                    CharSequence[] items = {getString(R.string.main_fireplace_rename), getString(R.string.main_fireplace_delete)};
                    renameDialogBuilder.setItems(items, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, final int which)
                        {
                            switch (which)
                            {
                                case 0:
                                    android.support.v7.app.AlertDialog.Builder renameDialogBuilder =
                                            new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                                    renameDialogBuilder.setTitle(R.string.main_fireplace_rename);
                                   final EditText text = new EditText(MainActivity.this);
                                    renameDialogBuilder.setView(text);
                                    renameDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // The adapter is renamed first and its whole device
                                            // array is then written back with Prefs.saveHistory,
                                            // so the stored history follows the adapter's order
                                            // and the name survives a restart.
                                            String s = text.getText().toString().trim();
                                            Log.i(LOG_TAG, "New name is ok");
                                            fireplaceAdapter.renameDevice(position, s);
                                            fireplaceAdapter.notifyDataSetChanged();
                                            titleText.setText(s);
                                            SavedDevice[] fireplaces = fireplaceAdapter.getDevices();
                                            Prefs.saveHistory(fireplaces, MainActivity.this);
                                            dialog.dismiss();
                                        }
                                    });
                                    renameDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    });
                                    // The dialog is created before the watcher is added because
                                    // afterTextChanged needs this reference to reach its positive
                                    // button.
                                    final android.support.v7.app.AlertDialog renameDialog =
                                            renameDialogBuilder.create();
                                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                                    // The text is filled in before the watcher is attached, so the
                                    // watcher does not fire before show(); AlertDialog only
                                    // creates its buttons when shown, so getButton would return
                                    // null earlier.
                                    text.setText(((SavedDevice) fireplaceAdapter.getItem(position)).displayName);
                                    // Puts the cursor after the prefilled name so typing appends
                                    // to it.
                                    text.setSelection(text.getText().length());
                                    // the confirm button is only enabled for a non-blank name
                                    text.addTextChangedListener(new TextWatcher()
                                    {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                                      int after)
                                        {
                                            return;
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count)
                                        {
                                            return;
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s)
                                        {
                                            // Whitespace-only names count as blank, matching the
                                            // trim applied when the new name is saved.
                                            if (text.getText().toString().trim().equals(""))
                                            {
                                                renameDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                                        .setEnabled(false);
                                            }
                                            else
                                            {
                                                renameDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                                        .setEnabled(true);
                                            }
                                        }
                                    });
                                    renameDialog.show();
                                    break;

                                case 1:
                                    // Before removing the entry the link is closed and the service
                                    // unbound; unbindService throws IllegalArgumentException when
                                    // this connection is not bound, and that case is ignored so
                                    // removal still goes ahead.
                                    if (bleService != null && bleService.getConnectionState().equals(BluetoothLeService.ConnectionState.STATE_CONNECTED))
                                    {
                                        bleService.disconnect();
                                    }
                                    try
                                    {
                                        unbindService(serviceConnection);
                                    }
                                    catch (IllegalArgumentException e)
                                    {
                                    }
                                    // The entry is removed from the adapter, the shortened list is
                                    // saved, the stored power flag is cleared so the menu shows
                                    // the power-off state, and the title falls back to the app
                                    // name.
                                    fireplaceAdapter.removeDevice(position);
                                    fireplaceAdapter.notifyDataSetChanged();
                                    Prefs.saveHistory(fireplaceAdapter.getDevices(), MainActivity.this);
                                    Prefs.setPowerOn(false, MainActivity.this);
                                    updateConnectionState();
                                    titleText.setText(getString(R.string.app_name));

                                    break;

                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
                    // A null listener is enough here: the button only closes the choice dialog.
                    renameDialogBuilder.setNegativeButton(R.string.cancel, null);
                    renameDialogBuilder.show();
                    return true;
                }
            });
        }
    }

    /**
     * Shows the pairing view and starts a scan. If the pairing layout is already in place (the
     * retry path) its views are looked up and wired again; if the fireplace list is in place it is
     * replaced by a freshly inflated pairing layout at the same position. The scan starts only
     * when bluetoothAvailable is true, and the add button gives way to the back button.
     */
    private void showPairingScreen()
    {
        pairingScreen = true;
        fireplaceListTitle.setText(getString(R.string.searching));

        disconnectLayout.setVisibility(View.GONE);

        RelativeLayout linearLayout = (RelativeLayout) MainActivity.this.findViewById(R.id.drawer_paring_linear_layout);
        Log.i(LOG_TAG, "bleEnabled: " + bluetoothAvailable);
        if (linearLayout != null)
        {
            // Views are fetched again because a retry may run against a layout inflated after the
            // earlier lookups.
            pulsator = (PulsatorLayout) findViewById(R.id.pulsator);
            pulsator.start();
            pairMessage = (TextView) findViewById(R.id.pair_message);
            ensureConnectionText = (TextView) findViewById(R.id.ensure_connection_not_taken);
            additionalMessage = (TextView) findViewById(R.id.additional_message);
            fireplaceIcon = (ImageView) findViewById(R.id.fireplace_icon);
            retryButton = (Button) findViewById(R.id.retry_Btn);
            retryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Retry calls this method again; the pairing layout is present then, so the
                    // first branch restarts the pulsator and the scan.
                    MainActivity.this.showPairingScreen();
                    retryButton.setVisibility(View.GONE);
                    pairMessage.setVisibility(View.VISIBLE);
                }
            });
            if(bluetoothAvailable)
            {
                scanLeDevice(true);
            }
            addFireplaceButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hint's space in the layout; onScanStopped makes
            // it visible again.
            ensureConnectionText.setVisibility(View.INVISIBLE);
        }

        // replace the fireplace list with the pairing layout
        View list = MainActivity.this.findViewById(R.id.fireplace_list);
        if(list != null)
        {
            ViewGroup parent = (ViewGroup)
                    list.getParent();
            // The child index is read before removal so the pairing layout is inserted in the same
            // slot in the drawer.
            int i = parent.indexOfChild(list);
            parent.removeView(list);
            parent.addView(MainActivity.this.getLayoutInflater().inflate(R.layout.pairing, parent, false), i);
            pulsator = (PulsatorLayout) findViewById(R.id.pulsator);
            pulsator.start();
            pairMessage = (TextView) findViewById(R.id.pair_message);
            additionalMessage = (TextView) findViewById(R.id.additional_message);
            ensureConnectionText = (TextView) findViewById(R.id.ensure_connection_not_taken);
            fireplaceIcon = (ImageView) findViewById(R.id.fireplace_icon);
            retryButton = (Button) findViewById(R.id.retry_Btn);
            retryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MainActivity.this.showPairingScreen();
                    retryButton.setVisibility(View.GONE);
                    pairMessage.setVisibility(View.VISIBLE);
                }
            });
            if(bluetoothAvailable)
            {
                scanLeDevice(true);
            }
            addFireplaceButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            ensureConnectionText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reverses showPairingScreen: the pairing layout is replaced with a fresh fireplace list, any
     * running scan is stopped, and the adapter and list listeners are attached again.
     * pairingScreen is cleared at once on the calling thread while the view swap is posted to the
     * UI thread, since scan callbacks may call this from another thread.
     */
    private void switchToFireplaceListScreen()
    {
        Log.i(LOG_TAG, "switchToFpListScreen()");
        pairingScreen = false;
        MainActivity.this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                fireplaceListTitle.setText(getString(R.string.myFireplaces));
                Log.i(LOG_TAG, "after setText");

                View view = MainActivity.this.findViewById(R.id.drawer_paring_linear_layout);
                Log.i(LOG_TAG, "after get linear layout");
                if (view != null)
                {
                    Log.i(LOG_TAG, "switch from pairing to fireplace list");
                    ViewGroup parent = (ViewGroup)
                            view.getParent();
                    int i = parent.indexOfChild(view);
                    parent.removeView(view);
                    parent.addView(MainActivity.this.getLayoutInflater().inflate(R.layout.fireplace_list, parent, false), i);
                    // scanning comes from BaseScanActivity; stopping here keeps the scan from
                    // running after its view is gone.
                    if (scanning)
                    {
                        scanLeDevice(false);
                    }
                    addFireplaceButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);
                    // The list view is a new inflation, so the adapter must be set on it and
                    // notified before it shows the saved devices.
                    fireplaceListView = (ListView) findViewById(R.id.fireplace_list);
                    if (fireplaceListView != null)
                    {
                        fireplaceListView.setAdapter(fireplaceAdapter);
                        fireplaceAdapter.notifyDataSetChanged();
                        setFireplaceListListeners();
                    }
                }
            }
        });
    }


    /**
     * Only binds the service; the actual connect happens in onServiceConnected. With no selected
     * device nothing is bound, so a cleared selection (-1) turns later calls from onResume,
     * reconnectRunnable or onBluetoothEnabled into no-ops. BIND_AUTO_CREATE creates the service if
     * it is not running.
     */
    private void connectToDevice()
    {
        Log.i(LOG_TAG, "connectToDevice");

        FireplaceAdapter adapter = fireplaceAdapter;
        SavedDevice targetDevice = adapter.getSelectedDevice();

        if (targetDevice != null)
        {
            Log.i(LOG_TAG, "Binding to Service");
            bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Bridges binding and connecting: on connect it shows the disconnect control, takes the
     * service from its LocalBinder, initializes it, connects to the selected device's address and
     * tells the visible control fragment that a service is now available.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            disconnectLayout.setVisibility(View.VISIBLE);
            Log.i(LOG_TAG, "onServiceConnected()");
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bleService.initialize())
            {
                Log.e(LOG_TAG, "Unable to initialize Bluetooth");
                showError(getString(R.string.main_ble_error));
            }
            Log.d(LOG_TAG, "connecting");

            bleService.connect(fireplaceAdapter.getSelectedDevice().address);
            updateConnectionState();

            // The control fragments are added under this tag in switchTab, and the lookup covers
            // both control layouts.
            android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("control_fragment");
            if (fragment != null)
            {
                if (fragment instanceof ControlFragment)
                {
                    ((ControlFragment) fragment).onBleServiceConnected();
                }
                else if (fragment instanceof ControlFragment2)
                {
                    ((ControlFragment2) fragment).onBleServiceConnected();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Android calls onServiceDisconnected when the service's process goes away, not on
            // unbindService, so an ordinary unbind leaves bleService set.
            disconnectLayout.setVisibility(View.GONE);
            Log.d(LOG_TAG, "onServiceDisconnected");
            bleService = null;
        }
    };

    /**
     * Reacts to the service's local broadcasts. It is registered in onResume and unregistered in
     * onPause, so replies are only handled while the activity is in the foreground.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.d(LOG_TAG, "receive broadcast: " + action);
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action))
            {
                Log.d(LOG_TAG, "connected");

                hideReconnectProgressBar();

                updateConnectionState();

                // ConnectedCount works as a progress counter: at 0 the first connection shows the
                // pairing success hint and moves it to 1; the drawer's onDrawerClosed then shows
                // the power tutorial when it is 1 and sets it to 2.
                if(Prefs.getConnectedCount(MainActivity.this) < 1)
                {
                    showPairingSuccess();
                    Prefs.setConnectedCount((Prefs.getConnectedCount(MainActivity.this) + 1), MainActivity.this);
                }
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
            {
                // A dropped link goes through the same path as a manual disconnect, which also
                // clears the selection so nothing reconnects on its own.
                disconnectDevice();
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                Log.d(LOG_TAG, "discovered");

                // One status request is sent at once; the timer started next sends the following
                // ones every 15 seconds.
                requestFireplaceStatus();
                startPeriodicStatusCheck();
            }
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
            {
                String s = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

                if(s != null)
                {
                    // Anything after a newline in a chunk is dropped before appending. For
                    // example, chunk "{\"power\":1," is stored and waits; the next chunk
                    // "\"celsius\":1}\r\n" is cut to "\"celsius\":1}\r", appended, and the joined
                    // text is cut at the carriage return, giving "{\"power\":1,\"celsius\":1}" for
                    // handleDeviceResponse.
                    if (s.contains("\n"))
                    {
                        s = s.substring(0, s.indexOf("\n"));
                    }
                    Log.d(LOG_TAG, "received: " + s);
                    // chunks are collected until a carriage return ends the message
                    receivedData += s;
                    if (receivedData.contains("\r"))
                    {
                        receivedData = receivedData.substring(0, receivedData.indexOf("\r"));
                        Log.d(LOG_TAG, "TimerFragment full: " + receivedData);
                        handleDeviceResponse(receivedData);
                        receivedData = "";
                    }
                }
                else
                {
                    Log.d(LOG_TAG, "received null data, ignore it");
                }
            }
        }
    };

    /**
     * Lists the four actions that gattUpdateReceiver tells apart; onResume builds a new filter
     * each time it registers the receiver.
     */
    private static IntentFilter createGattIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Sends the info request only on a live link; the reply arrives later as ACTION_DATA_AVAILABLE
     * broadcasts and ends in handleDeviceResponse.
     */
    private void requestFireplaceStatus()
    {
        if (bleService != null && bleService.getConnectionState().equals(BluetoothLeService.ConnectionState.STATE_CONNECTED))
        {
            BluetoothCommand.requestInfo(bleService, this);
        }
    }

    /**
     * Polls status with a first run 15 seconds after start and then every 15 seconds. The old
     * timer is cancelled first so repeated service discovery does not stack timers. TimerTask runs
     * on the Timer's own thread, and a request is only sent while a control fragment is in the
     * content area and reports no pending command or change.
     */
    private void startPeriodicStatusCheck()
    {
        stopPeriodicStatusCheck();
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
                if (fragment != null)
                {
                    if (fragment instanceof ControlFragment)
                    {
                        if (!((ControlFragment) fragment).isCommandPending())
                        {
                            requestFireplaceStatus();
                        }
                    }
                    else if (fragment instanceof ControlFragment2)
                    {
                        if (!((ControlFragment2) fragment).hasPendingChange())
                        {
                            requestFireplaceStatus();
                        }
                    }
                }
            }
        }, TimeUnit.SECONDS.toMillis(15), TimeUnit.SECONDS.toMillis(15));
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
     * startPeriodicStatusCheck builds a new one.
     */
    private void stopPeriodicStatusCheck()
    {
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Returns true when Prefs reports a network connection. Otherwise it shows a dialog that
     * cannot be cancelled, whose buttons open the Wi-Fi settings or finish the activity, and
     * returns false so onCreate skips the version check.
     */
    private boolean checkWifiEnabled()
    {
        if (!Prefs.isNetworkConnected(MainActivity.this))
        {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getString(R.string.request_wifi_turn_on_dialog_title));
            builder.setMessage(getString(R.string.request_wifi_turn_on_dialog_conetnt));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.request_wifi_positive_button), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    MainActivity.this.startActivity(new Intent(
                            android.provider.Settings.ACTION_WIFI_SETTINGS));
                }
            });
            builder.setNegativeButton(getString(R.string.request_wifi_negative_button), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    arg0.dismiss();
                    MainActivity.this.finish();
                }
            });
            wifiDialog = builder.show();
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * While a reconnect is awaited, a BluetoothFragment in the content area is told the link is
     * down and Prefs.buttonsLocked is set; that flag makes switchTab ignore taps and makes
     * updateConnectionState show menu item 0. No other fragment type sets the lock.
     */
    private void showReconnectProgressBar()
    {
        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment != null)
        {
            if (fragment instanceof BluetoothFragment)
            {
                ((BluetoothFragment) fragment).handleDisconnected();
                ((BluetoothFragment) fragment).handleBluetoothUpdate();
                Prefs.buttonsLocked = true;
            }
        }
        updateConnectionState();
    }

    /**
     * Undoes showReconnectProgressBar when ACTION_GATT_CONNECTED arrives, unlocking tabs and the
     * power menu if a BluetoothFragment is shown.
     */
    private void hideReconnectProgressBar()
    {
        Log.i(LOG_TAG, "hideReconnectProgressBar");
        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment != null)
        {
            if (fragment instanceof BluetoothFragment)
            {
                ((BluetoothFragment) fragment).handleConnected();
                ((BluetoothFragment) fragment).handleBluetoothUpdate();
                Prefs.buttonsLocked = false;
            }
        }
        updateConnectionState();
    }

    /**
     * Builds a SavedDevice from a scan result, using the advertised name as the display name too,
     * and appends it to the stored history. updateFireplaceList saves the list and selects the
     * last entry on the UI thread; the connect is posted after it with runOnUiThread, so it runs
     * once that selection exists.
     */
    private void saveNewFireplace(BluetoothDevice bluetoothDevice)
    {
        Log.i(LOG_TAG, "saveNewFirePlace()");

        final SavedDevice device = new SavedDevice();
        device.name = bluetoothDevice.getName();
        device.address = bluetoothDevice.getAddress();
        device.displayName = bluetoothDevice.getName();

        SavedDevice[] history = Prefs.loadHistory(this);
        ArrayList<SavedDevice> devices = history != null ? new ArrayList<>(Arrays.asList(history))
                : new ArrayList<SavedDevice>();
        devices.add(device);
        updateFireplaceList(devices);
        MainActivity.this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                fireplaceAdapter.notifyDataSetChanged();
                Log.i(LOG_TAG, "Before connect");
                connectToDevice();
            }
        });
    }

    /**
     * Stores four values for the reported layout and swaps the control fragment when the visible
     * one belongs to the other layout. The Value1..Value4 slots hold different fields per label:
     * flame level, temperature, wood level and flame style for "FIRST_VERSION"; side light level,
     * temperature, brightness level and flame colour for "42INCHBT".
     */
    private void applyDeviceSettings(FireplaceStatus status)
    {
        // The content fragment is read before the switch because it decides whether the control
        // layout must be swapped; handleDeviceResponse has already stored the label with
        // Prefs.setVersion, so the UpdateControl rebuild picks the class for the reported label.
        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        switch (status.label)
        {
            case "FIRST_VERSION":
                Prefs.setValue1(status.flameLevel, MainActivity.this);
                Prefs.setValue2(status.temperature, MainActivity.this);
                Prefs.setValue3(status.woodLevel, MainActivity.this);
                Prefs.setValue4(status.flameStyle, MainActivity.this);

                if (fragment instanceof ControlFragment2)
                {
                    switchTab(Tab.UpdateControl);
                }
                break;
            case "42INCHBT":
                Prefs.setValue1(status.sideLightLevel, MainActivity.this);
                Prefs.setValue2(status.temperature, MainActivity.this);
                Prefs.setValue3(status.brightnessLevel, MainActivity.this);
                Prefs.setValue4(status.flameColor, MainActivity.this);

                // The temperature's index is looked up in the table matching the celsius flag, so
                // the same raw value can give different indices in the two tables.
                if (status.celsius == 1)
                {
                    Prefs.setValue2Index(Prefs.indexOfValue(FrameCommands.tempStepsCelsius, status.temperature), MainActivity.this);
                }
                else
                {
                    Prefs.setValue2Index(Prefs.indexOfValue(FrameCommands.tempStepsFahrenheit, status.temperature), MainActivity.this);
                }

                if (fragment instanceof ControlFragment)
                {
                    switchTab(Tab.UpdateControl);
                }
                break;
            // An unknown label stores no values and swaps nothing.
            default:
                Log.e(LOG_TAG, "Cannot find version");
                break;
        }
    }

    /**
     * Shows the chosen tab. It does nothing while Prefs.buttonsLocked is set or when the tab is
     * already current; otherwise it resets the old tab's icon and text colour, highlights the new
     * one and replaces the content fragment. Control and UpdateControl pick ControlFragment2 when
     * the stored version is "42INCHBT" and ControlFragment otherwise, both under the
     * "control_fragment" tag.
     */
    private void switchTab(Tab tab)
    {
        if (Prefs.buttonsLocked)
        {
            return;
        }
        if (currentTab != null && currentTab == tab)
        {
            return;
        }

        if (currentTab != null)
        {
            // currentTab is never UpdateControl, since that case rewrites itself to Control below,
            // so the four cases here cover every value it can hold.
            switch (currentTab)
            {
                case Control:
                    controlTabIcon.setImageResource(R.drawable.icon_control);
                    controlTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.textcolor_white));
                    break;

                case Timer:
                    timerTabIcon.setImageResource(R.drawable.icon_timer);
                    timerTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.textcolor_white));
                    break;

                case Settings:
                    settingsTabIcon.setImageResource(R.drawable.icon_settings);
                    settingsTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.textcolor_white));
                    break;

                case AboutUs:
                    aboutUsTabIcon.setImageResource(R.drawable.icon_aboutus);
                    aboutUsTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.textcolor_white));
                    break;
            }
        }

        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        switch (tab)
        {
            case Control:
                controlTabIcon.setImageResource(R.drawable.icon_control_focus);
                controlTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.textcolor_primary));

                if (Prefs.getVersion(this).equals("42INCHBT"))
                {
                    fragmentManager.beginTransaction().replace(R.id.content, new ControlFragment2(), "control_fragment").commit();
                }
                else
                {
                    fragmentManager.beginTransaction().replace(R.id.content, new ControlFragment(), "control_fragment").commit();
                }
                break;

            case Timer:
                timerTabIcon.setImageResource(R.drawable.icon_timer_focus);
                timerTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.textcolor_primary));

                fragmentManager.beginTransaction().replace(R.id.content, new TimerFragment()).commit();
                break;

            case Settings:
                settingsTabIcon.setImageResource(R.drawable.icon_settings_focus);
                settingsTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.textcolor_primary));

                fragmentManager.beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
                break;

            case AboutUs:
                aboutUsTabIcon.setImageResource(R.drawable.icon_aboutus_focus);
                aboutUsTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.textcolor_primary));

                fragmentManager.beginTransaction().replace(R.id.content, new AboutUsFragment()).commit();
                break;

            case UpdateControl:
                controlTabIcon.setImageResource(R.drawable.icon_control_focus);
                controlTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.textcolor_primary));
                if (Prefs.getVersion(this).equals("42INCHBT"))
                {
                    fragmentManager.beginTransaction().replace(R.id.content, new ControlFragment2(), "control_fragment").commit();
                }
                else
                {
                    fragmentManager.beginTransaction().replace(R.id.content, new ControlFragment(), "control_fragment").commit();
                }

                // Recording Control means a later tap on the Control tab is skipped, while a later
                // UpdateControl never equals currentTab and so always rebuilds.
                tab = Tab.Control;
                break;
        }

        currentTab = tab;


    }

    /**
     * Appends five showcase steps to the caller's sequence: four for the buttons inside the given
     * control root view and a closing step over the content area with no shape. The caller starts
     * the sequence.
     */
    private void showControlTutorial(MaterialShowcaseSequence sequence, View v)
    {
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(v.findViewById(R.id.wood_increase))
                .setTitleText(getString(R.string.log_Level_title))
                .setContentText(getString(R.string.log_Level_msg))
                .setMaskColour(android.support.v4.content.ContextCompat.getColor(this, R.color.tutorial_background)).setDismissOnTouch(true).setDismissOnTargetTouch(true).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(v.findViewById(R.id.temp_increase))
                .setTitleText(getString(R.string.temp_control_title))
                .setContentText(getString(R.string.temp_control_msg))
                .setMaskColour(android.support.v4.content.ContextCompat.getColor(this, R.color.tutorial_background)).setDismissOnTouch(true).setDismissOnTargetTouch(true).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(v.findViewById(R.id.fire_increase))
                .setTitleText(getString(R.string.flame_control_title))
                .setContentText(getString(R.string.flame_control_msg))
                .setMaskColour(android.support.v4.content.ContextCompat.getColor(this, R.color.tutorial_background)).setDismissOnTouch(true).setDismissOnTargetTouch(true).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(v.findViewById(R.id.theme_increase))
                .setTitleText(getString(R.string.flame_pattern_title))
                .setContentText(getString(R.string.flame_pattern_msg))
                .setMaskColour(android.support.v4.content.ContextCompat.getColor(this, R.color.tutorial_background)).setDismissOnTouch(true).setDismissOnTargetTouch(true).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(MainActivity.this.findViewById(R.id.content))
                .setListener(new IShowcaseListener()
                {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView tapTargetView)
                    {
                        // The dismiss text view only exists once the closing showcase is on
                        // screen, hence the lookup and null check inside onShowcaseDisplayed.
                        if (MainActivity.this.findViewById(R.id.tv_dismiss) != null)
                        {
                            MainActivity.this.findViewById(R.id.tv_dismiss).setBackgroundColor(android.support.v4.content.ContextCompat.getColor
                                    (MainActivity.this, R.color.ios_blue));
                        }
                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView tapTargetView)
                    {
                    }
                })
                .setContentText(this.getString(R.string.tutorial_end_msg))
                .setMaskColour(android.support.v4.content.ContextCompat.getColor(this, R.color.tutorial_background))
                .setDismissText(this.getString(R.string.tutorial_end_dismiss))
                .withoutShape().build());
    }

    /**
     * Runs on the UI thread because scan callbacks may call it. It looks up the list view again,
     * since the pairing swap may have replaced it, saves the given list, reloads the adapter from
     * Prefs and selects the last entry, which is the device just appended.
     */
    private void updateFireplaceList(final ArrayList<SavedDevice> devices)
    {
        MainActivity.this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                fireplaceListView = (ListView) findViewById(R.id.fireplace_list);
                fireplaceListView.setAdapter(fireplaceAdapter);

                Prefs.saveHistory(devices.toArray(new SavedDevice[devices.size()]), MainActivity.this);
                fireplaceAdapter.setDevices(Prefs.loadHistory(MainActivity.this));
                fireplaceAdapter.selectPosition(devices.size() - 1);
                Log.i(LOG_TAG, "target fireplace: " + fireplaceAdapter.getSelectedDevice());
                refreshFireplaceList(devices);
            }
        });
    }

    /**
     * The same five-step walkthrough as showControlTutorial, aimed at the four button ids of the
     * "42INCHBT" control layout.
     */
    private void showLightTutorial(MaterialShowcaseSequence sequence, View v)
    {
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(v.findViewById(R.id.btn_increase))
                .setTitleText(getString(R.string.side_light_title))
                .setContentText(getString(R.string.side_light_msg))
                .setMaskColour(android.support.v4.content.ContextCompat.getColor(this, R.color.tutorial_background)).setDismissOnTouch(true).setDismissOnTargetTouch(true).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(v.findViewById(R.id.btn2_increase))
                .setTitleText(getString(R.string.temp_control_title))
                .setContentText(getString(R.string.temp_control_msg))
                .setMaskColour(android.support.v4.content.ContextCompat.getColor(this, R.color.tutorial_background)).setDismissOnTouch(true).setDismissOnTargetTouch(true).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(v.findViewById(R.id.btn3_increase))
                .setTitleText(getString(R.string.brightness_title))
                .setContentText(getString(R.string.brightness_msg))
                .setMaskColour(android.support.v4.content.ContextCompat.getColor(this, R.color.tutorial_background)).setDismissOnTouch(true).setDismissOnTargetTouch(true).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(v.findViewById(R.id.btn4_increase))
                .setTitleText(getString(R.string.flame_color_title))
                .setContentText(getString(R.string.flame_color_msg))
                .setMaskColour(android.support.v4.content.ContextCompat.getColor(this, R.color.tutorial_background)).setDismissOnTouch(true).setDismissOnTargetTouch(true).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(MainActivity.this.findViewById(R.id.content))
                .setListener(new IShowcaseListener()
                {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView tapTargetView)
                    {
                        if (MainActivity.this.findViewById(R.id.tv_dismiss) != null)
                        {
                            MainActivity.this.findViewById(R.id.tv_dismiss).setBackgroundColor(android.support.v4.content.ContextCompat.getColor
                                    (MainActivity.this, R.color.ios_blue));
                        }
                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView tapTargetView)
                    {
                    }
                })
                .setContentText(this.getString(R.string.tutorial_end_msg))
                .setMaskColour(android.support.v4.content.ContextCompat.getColor(this, R.color.tutorial_background))
                .setDismissText(this.getString(R.string.tutorial_end_dismiss))
                .withoutShape().build());
    }

    /**
     * Parses one complete response into a FireplaceStatus and copies it into Prefs. The parse runs
     * before anything is stored, so when a JsonSyntaxException is caught nothing in Prefs has changed and the message
     * is only logged.
     */
    private void handleDeviceResponse(String result)
    {
        try
        {
            Gson gson = new Gson();
            FireplaceStatus status = gson.fromJson(result, FireplaceStatus.class);

            // Any reply that parses clears the pending power-off flag, so the 5-second check in
            // onOptionsItemSelected leaves the link alone.
            powerOffPending = false;
            Prefs.setPowerOn(status.power == 1, MainActivity.this);
            // A reply without a label is treated as the "FIRST_VERSION" layout, and that label is
            // stored as the version.
            if(status.label == null)
            {
                status.label = "FIRST_VERSION";
            }
            Prefs.setVersion(status.label, this);
            Prefs.setIv(status.ivValue, this);
            // With an error code the settings and change broadcast are skipped and a dialog offers
            // a reconnect; errorDialogShown keeps the 15-second polling from stacking more dialogs
            // until its button is pressed.
            if (status.errorCode > 0)
            {
                if (!errorDialogShown)
                {
                    errorDialogShown = true;
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(R.string.error_one_title)
                            .content(R.string.error_one_content)
                            .positiveText(R.string.reconnect)
                            .onPositive(new MaterialDialog.SingleButtonCallback()
                            {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which)
                                {
                                    // The saved-history index is taken before disconnectDevice
                                    // clears the adapter selection, so the delayed runnable can
                                    // restore it.
                                    final int position = Prefs.findHistoryIndex(MainActivity.this, fireplaceAdapter.getSelectedDevice().address);
                                    disconnectDevice();
                                    // The report of the drop clears the selection again, so the
                                    // reconnect waits until it has come.
                                    reconnectHandler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            fireplaceAdapter.selectPosition(position);
                                            connectToDevice();
                                        }
                                    }, reconnectDelay);
                                    errorDialogShown = false;
                                }
                            }).show();
                }
            }
            else
            {
                // Control values and timer state are only stored while the fireplace reports power
                // on; the change broadcast below goes out either way.
                if (status.power == 1)
                {
                    applyDeviceSettings(status);
                    Log.d(LOG_TAG, "timer_isRunning : " + status.timerRunning);
                    Log.d(LOG_TAG, "timer_isRunning == 1 : " + (status.timerRunning == 1));
                    Prefs.setRunning((status.timerRunning == 1), MainActivity.this);
                    // When no timer runs the stored seconds are forced to 0.
                    if (status.timerRunning == 1)
                    {
                        Prefs.setTimerSeconds(status.timerSeconds, MainActivity.this);
                    }
                    else
                    {
                        Prefs.setTimerSeconds(0, MainActivity.this);
                    }

                    Prefs.setCelsius((status.celsius == 1), MainActivity.this);
                    // Stores the time this report was applied alongside the timer seconds taken
                    // from it.
                    Prefs.setTimerInfoTime(Calendar.getInstance().getTimeInMillis(), MainActivity.this);
                }

                // Reaches fireplaceChangeReceiver in this activity and any other local receiver
                // registered for this action.
                Intent intent = new Intent("broadcast_fireplace_change");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                Log.d(LOG_TAG, "broadcast BROADCAST_FIREPLACE_CHANGE");
            }

        }
        catch (JsonSyntaxException ex)
        {
            Log.e(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * Kept true from showing the error dialog until its reconnect button is pressed.
     */
    private boolean errorDialogShown = false;

    /**
     * Same save, reload and select-last steps as updateFireplaceList, run again on the UI thread
     * against a freshly looked-up list view.
     */
    private void refreshFireplaceList(final ArrayList<SavedDevice> fireplaces)
    {
        MainActivity.this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                fireplaceListView = (ListView) findViewById(R.id.fireplace_list);
                fireplaceListView.setAdapter(fireplaceAdapter);

                Prefs.saveHistory(fireplaces.toArray(new SavedDevice[fireplaces.size()]), MainActivity.this);
                fireplaceAdapter.setDevices(Prefs.loadHistory(MainActivity.this));
                fireplaceAdapter.selectPosition(fireplaces.size() - 1);
            }
        });
    }

    /**
     * Full disconnect: hides the disconnect control, closes the link, unbinds (ignoring
     * IllegalArgumentException when not bound), clears the selection and refreshes the title and
     * menu. With the selection at -1, connectToDevice does nothing until a device is picked again.
     * The broadcast lets listeners of "broadcast_fireplace_change" refresh too.
     */
    private void disconnectDevice()
    {
        disconnectLayout.setVisibility(View.GONE);
        Log.d(LOG_TAG, "disconnected");
        if (bleService != null)
        {
            bleService.disconnect();
        }
        try
        {
            unbindService(serviceConnection);
        }
        catch (IllegalArgumentException e)
        {
        }
        fireplaceAdapter.selectPosition(-1);
        updateConnectionState();
        Intent intent = new Intent("broadcast_fireplace_change");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Builds the first-connection walkthrough. The power_off id found in the toolbar gives one
     * step with powerOn false; otherwise power_on gives two steps, the second aimed at toolbar
     * child 2. Then the control walkthrough for the stored version is appended if its control
     * fragment is visible. The sequence is started even when nothing was added.
     */
    private void showPowerControlTutorial()
    {
        Log.i(LOG_TAG, "showFirePlacePowerControlTutorial()");
        View v;
        boolean powerOn = true;

        if (findViewById(R.id.power_off) != null)
        {
            v = findViewById(R.id.power_off);
            powerOn = false;
        }
        else
        {
            v = findViewById(R.id.power_on);
        }

        ShowcaseConfig options = new ShowcaseConfig();
        // Each showcase in the sequence waits 300 ms before appearing.
        options.setDelay(300L);

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        sequence.setConfig(options);

        if (v != null)
        {
            if (powerOn)
            {
                Log.i(LOG_TAG, "CHILD Count");
                Log.i(LOG_TAG, "" + toolbar.getChildCount());

                sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(v).setTitleText(getString(R.string.power_control_title))
                    .setContentText(getString(R.string.power_control_msg_off))
                    .setMaskColour(android.support.v4.content.ContextCompat.getColor(this, R.color.tutorial_background)).setDismissOnTouch(true)
                    .setDismissOnTargetTouch(true).build());

                Log.i(LOG_TAG, "CHILD Count");
                Log.i(LOG_TAG, "" + toolbar.getChildCount());

                sequence.addSequenceItem(new MaterialShowcaseView.Builder(MainActivity.this)
                    .setTarget(toolbar.getChildAt(2))
                    .setTitleText(getString(R.string.power_control_title))
                    .setContentText(getString(R.string.power_control_msg_on))
                    .setMaskColour(android.support.v4.content.ContextCompat.getColor(MainActivity.this, R.color.tutorial_background)).setDismissOnTouch(true)
                    .setDismissOnTargetTouch(true).build());
            }
            else
            {
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(MainActivity.this)
                    .setTarget(v).setTitleText(getString(R.string.power_control_title))
                    .setContentText(getString(R.string.power_control_msg))
                    .setMaskColour(android.support.v4.content.ContextCompat.getColor(MainActivity.this, R.color.tutorial_background)).setDismissOnTouch(true)
                    .setDismissOnTargetTouch(true).build());
            }
        }

        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // Each control layout's walkthrough runs once: its count is set to 2, so the < 1 check
        // fails afterwards. It is skipped while another tab is in content.
        if(Prefs.getVersion(MainActivity.this).equals("FIRST_VERSION") && fragment instanceof ControlFragment && Prefs.getMainV1ControlCount(this) < 1)
        {
            showControlTutorial(sequence, ((ControlFragment)fragment).getRootView());
            Prefs.setMainV1ControlCount(2, this);
        }
        else if(Prefs.getVersion(MainActivity.this).equals("42INCHBT") && fragment instanceof ControlFragment2 && Prefs.getMainV2ControlCount(this) < 1)
        {
            showLightTutorial(sequence, ((ControlFragment2) fragment).getRootView());
            Prefs.setMainV2ControlCount(2, this);
        }

        sequence.start();
    }

    /**
     * Called when the drawer opens. The add-button step is added only when its flag is unset and
     * the button is visible, which is false on the pairing screen. The flag is saved on dismiss,
     * not on display, so a showcase closed some other way shows again next time.
     */
    private void showScanTutorial()
    {
        ShowcaseConfig options = new ShowcaseConfig();
        options.setDelay(300L);

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);

        sequence.setConfig(options);

        if(addFireplaceButton != null)
        {
            if(!Prefs.isAddButtonTutorialShown(this) && addFireplaceButton.getVisibility() == View.VISIBLE)
            {
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(MainActivity.this)
                        .setTarget(addFireplaceButton)
                        .setTitleText(getString(R.string.scanning_Start))
                        .setContentText(getString(R.string.scanning_Msg))
                        .setMaskColour(android.support.v4.content.ContextCompat.getColor(MainActivity.this, R.color.tutorial_background))
                        .setDismissOnTouch(true)
                        .setListener(new IShowcaseListener()
                        {
                            @Override
                            public void onShowcaseDisplayed(MaterialShowcaseView tapTargetView)
                            {

                            }

                            @Override
                            public void onShowcaseDismissed(MaterialShowcaseView tapTargetView)
                            {
                                Prefs.setAddButtonTutorialShown(true, MainActivity.this);
                            }
                        })
                        .setDismissOnTargetTouch(true).build());
            }
        }

        sequence.start();
    }

    /**
     * Posted from onCreateOptionsMenu so the toolbar already holds its child views; child 1 is the
     * view at index 1 of the toolbar. As with the scan hint, the flag is only saved when the
     * showcase is dismissed.
     */
    private void showAddFireplaceTutorial()
    {
        Log.i(LOG_TAG, "presentShowcaseSequence()");
        ShowcaseConfig options = new ShowcaseConfig();
        options.setDelay(300L);

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);

        sequence.setConfig(options);

        if(!Prefs.isOpenDrawerTutorialShown(this))
        {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(MainActivity.this)
                    .setTarget(toolbar.getChildAt(1))
                    .setTitleText(getString(R.string.fireplace_Add))
                    .setContentText(getString(R.string.fireplace_Msg))
                    .setMaskColour(android.support.v4.content.ContextCompat.getColor(MainActivity.this, R.color.tutorial_background))
                    .setDismissOnTouch(true)
                    .setListener(new IShowcaseListener()
                    {
                        @Override
                        public void onShowcaseDisplayed(MaterialShowcaseView tapTargetView)
                        {

                        }

                        @Override
                        public void onShowcaseDismissed(MaterialShowcaseView tapTargetView)
                        {
                            Prefs.setOpenDrawerTutorialShown(true, MainActivity.this);
                        }
                    })
                    .setDismissOnTargetTouch(true).build());
        }

        sequence.start();

    }

    /**
     * Only shown while the drawer is open and the pairing layout's retry button exists, so it
     * points at a visible target.
     */
    private void showRetryTimeoutHint()
    {
        if(drawerLayout.isDrawerOpen(Gravity.START) && findViewById(R.id.retry_Btn) != null)
        {
            new MaterialShowcaseView.Builder(MainActivity.this)
                    .setDismissOnTouch(true).setDismissOnTargetTouch(true)
                    .setDelay(100)
                    .setTarget(findViewById(R.id.retry_Btn))
                    .setTitleText(getString(R.string.timeout_Title))
                    .setContentText(getString(R.string.timeout_Msg))
                    .show();
        }
    }

    /**
     * getChildAt(0) is the first visible row of the ListView, not necessarily adapter item 0; with
     * no rows laid out nothing is shown.
     */
    private void showPairingSuccess()
    {
        final ListView listView = (ListView) findViewById(R.id.fireplace_list);
        if(listView != null && listView.getChildAt(0) != null)
        {
            new MaterialShowcaseView.Builder(MainActivity.this)
                    .setDismissOnTouch(true).setDismissOnTargetTouch(true)
                    .setDelay(100)
                    .setListener(new IShowcaseListener()
                    {
                        @Override
                        public void onShowcaseDisplayed(MaterialShowcaseView tapTargetView)
                        {

                        }

                        @Override
                        public void onShowcaseDismissed(MaterialShowcaseView tapTargetView)
                        {

                        }
                    })
                    .setTarget(listView.getChildAt(0))
                    .setTitleText(getString(R.string.pairing_Success_Title))
                    .setContentText(getString(R.string.pairing_Success_Msg))
                    .withRectangleShape()
                    .show();
        }
    }

    /**
     * Each tab view maps to one Tab value; switchTab ignores the tap while buttonsLocked is set.
     */
    private void setTabListeners()
    {
        findViewById(R.id.tab_control).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchTab(Tab.Control);
            }
        });
        findViewById(R.id.tab_timer).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchTab(Tab.Timer);
            }
        });
        findViewById(R.id.tab_settings).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchTab(Tab.Settings);
            }
        });
        findViewById(R.id.tab_aboutus).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchTab(Tab.AboutUs);
            }
        });
    }

    /**
     * Refreshes the title and menu on "broadcast_fireplace_change", including the broadcasts this
     * activity sends itself after replies and disconnects. Registered in onResume and removed in
     * onPause.
     */
    private BroadcastReceiver fireplaceChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateConnectionState();
        }
    };

    /**
     * The title shows the selected device's display name only when the service is connected and a
     * device is selected, "connecting" with a spinner while connecting, and the disconnected text
     * otherwise. Menu item 1 is shown only when Prefs says power is on and buttons are not locked;
     * otherwise item 0 is shown.
     */
    private void updateConnectionState()
    {
        fireplaceAdapter.notifyDataSetChanged();
        if (bleService != null && bleService.getConnectionState() == BluetoothLeService.ConnectionState.STATE_CONNECTED && fireplaceAdapter.getSelectedDevice() != null)
        {
            titleText.setText(fireplaceAdapter.getSelectedDevice().displayName);
            connectProgress.setVisibility(View.GONE);
        }
        else if(bleService != null && bleService.getConnectionState() == BluetoothLeService.ConnectionState.STATE_CONNECTING)
        {
         titleText.setText(R.string.main_connecting);
            connectProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            titleText.setText(R.string.main_disconnect);
            connectProgress.setVisibility(View.GONE);
        }

        if (optionsMenu != null)
        {
            if (Prefs.isPowerOn(this) && !Prefs.buttonsLocked)
            {
                optionsMenu.getItem(0).setVisible(false);
                optionsMenu.getItem(1).setVisible(true);
            }
            else
            {
                optionsMenu.getItem(1).setVisible(false);
                optionsMenu.getItem(0).setVisible(true);
            }
        }
    }

    /**
     * Handles scan results. Only devices whose name contains the required resource text and whose
     * address is not yet in the saved history count. At -60 dBm or stronger the device is paired:
     * for example -55 is saved and connected, while -72 only shows the ready-to-pair message. UI
     * changes are posted with runOnUiThread because scan callbacks may arrive off the UI thread.
     */
    @Override
    protected void onLeDeviceFound(BluetoothDevice device, int rssi)
    {
        if ((device.getName() != null && device.getName().contains(getString(R.string.fireplace_device_name_must)))
                && Prefs.findHistoryIndex(this, device.getAddress()) == -1)
        {
            if (rssi >= -60)
            {
                Log.i(LOG_TAG, "Close enough....");
                MainActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A hidden retry button means the scan is still running, so the status
                        // text is only changed then.
                        if (retryButton != null && !retryButton.isShown())
                        {
                            if(pairMessage != null)
                            {
                                pairMessage.setText(MainActivity.this.getString(R.string.connecting));
                                pairMessage.setVisibility(View.VISIBLE);
                            }
                            if(additionalMessage != null)
                            {
                                additionalMessage.setVisibility(View.INVISIBLE);
                            }
                            if(fireplaceIcon != null)
                            {
                            }
                        }
                    }
                });
                // Swaps back to the list, then stores and connects the device, and attaches list
                // listeners again.
                switchToFireplaceListScreen();
                saveNewFireplace(device);
                setFireplaceListListeners();
            }
            else
            {
                // A far device leaves the scan running and tells the user to come closer, unless
                // the scan has already ended.
                if (retryButton != null && !retryButton.isShown())
                {
                    MainActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(pairMessage != null)
                            {
                                pairMessage.setText(MainActivity.this.getString(R.string.readyToPair));
                                pairMessage.setVisibility(View.VISIBLE);
                            }
                            if(additionalMessage != null)
                            {
                                additionalMessage.setVisibility(View.VISIBLE);
                            }
                            if(fireplaceIcon != null)
                            {
                                fireplaceIcon.setVisibility(View.GONE);
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * Shows Bluetooth errors from the base class and from onServiceConnected as a short toast.
     */
    @Override
    protected void showError(String err)
    {
        Log.d(LOG_TAG, "displayBleError: " + err);
        Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
    }

    /**
     * The timeout hint is shown once, tracked in Prefs. On the pairing screen the view switches to
     * its finished state: retry button and connection hint shown, status messages hidden and the
     * pulsator stopped. The retry button and pulsator are fetched again because the pairing layout
     * may have been re-inflated.
     */
    @Override
    protected void onScanStopped()
    {
        if (!Prefs.isTimeoutHintShown(this))
        {
            showRetryTimeoutHint();
            Prefs.setTimeoutHintShown(true, this);
        }
        retryButton = (Button) findViewById(R.id.retry_Btn);
        if (pairingScreen)
        {
            fireplaceListTitle.setText(getString(R.string.finished));
             if (retryButton != null)
            {
                Log.i(LOG_TAG, "show Retry button");
                retryButton.setVisibility(View.VISIBLE);
            }
            ensureConnectionText.setVisibility(View.VISIBLE);

            if (pairMessage != null)
            {
                Log.i(LOG_TAG, "set Message Invisible");
                pairMessage.setVisibility(View.INVISIBLE);
                additionalMessage.setVisibility(View.INVISIBLE);
            }

            pulsator = (PulsatorLayout) findViewById(R.id.pulsator);
            if (pulsator != null)
            {
                pulsator.stop();
            }
        }
    }

    /**
     * Once Bluetooth is turned on, the selected device, if any, is connected.
     */
    @Override
    protected void onBluetoothEnabled()
    {
        Log.i(LOG_TAG, "enableBT");
        connectToDevice();
    }

    /**
     * Request code 660 matches the device_scan menu item's startActivityForResult; other codes go
     * to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 660 && resultCode == RESULT_OK)
        {
            String deviceDisplayName = data.getStringExtra("EXTRA_TARGET_DEVICE_DISPLAY_NAME");
            String name = data.getStringExtra("EXTRA_TARGET_DEVICE_NAME");
            String address = data.getStringExtra("EXTRA_TARGET_DEVICE_ADDRESS");

            // A target index of 0 or above selects an existing entry. A missing extra (-1)
            // appends the returned device as a new last entry and selects it.
            int targetFireplace = data.getIntExtra("EXTRA_TARGET_FIREPLACE", -1);
            if (targetFireplace >= 0)
            {
                fireplaceAdapter.selectPosition(targetFireplace);
                connectToDevice();
            }
            else
            {
                SavedDevice device = new SavedDevice();
                device.displayName = deviceDisplayName;
                device.name = name;
                device.address = address;

                SavedDevice[] history = Prefs.loadHistory(this);
                ArrayList<SavedDevice> devices =
                        history != null ? new ArrayList<>(Arrays.asList(history))
                                : new ArrayList<SavedDevice>();
                devices.add(device);
                Prefs.saveHistory(devices.toArray(new SavedDevice[devices.size()]), this);
                fireplaceAdapter.setDevices(Prefs.loadHistory(this));
                // The new device is the last entry, so size minus 1 selects it; for example, two
                // saved devices plus the new one give index 2.
                fireplaceAdapter.selectPosition(devices.size() - 1);

                MainActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fireplaceAdapter.notifyDataSetChanged();
                    }
                });
                connectToDevice();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * While a view with id tv_content is in the hierarchy, back is ignored; otherwise an open
     * drawer is closed first and only a closed drawer lets the default back handling run.
     */
    @Override
    public void onBackPressed()
    {
        View tvContent = findViewById(R.id.tv_content);
        if (tvContent == null)
        {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(Gravity.START))
            {
                drawer.closeDrawer(Gravity.START);
            }
            else
            {
                super.onBackPressed();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pairingScreen = false;
        controlTabIcon = (ImageView) findViewById(R.id.tab_control_icon);
        timerTabIcon = (ImageView) findViewById(R.id.tab_timer_icon);
        settingsTabIcon = (ImageView) findViewById(R.id.tab_settings_icon);
        aboutUsTabIcon = (ImageView) findViewById(R.id.tab_aboutus_icon);
        addFireplaceButton = (ImageView) findViewById(R.id.addFpBtn);
        backButton = (ImageView) findViewById(R.id.backBtn);

        controlTabText = (TextView) findViewById(R.id.tab_control_text);
        timerTabText = (TextView) findViewById(R.id.tab_timer_text);
        settingsTabText = (TextView) findViewById(R.id.tab_settings_text);
        aboutUsTabText = (TextView) findViewById(R.id.tab_aboutus_text);
        fireplaceListTitle = (TextView) findViewById(R.id.myFirePlaces);
        speechBubble = (TextView) findViewById(R.id.speech_bubble);
        ensureConnectionText = (TextView)findViewById(R.id.ensure_connection_not_taken);

        connectProgress = (ProgressBar)findViewById(R.id.main_top_progressbar);
        titleText = (TextView) findViewById(R.id.main_top_title);

        drawerLinearLayout = (ViewGroup) findViewById(R.id.drawer_linear_layout);
        // The fireplace list is inflated at index 1 of the drawer container; it must exist before
        // the findViewById for fireplace_list further down, and the pairing screen later swaps it
        // in place.
        drawerLinearLayout.addView(getLayoutInflater().inflate(R.layout.fireplace_list, drawerLinearLayout, false), 1);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        disconnectLayout = (LinearLayout) findViewById(R.id.disconnect_layout);

        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Opening the drawer may show the scan tutorial; closing it stops any scan and, once the
        // first connection has moved ConnectedCount to 1, shows the power tutorial and moves it to
        // 2.
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                showScanTutorial();
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);

                if (scanning)
                {
                    scanLeDevice(false);
                }

                if(Prefs.getConnectedCount(MainActivity.this) == 1)
                {
                    showPowerControlTutorial();
                    Prefs.setConnectedCount(2, MainActivity.this);
                }
            }

        };


        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        reconnectHandler = new Handler();

        fireplaceListView = (ListView) findViewById(R.id.fireplace_list);


        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchToFireplaceListScreen();
            }
        });

        addFireplaceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                speechBubble.setVisibility(View.GONE);
                showPairingScreen();
            }
        });

        disconnectLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                disconnectDevice();
            }
        });

        fireplaceAdapter = new FireplaceAdapter(this);
        fireplaceListView.setAdapter(fireplaceAdapter);
        setFireplaceListListeners();

        // With no stored history nothing is selected or bound; otherwise the first entry is
        // selected if none is and a connect is started.
        SavedDevice[] history = Prefs.loadHistory(this);
        if (history != null)
        {
            fireplaceAdapter.setDevices(history);
            fireplaceAdapter.notifyDataSetChanged();
            if (history.length > 0 && fireplaceAdapter.getSelectedDevice() == null)
            {
                fireplaceAdapter.selectPosition(0);
            }
            connectToDevice();
        }

        setTabListeners();

        // The control fragment class follows the version stored by an earlier reply;
        // applyDeviceSettings swaps it if the device reports the other layout.
        switchTab(Tab.Control);

        if (checkWifiEnabled())
        {
            new VersionCheckTask(new StatusCallback()
            {
                @Override
                public void onMessage(String message)
                {
                    Log.i(LOG_TAG, "API Call Result: " + message);
                    // When Prefs rejects the app version, the reply's "content" value is read as
                    // text, parsed again as its own JSON object, and its "apk_url" becomes the
                    // fallback download link; a parse failure only prints the stack trace and
                    // shows no dialog.
                    if (!Prefs.isVersionSupported(MainActivity.this, message))
                    {
                        try
                        {
                            JSONObject resultObj = new JSONObject(message);
                            JSONObject contentObj = new JSONObject(resultObj.getString("content"));
                            final String downloadURL = contentObj.getString("apk_url");

                            android.support.v7.app.AlertDialog.Builder versionDeniedDialog =
                                    new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                            versionDeniedDialog.setTitle(getString(R.string.new_updates_available_title));
                            versionDeniedDialog.setMessage(getString(R.string.new_updates_available_content));
                            versionDeniedDialog.setCancelable(false);
                            versionDeniedDialog.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1)
                                {
                                    try
                                    {
                                        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable
                                                (MainActivity.this);
                                        // A result of 0 is ConnectionResult.SUCCESS; then the
                                        // store listing is opened and the activity finishes.
                                        // Without Google Play services the download URL is opened
                                        // instead, and if no app can open the store link the store
                                        // URL is tried again and the activity finishes.
                                        if (availability == 0)
                                        {
                                            Log.i(LOG_TAG, "Google Play Service Available");
                                            MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.brilera.fireplace")));
                                            MainActivity.this.finish();
                                        }
                                        else
                                        {
                                            Log.i(LOG_TAG, "Google Play Service NOT Available");
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadURL));
                                            MainActivity.this.startActivity(intent);
                                        }
                                    }
                                    catch (ActivityNotFoundException activityNotFoundException)
                                    {
                                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.brilera.fireplace")));
                                        MainActivity.this.finish();
                                    }
                                }
                            });
                            // Leaving the dialog closes the app screen, because the dialog cannot
                            // be cancelled.
                            versionDeniedDialog.setNegativeButton(getString(R.string.leave), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1)
                                {
                                    arg0.dismiss();
                                    MainActivity.this.finish();
                                }
                            });
                            versionDeniedDialog.show();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }).execute();
        }
    }


    /**
     * Item 1 is shown instead of item 0 when a connected service exists at inflation time; the
     * menu is kept for updateConnectionState. Posting the tutorial defers it until this callback
     * has returned, so the toolbar holds the menu's views.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.right_actionbar_btn, menu);

        if(bleService != null && bleService.getConnectionState().equals(BluetoothLeService.ConnectionState.STATE_CONNECTED))
        {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(true);
        }

        optionsMenu = menu;

        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                showAddFireplaceTutorial();
            }
        });

        return true;
    }

    /**
     * Closes the service's connection if this activity still holds a reference to it.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (bleService != null)
        {
            bleService.close();
            bleService = null;
        }

        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.power_on:
                // The power_on item sends setPower with false and sets the stored power flag off
                // at once, then broadcasts so the menu and fragments refresh without waiting for a
                // reply.
                if (bleService != null && bleService.getConnectionState().equals(BluetoothLeService.ConnectionState.STATE_CONNECTED)
                        && !Prefs.buttonsLocked)
                {
                    BluetoothCommand.setPower(bleService, false, this);
                    Prefs.setPowerOn(false, MainActivity.this);
                    Intent intent = new Intent("broadcast_fireplace_change");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                break;

            case R.id.power_off:
                if (bleService != null && bleService.getConnectionState().equals(BluetoothLeService.ConnectionState.STATE_CONNECTED)
                        && !Prefs.buttonsLocked)
                {
                    BluetoothCommand.setPower(bleService, true, this);
                    // disconnect if the fireplace does not answer within five seconds
                    if (!powerOffPending)
                    {
                        // The flag makes repeated taps share one pending check instead of posting
                        // several.
                        powerOffPending = true;

                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (powerOffPending)
                                {
                                    disconnectDevice();
                                }
                            }
                        }, 5000);
                    }
                }
                break;

            case R.id.device_scan:
                // The scan activity's result returns through onActivityResult with this request
                // code.
                startActivityForResult(new Intent(this, DeviceScanActivity.class), 660);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reverses onResume: polling stops, both receivers are removed and a pending delayed reconnect
     * is dropped. A live link is timestamped and closed so onResume can wait out reconnectDelay,
     * and the service is unbound, ignoring IllegalArgumentException when it was not bound.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        stopPeriodicStatusCheck();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver);
        Log.d(LOG_TAG, "unregisterReceiver: mGattUpdateReceiver");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fireplaceChangeReceiver);
        reconnectHandler.removeCallbacks(reconnectRunnable);

        if (bleService != null && bleService.getConnectionState().equals(BluetoothLeService.ConnectionState.STATE_CONNECTED))
        {
            Prefs.setDisconnectTimestamp(Calendar.getInstance().getTimeInMillis(), MainActivity.this);
            bleService.disconnect();
        }

        try
        {
            unbindService(serviceConnection);
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    /**
     * Registers both receivers, refreshes the title, then reconnects. A stored timestamp of 0
     * connects at once. Otherwise, paused 2000 ms ago gives reconnectTime 3000 and a delayed
     * connect, with the reconnect progress shown if a device is selected; 7000 ms ago connects at
     * once. A gap of exactly 5000 ms takes the delayed branch with zero delay.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(LOG_TAG, "onResume()");
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, createGattIntentFilter());
        Log.d(LOG_TAG, "registerReceiver: mGattUpdateReceiver");

        updateConnectionState();

        IntentFilter filter = new IntentFilter("broadcast_fireplace_change");
        LocalBroadcastManager.getInstance(this).registerReceiver(fireplaceChangeReceiver, filter);

        // after a recent disconnect the reconnect is delayed until the delay has passed
        long time = Prefs.getDisconnectTimestamp(MainActivity.this);
        Log.i(LOG_TAG, "" + time);
        if (time != 0)
        {
            long timeDiff = Calendar.getInstance().getTimeInMillis() - time;
            long reconnectTime = reconnectDelay - timeDiff;

            Log.i(LOG_TAG, "timeDiff = " + timeDiff);
            Log.i(LOG_TAG, "reconnectTime = " + reconnectTime);

            if (timeDiff > reconnectDelay)
            {
                connectToDevice();
            }
            else
            {
                if (fireplaceAdapter.getSelectedDevice() != null)
                {
                    showReconnectProgressBar();
                }
                reconnectHandler.postDelayed(reconnectRunnable, reconnectTime);
            }
        }
        else
        {
            connectToDevice();
        }
    }

    /**
     * Kept in a field so onPause can remove exactly this runnable from reconnectHandler.
     */
    Runnable reconnectRunnable = new Runnable() {
        public void run()
        {
            Log.i(LOG_TAG, "This is the connect action delayed");
            connectToDevice();
        }
    };

    /**
     * Null before the first onServiceConnected and after onServiceDisconnected or onDestroy, so
     * callers must check it.
     */
    public BluetoothLeService getBleService()
    {
        return bleService;
    }
}
