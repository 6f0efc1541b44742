// Stand-in for the support library's LocalBroadcastManager: in-process broadcasts delivered on the
// main looper, one manager per application.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalBroadcastManager {
    private static final Map<Context, LocalBroadcastManager> instances = new HashMap<>();
    private final Context context;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        return instances.computeIfAbsent(context.getApplicationContext(), LocalBroadcastManager::new);
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registering a receiver again replaces its filter here; the support library keeps every
        // registration.
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public void sendBroadcast(Intent intent) {
        handler.post(() -> {
            Map<BroadcastReceiver, IntentFilter> now;
            synchronized (this) {
                now = new LinkedHashMap<>(receivers);
            }
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : now.entrySet()) {
                // Only the action is matched here; the support library also matches data, type and
                // categories.
                if (entry.getValue().hasAction(intent.getAction())) {
                    entry.getKey().onReceive(context, intent);
                }
            }
        });
    }
}
