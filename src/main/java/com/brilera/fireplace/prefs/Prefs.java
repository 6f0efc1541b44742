/*
 * Holds the app's saved settings plus a few small static helpers. Nearly every accessor opens the
 * private "fireplace_settings" SharedPreferences file and either reads one key with a fixed
 * default or writes one key through commit(), so a value stored from one screen is seen by any
 * other code reading that key. Saved devices live as one Gson JSON array under "history_list",
 * which loadHistory and findHistoryIndex read back. The rest are pure helpers: Celsius/Fahrenheit
 * conversion, an app-version check against a server JSON reply, and AES/CBC encryption built on
 * the hex and Base64 helpers at the end.
 */
package com.brilera.fireplace.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.brilera.fireplace.model.SavedDevice;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Prefs {

    public static String TAG = Prefs.class.getSimpleName();

    /**
     * Kept only in memory, not in SharedPreferences, so it is false again after a process restart;
     * TimerFragment.updateControls reads it to make its start and stop buttons unclickable.
     */
    public static boolean buttonsLocked = false;

    /**
     * Returns 0 instead of -1 when value is absent, so a caller falls back to the first entry:
     * value 7 in [3, 5] gives 0, the same as value 3. With duplicates the first position wins.
     */
    public static int indexOfValue(List<Integer> valueList, int value) {

        if (valueList.indexOf(value) == -1) {
            return 0;
        }
        return valueList.indexOf(value);
    }

    public static int getMainV1ControlCount(Context context) {
        // A count that was never stored reads as 0.
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getInt("main_v1_control_count", 0);
    }

    public static void setMainV1ControlCount(int main_v1_control_count, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("main_v1_control_count", main_v1_control_count);
        // commit() writes synchronously before returning, so a read right after sees the new
        // value; its boolean result is not checked.
        editor.commit();
    }

    public static int getMainV2ControlCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getInt("main_v2_control_count", 0);
    }

    public static void setMainV2ControlCount(int main_v2_control_count, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("main_v2_control_count", main_v2_control_count);
        editor.commit();
    }

    public static int getConnectedCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getInt("connected_count", 0);
    }

    public static void setConnectedCount(int connected_count, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("connected_count", connected_count);
        editor.commit();
    }

    public static void setPowerOn(boolean power_on, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("power_on", power_on);
        editor.commit();
    }

    public static boolean isPowerOn(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        // TimerFragment enables its timer controls only while this is true and Bluetooth is
        // connected.
        return sp.getBoolean("power_on", false);
    }

    public static void setValue1(int value1, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("value1", value1);
        editor.commit();
    }

    public static int getValue1(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getInt("value1", 0);
    }

    public static void setValue2(int value2, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("value2", value2);
        editor.commit();
    }

    public static int getValue2(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getInt("value2", 0);
    }

    public static void setValue2Index(int value2_index, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("value2_index", value2_index);
        editor.commit();
    }

    public static int getValue2Index(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getInt("value2_index", 0);
    }

    public static void setValue3(int value3, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("value3", value3);
        editor.commit();
    }

    public static int getValue3(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getInt("value3", 0);
    }

    public static void setValue4(int value4, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("value4", value4);
        editor.commit();
    }

    public static int getValue4(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getInt("value4", 0);
    }

    public static void setCelsius(boolean isCelsius, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("is_celsius", isCelsius);
        editor.commit();
    }

    public static boolean isCelsius(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        // Defaults to Celsius until false is stored.
        return sp.getBoolean("is_celsius", true);
    }

    public static void setRunning(boolean isRunning, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("is_running", isRunning);
        editor.commit();
    }

    /**
     * Set by TimerFragment's start and stop buttons and cleared when its countdown reaches zero.
     */
    public static boolean isRunning(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getBoolean("is_running", false);
    }

    /**
     * Length in seconds of the last started run; together with get_info_time_for_timer it lets the
     * remaining time be recomputed after the timer screen is rebuilt.
     */
    public static void setTimerSeconds(int timerSeconds, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("timer_sec", timerSeconds);
        editor.commit();
    }

    public static int getTimerSeconds(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getInt("timer_sec", 0);
    }

    /**
     * Holds epoch milliseconds taken when a run starts; the default 0 applies before any run.
     */
    public static void setTimerInfoTime(long getInfoTime, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("get_info_time_for_timer", getInfoTime);
        editor.commit();
    }

    public static long getTimerInfoTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getLong("get_info_time_for_timer", 0);
    }

    public static long getDownloadId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getLong("download_id", -1);
    }

    public static boolean isNetworkConnected(Context c) {
        ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected());
    }

    public static void setOpenDrawerTutorialShown(boolean openDrawerTutorialShown, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("open_drawer_tutorial_shown", openDrawerTutorialShown);
        editor.commit();
    }

    public static boolean isOpenDrawerTutorialShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getBoolean("open_drawer_tutorial_shown", false);
    }

    public static void setAddButtonTutorialShown(boolean addButtonTutorialShown, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("add_btn_tutorial_shown", addButtonTutorialShown);
        editor.commit();
    }

    public static boolean isAddButtonTutorialShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getBoolean("add_btn_tutorial_shown", false);
    }

    public static void setDisconnectTimestamp(long disconnectTimestamp, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("fireplace_disconnect_timestamp", disconnectTimestamp);
        editor.commit();
    }

    public static long getDisconnectTimestamp(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getLong("fireplace_disconnect_timestamp", 0);
    }

    /**
     * Returns the index of the first saved device whose address equals the given one, or -1 when
     * none matches or no parseable history exists. loadHistory parses again on every call, so the
     * index refers to the list as stored at that moment; equals is called on each saved address,
     * so an entry with a null address throws.
     */
    public static int findHistoryIndex(Context context, String address) {
        SavedDevice[] deviceArray = loadHistory(context);
        if (deviceArray != null) {
            for (int i = 0; i < deviceArray.length; i++) {
                if (deviceArray[i].address.equals(address)) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Replaces the whole history with one JSON string; a null array is written as the text "null",
     * which loadHistory reads back as null.
     */
    public static void saveHistory(SavedDevice[] deviceArray, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        editor.putString("history_list", gson.toJson(deviceArray));
        editor.commit();
    }

    /**
     * Returns null when nothing is stored (Gson gives null for empty input), when the stored text
     * fails to parse, or when "null" was stored; callers must check, as findHistoryIndex does.
     */
    public static SavedDevice[] loadHistory(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SavedDevice[] deviceArray = null;
        try {
            deviceArray = new Gson().fromJson(sp.getString("history_list", ""), SavedDevice[].class);
        } catch (JsonSyntaxException e) {
            // ignore
        }
        return deviceArray;
    }

    public static void setVersion(String version, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("version", version);
        editor.commit();
    }

    public static String getVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        // Before any setVersion call this returns the marker "FIRST_VERSION" rather than null.
        return sp.getString("version", "FIRST_VERSION");
    }

    public static void setTimeoutHintShown(boolean bool, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The key is "time_out_count" although the value is a boolean, so any reader must use
        // getBoolean with this key.
        editor.putBoolean("time_out_count", bool);
        editor.commit();
    }

    public static boolean isTimeoutHintShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        return sp.getBoolean("time_out_count", false);
    }

    public static void setIv(String iv, Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("iv", iv);
        editor.commit();
    }

    public static String getIv(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE);
        // Falls back to a fixed default string when no IV was stored; encryptAes turns whatever
        // string it gets into bytes.
        return sp.getString("iv", "00000000000000000000000000000000");
    }

    /**
     * Returns false only when the app's version is older than the server's
     * latest_supported_version. The schedule reply must hold a "content" field whose value is
     * itself a JSON string. Example: app "2.0-beta" against server "1.9" compares [2, 0] with [1,
     * 9]; the first parts already differ and 1 < 2, so the result is true.
     */
    public static boolean isVersionSupported(Context context, String schedule) {
        boolean isLatest = true;
        try {
            JSONObject jsonObject = new JSONObject(schedule);
            JSONObject jsonContent = new JSONObject(jsonObject.getString("content"));

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            // Cutting at the first hyphen drops a suffix such as "-beta"; formattedVersion and
            // latestSupportedVersion, with dots removed, feed only the log lines.
            String[] versionSplit = version.split("-");
            String formattedVersion = versionSplit[0].replace(".", "");

            String latestSupportedVersion = jsonContent.getString("latest_supported_version").replace(".", "");

            Log.i(TAG, "Current User App Version : " + formattedVersion);
            Log.i(TAG, "Current Server App Version : " + latestSupportedVersion);

            // Compared part by part, so 1.2.10 is newer than 1.2.9; a missing part counts as 0.
            String[] versionParts = versionSplit[0].split("\\.");
            String[] latestParts = jsonContent.getString("latest_supported_version").split("\\.");
            for (int i = 0; i < latestParts.length; i++) {
                int latestPart = Integer.parseInt(latestParts[i]);
                int versionPart = i < versionParts.length ? Integer.parseInt(versionParts[i]) : 0;
                if (latestPart != versionPart) {
                    isLatest = latestPart < versionPart;
                    break;
                }
            }

        } catch (JSONException e) {
            // Malformed JSON or a missing key lands here and the check reports the version as
            // supported.
            isLatest = true;
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            isLatest = true;
            Log.e(TAG, e.getMessage());
        }

        return isLatest;
    }

    /**
     * Uses F = C × 9 / 5 + 32 rounded, e.g. 20 gives 68, except three fixed pairs: 31 gives 87 and
     * 32 gives 88 where the formula gives 88 (87.8) and 90 (89.6), and 0 gives 0 instead of 32.
     * toCelsius has the same pairs, so these values survive a round trip.
     */
    public static int toFahrenheit(int celsius) {

        int fahrenheit = 0;
        if (celsius == 31) {
            fahrenheit = 87;
        } else if (celsius == 32) {
            fahrenheit = 88;
        } else if (celsius == 0) {
            fahrenheit = 0;
        } else {
            // celsius * 9 is an int product; dividing by 5.0 moves to double, keeping the fraction
            // until Math.round.
            fahrenheit = (int) Math.round(((celsius * 9) / 5.0 + 32));
        }
        return fahrenheit;
    }

    /**
     * Uses C = (F − 32) × 5 / 9 rounded, e.g. 68 gives 180 / 9.0 = 20, except 87 gives 31, 88
     * gives 32 where the formula gives 31 (31.1), and 0 gives 0 instead of -18.
     */
    public static int toCelsius(int fahrenheit) {
        int celsius = 0;
        if (fahrenheit == 87) {
            celsius = 31;
        } else if (fahrenheit == 88) {
            celsius = 32;
        } else if (fahrenheit == 0) {
            celsius = 0;
        } else {
            Log.i(TAG, "intermediate result: " + Math.round(((fahrenheit - 32) * 5) / 9.0));
            Log.i(TAG, "intermediate result: " + ((int) Math.round(((fahrenheit - 32) * 5) / 9.0)));
            celsius = (int) Math.round(((fahrenheit - 32) * 5) / 9.0);
        }
        return celsius;
    }

    /**
     * CBC with NoPadding adds no padding, so the method zero-fills to the block size itself: a
     * 20-byte message becomes 32 bytes ending in 12 zeros, and a 16-byte one stays 16. The IV must
     * come out as exactly one block, 16 bytes, or init throws InvalidAlgorithmParameterException.
     * The result is Base64 with no line breaks; debug logs print the plaintext, IV and ciphertext
     * in hex.
     */
    public static String encryptAes(String message, String iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        int blockSize = cipher.getBlockSize();
        // getBytes() uses the platform default charset, so non-ASCII text can give more bytes than
        // characters; padding works on the byte count.
        byte[] dataBytes = message.getBytes();
        int plaintextLength = dataBytes.length;
        if (plaintextLength % blockSize != 0) {
            plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
        }

        // A new byte array starts zeroed, so the copy leaves zeros in the padded tail.
        byte[] plaintext = new byte[plaintextLength];
        System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);

        String keyStr = "5f3c8a1e9b2d4c7f0a6e8d1b3c5f7a92";
        // Two hex digits make one byte, so the 32-digit string yields a 16-byte key.
        byte[] key = hexToBytes(keyStr);
        // Each IV character becomes its code in hex and then a byte, which keeps one byte per
        // character only for codes from 0x10 to 0xFF.
        IvParameterSpec ivparameterspec = new IvParameterSpec(hexToBytes(stringToHex(iv)));
        SecretKeySpec keyspec = new SecretKeySpec(key, "AES");

        Log.d(TAG, "Before Encrypt (HEX): " + bytesToHex(plaintext));
        Log.d(TAG, "IV (HEX): " + bytesToHex(hexToBytes(stringToHex(iv))));

        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivparameterspec);
        byte[] encrypted = cipher.doFinal(plaintext);
        Log.d(TAG, "Encrypted (HEX): " + bytesToHex(encrypted));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Reads pairs of hex digits, high digit first: "4f" gives (4 << 4) + 15 = 79. An odd length
     * makes charAt(i + 1) throw on the last digit, and a non-hex character makes Character.digit
     * return -1, which is folded into the byte without an error.
     */
    public static byte[] hexToBytes(String hexStr) {
        int length = hexStr.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hexStr.charAt(i), 16) << 4) + Character.digit(hexStr.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Integer.toHexString adds no leading zero: "A1" gives "41" + "31" = "4131", but a character
     * below 0x10 gives one digit and shifts the pairs hexToBytes reads.
     */
    public static String stringToHex(String string) {
        char[] charArray = string.toCharArray();
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < charArray.length; i++) {
            buffer.append(Integer.toHexString(charArray[i]));
        }

        return buffer.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            // Formatter prints a negative byte as unsigned, so -1 gives "ff" and every byte gives
            // exactly two lowercase digits.
            formatter.format("%02x", b);
        }

        return sb.toString();
    }
}
