/*
 * Builds the fireplace's one-line JSON commands and hands them to write. The setters are encrypted
 * with Prefs.encryptAes under the stored iv, and the status request goes out unencrypted. Every
 * command ends in a newline and carries its value as a quoted string, so a boolean travels as "1"
 * or "0" and a number as its decimal text. A command is written only while the service reports
 * STATE_CONNECTED; otherwise the text is logged and dropped, with no retry.
 */
package com.brilera.fireplace.bluetooth;

import android.content.Context;
import android.util.Log;

import com.brilera.fireplace.prefs.Prefs;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

/**
 * Sends the fireplace's JSON commands, most codes "S" plus the status key they change, encrypted
 * with the iv of the latest status. The status request, which carries no setting, goes out as it
 * is, so that a fireplace just connected answers it whichever fireplace's iv is kept.
 */
public class BluetoothCommand {
    private static final String TAG = BluetoothCommand.class.getSimpleName();

    /**
     * Before the first status there is no iv (the stored default is 32 characters, which AES
     * refuses), so that command goes out as it is.
     */
    public static void sendCommand(BluetoothLeService service, String command, Context context) {
        try {
            write(service, Prefs.encryptAes(command, Prefs.getIv(context)));
        } catch (InvalidAlgorithmParameterException e) {
            write(service, command);
        } catch (GeneralSecurityException e) {
            // Any other encryption failure sends nothing at all; only the bad-iv case falls back
            // to plain text.
            Log.e(TAG, "cannot encrypt: " + e.getMessage());
        }
    }

    /** Nothing is sent with no service or while not connected. */
    private static void write(BluetoothLeService service, String message) {
        if (service == null || service.getConnectionState() != BluetoothLeService.ConnectionState.STATE_CONNECTED) {
            Log.w(TAG, "not connected, dropped: " + message);
            return;
        }
        service.writeCommand(message);
    }

    public static void sendTemperature(BluetoothLeService service, int value, Context context) {
        // For example, a value of 22 builds {"C":"Stt","v1":"22"} followed by a newline, before
        // encryption.
        sendCommand(service, "{\"C\":\"Stt\",\"v1\":\"" + value + "\"}\n", context);
    }

    public static void sendTemperatureUnit(BluetoothLeService service, boolean celsius, Context context) {
        sendCommand(service, "{\"C\":\"Stu\",\"v1\":\"" + (celsius ? 1 : 0) + "\"}\n", context);
    }

    public static void setTimer(BluetoothLeService service, int seconds, Context context) {
        sendCommand(service, "{\"C\":\"Sts\",\"v1\":\"" + seconds + "\"}\n", context);
    }

    public static void setPower(BluetoothLeService service, boolean on, Context context) {
        sendCommand(service, "{\"C\":\"Spo\",\"v1\":\"" + (on ? 1 : 0) + "\"}\n", context);
    }

    public static void requestInfo(BluetoothLeService service, Context context) {
        write(service, "{\"C\":\"Gst\"}\n");
    }
}
