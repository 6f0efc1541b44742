/*
 * Checks the round trip between MainActivity and DeviceScanActivity. The menu item starts the scan
 * for a result with request code 660, and the test builds the scan activity from that intent,
 * advertises fireplaces, picks a row and feeds the result back with receiveResult. A saved
 * fireplace comes back as its history index, and the history keeps its length. A new fireplace
 * needs a name from the naming dialog and is appended under it. Each pick ends with MainActivity
 * connected to that fireplace and titled with its display name.
 */
package com.brilera.fireplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilera.fireplace.devicescan.DeviceScanActivity;
import com.brilera.fireplace.model.SavedDevice;
import com.brilera.fireplace.prefs.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FireplaceStandIn;

/** The scan screen started from MainActivity's menu, and its result back in MainActivity. */
public class DeviceScanTest extends AppHarness {
    private ShadowActivity.IntentForResult openScan() {
        shadowOf(main).clickMenuItem(R.id.device_scan);
        // Robolectric only records the started intent, so the test creates the scan activity from
        // it itself.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(660, started.requestCode);
        return started;
    }

    private static void pick(DeviceScanActivity scan, int position) {
        ListView list = scan.findViewById(R.id.device_list);
        // Passes no view, the position, and an id equal to the position.
        list.performItemClick(null, position, position);
        idle(10);
    }

    @Test
    public void aSavedFireplaceIsPickedByItsIndexAndANewOneByItsName() {
        hintsSeen();
        FireplaceStandIn saved = new FireplaceStandIn("AA:BB:CC:00:00:01", "FIREPLACE-01", -50, "FIRST_VERSION");
        FireplaceStandIn fresh = new FireplaceStandIn("AA:BB:CC:00:00:02", "FIREPLACE-02", -80, "FIRST_VERSION");
        saveHistory(saved);
        SavedDevice[] history = Prefs.loadHistory(app);
        // Renaming the stored entry shows that the scan row uses the saved display name rather
        // than the advertised one.
        history[0].displayName = "Living room";
        Prefs.saveHistory(history, app);
        start();
        // Drops the link made at start, so the later connected check follows the scan result.
        click(R.id.disconnect_layout);
        idle(100);

        ShadowActivity.IntentForResult started = openScan();
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, started.intent).setup().get();
        saved.advertise();
        fresh.advertise();
        // saved advertises twice, yet the list holds two rows, so a repeated advertisement adds no
        // row.
        saved.advertise();
        idle(10);
        ListView list = scan.findViewById(R.id.device_list);
        assertEquals(2, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.device_name);
        assertEquals("Living room", row.getText().toString());

        pick(scan, 0);
        assertTrue(scan.isFinishing());
        Intent result = shadowOf(scan).getResultIntent();
        // Index 0 is the position in the saved history, which holds only this fireplace.
        assertEquals(0, result.getIntExtra("EXTRA_TARGET_FIREPLACE", -1));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle(100);
        assertEquals(1, Prefs.loadHistory(app).length);
        assertTrue(saved.isConnected());
        assertEquals("Living room", title());

        started = openScan();
        scan = Robolectric.buildActivity(DeviceScanActivity.class, started.intent).setup().get();
        saved.advertise();
        fresh.advertise();
        idle(10);
        pick(scan, 1);
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming without typing a name leaves the scan open for another try.
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertFalse(scan.isFinishing());

        // Picking again reopens the naming dialog, and confirming with a name finishes the scan
        // with its result.
        pick(scan, 1);
        naming = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(naming).getView()).setText("Den");
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(scan.isFinishing());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        idle(100);
        // The new fireplace is appended at index 1 behind the saved one, with its chosen name and
        // its own address.
        assertEquals(2, Prefs.loadHistory(app).length);
        assertEquals("Den", Prefs.loadHistory(app)[1].displayName);
        assertEquals("AA:BB:CC:00:00:02", Prefs.loadHistory(app)[1].address);
        assertTrue(fresh.isConnected());
        assertEquals("Den", title());
    }
}
