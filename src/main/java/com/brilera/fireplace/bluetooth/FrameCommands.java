/*
 * Range-checks frame and side-light settings and sends each as a newline-terminated JSON line
 * through BluetoothCommand. Out-of-range values are logged and nothing is sent.
 */
package com.brilera.fireplace.bluetooth;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class FrameCommands {
    private static final String TAG = FrameCommands.class.getSimpleName();

    /**
     * Each list's first and last entries set the frame temperature bounds, 0–40 Celsius and 0–104
     * Fahrenheit. Arrays.asList gives fixed-size lists, so entries can be replaced but not added.
     */
    public static final List<Integer> tempStepsCelsius = Arrays.asList(0,18,21,24,27,29,32,40);
    public static final List<Integer> tempStepsFahrenheit = Arrays.asList(0,65,70,75,80,85,90,104);

    public static void setFrameLevel(BluetoothLeService service, int value, final Context context) {
        if (value < 0 || value > 4) {
            Log.e(TAG, value + " Frame Level wrong");
            return;
        }
        // v1 is quoted: for value 4 the line is {"C":"Sls","v1":"4"}.
        BluetoothCommand.sendCommand(service, "{\"C\":\"Sls\",\"v1\":\"" + value + "\"}\n", context);

    }

    public static void setFrameTemperature(BluetoothLeService service, int value, boolean isCelsius, final Context context) {

        if (isCelsius) {
            // Only the end points matter: 25 °C passes even though it is not in the list, and 41
            // °C is rejected.
            if (value < tempStepsCelsius.get(0) || value > tempStepsCelsius.get(tempStepsCelsius.size()-1)) {
                Log.e(TAG, value + " Temp wrong");
                return;
            }
            BluetoothCommand.sendTemperature(service, value, context);
        }
        else {
            if (value < tempStepsFahrenheit.get(0) || value > tempStepsFahrenheit.get(tempStepsFahrenheit.size()-1)) {
                Log.e(TAG, value + " Temp wrong");
                return;
            }
            // The unit is not sent, so the raw number goes out as given.
            BluetoothCommand.sendTemperature(service, value, context);
        }
    }

    public static void setSideLightLevel(BluetoothLeService service, int value, final Context context) {
        if (value < 0 || value > 4) {
            Log.e(TAG, value + " Side Light Level wrong");
            return;
        }
        // Unlike the other frame commands, v1 is unquoted: for value 1 the line is
        // {"C":"Mbl","v1":1}.
        BluetoothCommand.sendCommand(service, "{\"C\":\"Mbl\",\"v1\":" + value + "}\n", context);

    }

    public static void setFrameStyle(BluetoothLeService service, int value, final Context context) {
        if (value < 1 || value > 5) {
            Log.e(TAG, value + " Frame Style wrong");
            return;
        }
        BluetoothCommand.sendCommand(service, "{\"C\":\"Mfs\",\"v1\":\"" + value + "\"}\n", context);
    }
}
