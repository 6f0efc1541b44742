/*
 * Shows the settings screen for the temperature unit and the app version, and sends unit changes
 * over the Bluetooth service from BluetoothFragment. Picking a unit sends the unit command and
 * stores the unit flag. It then works out the temperature in the new unit, and showTemperature
 * stores that value and sends it 200 ms later; the opposite button is blocked for one second.
 * updatePowerState and the two mask methods override BluetoothFragment hooks. updatePowerState
 * enables the unit buttons or disables them according to connection, power and lock state, and the
 * mask methods show or hide the reconnect mask.
 */
package com.brilera.fireplace.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilera.fireplace.R;
import com.brilera.fireplace.bluetooth.BluetoothCommand;
import com.brilera.fireplace.bluetooth.BluetoothFragment;
import com.brilera.fireplace.bluetooth.FrameCommands;
import com.brilera.fireplace.prefs.Prefs;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Calendar;

public class SettingsFragment extends BluetoothFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and outlives the view. Each unit change and each
     * showTemperature call stamp it with the current wall-clock time in milliseconds.
     */
    private static long lastChangeTime;
    private RadioButton celsiusButton;
    private RadioButton fahrenheitButton;
    private RadioButton twelveHourButton;
    private RadioButton twentyFourHourButton;
    private ProgressBar reconnectProgress;
    private LinearLayout reconnectMask;
    private EditText clockTimeInput;

    /**
     * Saves the temperature at once but sends it 200 ms later. If getActivity() returns null by then, the
     * send is skipped and the saved value stays.
     */
    private void showTemperature(final int temperature){
        lastChangeTime = Calendar.getInstance().getTimeInMillis();
        Log.i(TAG, "Temperature from local storage: " + temperature);
        // new Handler() binds to the calling thread's looper, here the main thread, so the send
        // runs there. The 200 ms delay places the temperature send after the unit command that the
        // unit listener sends just before.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                BluetoothCommand.sendTemperature(getBluetoothService(), temperature, SettingsFragment.this.getContext());
            }
        }, 200);
        Log.i(TAG, "Temperature: " + temperature);
        // Stored before the delayed send runs, so preferences already hold the new temperature
        // during the 200 ms wait.
        Prefs.setValue2(temperature, getActivity());
    }

    @Override
    protected void updatePowerState() {
        // All three conditions must hold: connected, the power flag in preferences on, and
        // Prefs.buttonsLocked false. Otherwise the buttons are disabled but keep their check
        // state.
        if (isBluetoothConnected() && Prefs.isPowerOn(getActivity()) && !Prefs.buttonsLocked) {
            Log.i(TAG, "power on");
            celsiusButton.setEnabled(true);
            fahrenheitButton.setEnabled(true);
            if (Prefs.isCelsius(getActivity()))
                celsiusButton.setChecked(true);
            else
                fahrenheitButton.setChecked(true);
        } else {
            Log.i(TAG, "disconnected");
            celsiusButton.setEnabled(false);
            fahrenheitButton.setEnabled(false);
        }
    }

    @Override
    protected void showReconnectMask() {
        reconnectMask.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideReconnectMask() {
        // INVISIBLE rather than GONE keeps the mask's layout space, so the rest of the screen does
        // not shift when it hides.
        reconnectMask.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        celsiusButton = (RadioButton) view.findViewById(R.id.temp_unit_c);
        fahrenheitButton = (RadioButton) view.findViewById(R.id.temp_unit_f);
        twelveHourButton = (RadioButton) view.findViewById(R.id.clock_mode_12);
        twentyFourHourButton = (RadioButton) view.findViewById(R.id.clock_mode_24);
        clockTimeInput = (EditText) view.findViewById(R.id.clock_time);

        reconnectProgress = (ProgressBar) view.findViewById(R.id.reconnect_progressbar);
        reconnectMask = (LinearLayout) view.findViewById(R.id.reconnect_progressbar_mask);

        // Called before the unit listener is attached, so checking the stored unit here sends no
        // command.
        updatePowerState();

        SegmentedGroup unitGroup = (SegmentedGroup) view.findViewById(R.id.temp_unit);
        unitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Both branches do the same steps in the same order. They differ only in how the
                // new temperature is found: either the FrameCommands step list at the index from
                // Prefs.getValue2Index, or the stored value converted with Prefs.toCelsius or
                // Prefs.toFahrenheit.
                if (Prefs.getVersion(getContext()).equals("42INCHBT")){
                    // this model takes the temperature from a fixed table per unit
                    switch (checkedId) {
                    case R.id.temp_unit_c: {
                        // The unit command goes out at once and the unit flag is stored. Then
                        // showTemperature stores the new temperature and sends it about 200 ms
                        // later.
                        BluetoothCommand.sendTemperatureUnit(getBluetoothService(), true, getContext());
                        lastChangeTime = Calendar.getInstance().getTimeInMillis();
                        Prefs.setCelsius(true, getActivity());
                        showTemperature(FrameCommands.tempStepsCelsius.get(Prefs.getValue2Index(getActivity())));
                        // Blocking the opposite button for 1000 ms stops a quick toggle back while
                        // the temperature send is still pending. For example, the unit command
                        // goes out at 0 ms, the temperature at 200 ms, and the button is clickable
                        // again at 1000 ms.
                        fahrenheitButton.setClickable(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fahrenheitButton.setClickable(true);
                            }
                        }, 1000);
                        break;
                    }
                    case R.id.temp_unit_f: {
                        BluetoothCommand.sendTemperatureUnit(getBluetoothService(), false, getContext());
                        lastChangeTime = Calendar.getInstance().getTimeInMillis();
                        Prefs.setCelsius(false, getActivity());
                        showTemperature(FrameCommands.tempStepsFahrenheit.get(Prefs.getValue2Index(getActivity())));
                        celsiusButton.setClickable(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                celsiusButton.setClickable(true);
                            }
                        }, 1000);
                        break;
                    }
                }} else {
                    switch (checkedId) {
                        case R.id.temp_unit_c: {
                            BluetoothCommand.sendTemperatureUnit(getBluetoothService(), true, getContext());
                            lastChangeTime = Calendar.getInstance().getTimeInMillis();
                            Prefs.setCelsius(true, getActivity());
                            // The stored temperature is converted into the new unit, then saved
                            // back and sent.
                            showTemperature(Prefs.toCelsius(Prefs.getValue2(getActivity())));
                            fahrenheitButton.setClickable(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fahrenheitButton.setClickable(true);
                                }
                            }, 1000);
                            break;
                        }
                        case R.id.temp_unit_f: {
                            BluetoothCommand.sendTemperatureUnit(getBluetoothService(), false, getContext());
                            lastChangeTime = Calendar.getInstance().getTimeInMillis();
                            Prefs.setCelsius(false, getActivity());
                            showTemperature(Prefs.toFahrenheit(Prefs.getValue2(getActivity())));
                            celsiusButton.setClickable(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    celsiusButton.setClickable(true);
                                }
                            }, 1000);
                            break;
                        }
                    }
                }
            }
        });
        unitGroup.setEnabled(false);

        // The app's versionName fills the version label. If the package lookup fails, the error is
        // logged and the label keeps its layout text.
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(
                    getActivity().getPackageName(), 0);
            TextView version = (TextView) view.findViewById(R.id.version);
            version.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
