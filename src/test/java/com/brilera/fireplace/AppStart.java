/*
 * Runs the whole app once, outside the assertion tests. It starts a VersionServer, points the
 * app's version check at it through the system property, grants permissions, enables the adapter
 * and creates one FireplaceStandIn. It then plays the -Dsteps list against MainActivity and lets
 * 300 ms pass after each step. Finally it prints every visible, non-empty text of the window and
 * of any showing dialog, draws the window into a PNG and stops the server.
 */
package com.brilera.fireplace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilera.fireplace.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import standin.FireplaceStandIn;
import standin.VersionServer;

/**
 * The start: runs the app the way Robolectric hosts it, with the version server (latest version
 * -Dlatest, 1.0.0 by default) and one fireplace in range (first model), then plays the steps of
 * -Dsteps (comma-separated: click:ID, menu:ID, advertise, wait:MS), prints the texts on the screen
 * and of a dialog showing, and saves target/screen.png.
 * Run with: mvn -q test -Dtest=AppStart [-Dsteps=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        VersionServer server = new VersionServer(0, System.getProperty("latest", "1.0.0"), "http://localhost/fireplace.apk");
        // Set before the activity starts, because the version check reads the property when the
        // task runs.
        System.setProperty("fireplace.version_url", server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Nothing here makes the fireplace advertise; only an advertise step calls advertise.
        FireplaceStandIn fireplace = new FireplaceStandIn("AA:BB:CC:00:00:01", "FIREPLACE-01", -50, "FIRST_VERSION");
        // Frames follow the looper's clock; else the style-4 fade cycle runs the clock on for ever.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        // An empty -Dsteps splits into one empty step, which matches no case and only waits 300
        // ms.
        for (String step : System.getProperty("steps", "").split(",")) {
            String[] parts = step.trim().split(":");
            // Example: click:addFpBtn splits into click and addFpBtn, and the id name resolves
            // through the app's resources; an unknown name resolves to 0. For wait:1500 the lookup
            // on 1500 also gives 0, which that case never uses.
            int id = parts.length > 1 ? activity.getResources().getIdentifier(parts[1], "id", activity.getPackageName()) : 0;
            // Step kinds other than these four are ignored.
            switch (parts[0]) {
                case "click":
                    activity.findViewById(id).performClick();
                    break;
                case "menu":
                    shadowOf(activity).clickMenuItem(id);
                    break;
                case "advertise":
                    fireplace.advertise();
                    break;
                case "wait":
                    idle(Long.parseLong(parts[1]));
                    break;
            }
            idle(300);
        }
        // The decor view is the whole window, so printing and drawing include everything shown in
        // it.
        View screen = activity.getWindow().getDecorView();
        System.out.println("== Screen ==");
        print(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog ==");
            print(dialog.getWindow().getDecorView());
        }
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Saved target/screen.png ==");
        server.stop();
    }

    /** Real time passes with the looper's, since the app reads the wall clock too. */
    private static void idle(long millis) throws InterruptedException {
        // Each step sleeps 50 ms of real time per 50 ms of looper time, so idle(500) takes about
        // half a second. Amounts round up to whole steps, e.g. idle(120) runs three of them.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void print(View view) {
        // Hidden views are skipped along with all their children; GONE and INVISIBLE both count as
        // hidden.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
