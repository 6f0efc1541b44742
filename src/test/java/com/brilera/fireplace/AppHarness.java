/*
 * Base for the Robolectric tests that drive MainActivity. Before each test it grants the location
 * and Bluetooth scan and connect permissions, turns the shadow adapter on, unlocks buttons in
 * Prefs and pauses the choreographer. Subclasses then save history or mark hints, call start, and
 * step time with idle or settle. With frames paused, the main looper's clock moves only through
 * idle, which every helper that acts on the screen calls afterwards.
 */
package com.brilera.fireplace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brilera.fireplace.main.MainActivity;
import com.brilera.fireplace.model.SavedDevice;
import com.brilera.fireplace.prefs.Prefs;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import standin.FireplaceStandIn;

/** What the job tests share: a phone with Bluetooth on, and MainActivity started as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Prefs.buttonsLocked is static, so a test that leaves it true would otherwise lock the
        // next test's controls.
        Prefs.buttonsLocked = false;
        // Frames follow the looper's clock; else the style-4 fade cycle runs the clock on for ever.
        ShadowChoreographer.setPaused(true);
    }

    /** Marks every first-run hint as seen, for tests that are not about them. */
    protected void hintsSeen() {
        Prefs.setOpenDrawerTutorialShown(true, app);
        Prefs.setAddButtonTutorialShown(true, app);
        Prefs.setTimeoutHintShown(true, app);
        Prefs.setConnectedCount(2, app);
        Prefs.setMainV1ControlCount(2, app);
        Prefs.setMainV2ControlCount(2, app);
    }

    protected void saveHistory(FireplaceStandIn... fireplaces) {
        SavedDevice[] devices = new SavedDevice[fireplaces.length];
        for (int i = 0; i < fireplaces.length; i++) {
            devices[i] = new SavedDevice();
            // Each entry takes the device's address and name and uses the name as its display
            // name, so titles read like FIREPLACE-01.
            devices[i].address = fireplaces[i].device.getAddress();
            devices[i].name = fireplaces[i].device.getName();
            devices[i].displayName = devices[i].name;
        }
        Prefs.saveHistory(devices, app);
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // 300 ms of looper time lets the connection made at start, and the first status, arrive
        // before the test looks.
        idle(300);
        return main;
    }

    /** Lets the main looper's clock run on in small steps, as the paused frames follow the clock. */
    protected static void idle(long millis) {
        // Steps of 5 ms keep frames and posted work in order; idle(12) runs steps of 5, 5 and 2
        // ms.
        for (long step = 0; step < millis; step += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(5, millis - step)));
        }
    }

    /** Lets real time pass too, for the control debounce, which reads the wall clock. */
    protected static void settle(long millis) throws InterruptedException {
        // Sleeps first so wall-clock checks see the time pass, then advances the looper by the
        // same amount.
        Thread.sleep(millis);
        idle(millis);
    }

    /** Waits for work done off the main thread (the version check). */
    protected static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries, each a 50 ms real sleep plus 10 ms of looper time, about five seconds
        // in all; the last check is then returned.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(10);
        }
        return condition.getAsBoolean();
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        main.findViewById(id).performClick();
        // 10 ms lets the work the click posted run.
        idle(10);
    }

    protected boolean visible(int id) {
        View view = main.findViewById(id);
        // A missing view counts as not visible rather than failing.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    protected String title() {
        return text(R.id.main_top_title);
    }
}
