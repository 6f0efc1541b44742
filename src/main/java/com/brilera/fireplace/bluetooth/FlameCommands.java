/*
 * Range-checks flame settings and sends each one as a single newline-terminated JSON line through
 * BluetoothCommand. Values out of range are logged and dropped without sending.
 */
package com.brilera.fireplace.bluetooth;

import android.content.Context;
import android.util.Log;

public class FlameCommands {
    private static final String TAG = FlameCommands.class.getSimpleName();

    public static void setWoodLevel(BluetoothLeService service, int value, final Context context) {
        if (value < 0 || value > 5) {
            Log.e(TAG, value + " LLevel wrong");
            return;
        }
        // Here v1 is a bare number: for value 3 the line is {"C":"Sll","v1":3}.
        BluetoothCommand.sendCommand(service, "{\"C\":\"Sll\",\"v1\":" + value + "}\n", context);
    }



    public static void setTemperature(BluetoothLeService service, int value, boolean isCelsius, final Context context) {

        // The allowed range depends on the unit, 15–32 Celsius or 59–88 Fahrenheit. Both branches
        // send the raw value, and the unit itself is not passed on.
        if (isCelsius) {
            if (value < 15 || value > 32) {
                Log.e(TAG, value + " Temp wrong");
                return;
            }
            BluetoothCommand.sendTemperature(service, value, context);
        }
        else {
            if (value < 59 || value > 88) {
                Log.e(TAG, value + " Temp wrong");
                return;
            }
            BluetoothCommand.sendTemperature(service, value, context);
        }
    }

    public static void setFlameLevel(BluetoothLeService service, int value, final Context context) {
        if (value < 0 || value > 5) {
            Log.e(TAG, value + " FLevel wrong");
            return;
        }
        // Here v1 is quoted as a string: for value 2 the line is {"C":"Sfl","v1":"2"}.
        BluetoothCommand.sendCommand(service, "{\"C\":\"Sfl\",\"v1\":\"" + value + "\"}\n", context);

    }


    public static void setFlameStyle(BluetoothLeService service, int value, final Context context) {
        if (value < 1 || value > 4) {
            Log.e(TAG, value + " FStyle wrong");
            return;
        }
        BluetoothCommand.sendCommand(service, "{\"C\":\"Sfs\",\"v1\":\"" + value + "\"}\n", context);
    }

}
