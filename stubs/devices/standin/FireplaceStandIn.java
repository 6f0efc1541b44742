// Stand-in for a Bluetooth LE fireplace, a device these machines lack. It talks to the app's own
// code through Robolectric's Bluetooth shadows: it shows up in the LE scan, takes the GATT link,
// decrypts each command with the shared key and the iv it last sent, keeps its state, and answers
// with that state as status JSON in 20-byte chunks ending "\r".
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.brilera.fireplace.bluetooth.BluetoothLeService;
import com.brilera.fireplace.prefs.Prefs;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class FireplaceStandIn {
    /** The 128-bit AES key the app's Prefs.encryptAes uses. */
    public static final String KEY_HEX = "5f3c8a1e9b2d4c7f0a6e8d1b3c5f7a92";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final int rssi;
    /** Label ("FIRST_VERSION" or "42INCHBT") and the status keys with their values. */
    public String label;
    public final Map<String, Integer> state = new LinkedHashMap<>();
    /** False makes the fireplace ignore commands, as one out of reach would. */
    public boolean answering = true;
    /** Every command it understood, in order, as decrypted JSON. */
    public final java.util.List<String> commands = new java.util.ArrayList<>();

    private final Handler air = new Handler(Looper.getMainLooper());
    private final String iv = randomIv();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic serial;

    public FireplaceStandIn(String address, String name, int rssi, String label) {
        this.rssi = rssi;
        this.label = label;
        for (String key : new String[] {"po", "fl", "fs", "ll", "ts", "tr", "tt", "tc", "Sls", "Mbl", "Mfs", "ERR", "tu"}) {
            state.put(key, 0);
        }
        state.put("tu", 1);
        state.put("tt", 21);
        state.put("tc", 1);
        state.put("Mfs", 1);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** One advertisement, heard by every LE scan the app is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, rssi, new byte[0]);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Drops the link from the fireplace's side. */
    public void dropLink() {
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERIAL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serial = new BluetoothGattCharacteristic(BluetoothLeService.SERIAL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(serial);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                receive(new String(c.getValue(), StandardCharsets.UTF_8));
            }
        });
        air.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void receive(String message) {
        if (!answering) {
            return;
        }
        try {
            JSONObject command = new JSONObject(message.startsWith("{") ? message : decrypt(message));
            String code = command.getString("C");
            // Plain text is taken only for the status request, which carries no setting.
            if (!message.startsWith("{") || code.equals("Gst")) {
                commands.add(command.toString());
                apply(code, command.optInt("v1"));
                air.post(this::sendStatus);
            }
        } catch (JSONException | java.security.GeneralSecurityException | IllegalArgumentException e) {
            // not a command this fireplace understands
        }
    }

    /** Each code is "S" plus the status key it sets; the style (Sfs) is reported as "tc". */
    private void apply(String code, int value) {
        if (code.equals("Gst")) {
            return;
        }
        String key = code.equals("Sfs") ? "tc" : code.startsWith("S") && state.containsKey(code.substring(1)) ? code.substring(1) : code;
        if (state.containsKey(key)) {
            state.put(key, value);
        }
        if (key.equals("ts")) {
            state.put("tr", value > 0 ? 1 : 0);
        }
    }

    private String decrypt(String message) throws java.security.GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Prefs.hexToBytes(KEY_HEX), "AES"), new IvParameterSpec(iv.getBytes(StandardCharsets.US_ASCII)));
        byte[] plain = cipher.doFinal(Base64.decode(message, Base64.NO_WRAP));
        int end = plain.length;
        while (end > 0 && plain[end - 1] == 0) {
            end--;
        }
        return new String(Arrays.copyOf(plain, end), StandardCharsets.UTF_8).trim();
    }

    /** Sends the status now, as it does on request. */
    public void sendStatus() {
        if (!isConnected()) {
            return;
        }
        JSONObject status = new JSONObject();
        try {
            status.put("iv", iv).put("Nem", label);
            for (Map.Entry<String, Integer> entry : state.entrySet()) {
                status.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] bytes = (status + "\r").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            serial.setValue(chunk);
            app.onCharacteristicChanged(gatt, serial, chunk);
        }
    }

    private static String randomIv() {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder iv = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            iv.append(letters.charAt(random.nextInt(letters.length())));
        }
        return iv.toString();
    }
}
