/*
 * Robolectric tests drive the main activity through its start-up checks (network, Bluetooth,
 * location permission, app version), the saved-fireplace list and its long-press menu, the tabs,
 * the first-run hints and the download-complete broadcast. Each test first sets prefs, shadows or
 * saved history, then calls start(), then reads views, dialogs, prefs and started intents. Version
 * checks reach a local VersionServer through the fireplace.version_url system property, and
 * stopServer undoes both after every test. Unless a test checks the hints, it calls hintsSeen()
 * before start() so that no hint covers the screen.
 */
package com.brilera.fireplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;

import com.brilera.fireplace.model.SavedDevice;
import com.brilera.fireplace.prefs.Prefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FireplaceStandIn;
import standin.VersionServer;

/** The jobs of the main screen that need no fireplace answers: start, dialogs, the list, hints. */
public class MainScreenTest extends AppHarness {
    /**
     * Set only by startAgainst, so it stays null in every other test and stopServer must check for
     * that.
     */
    private VersionServer server;

    @After
    public void stopServer() {
        // Clearing the property keeps a later test in the same JVM from reading the address of a
        // server that has already been stopped.
        System.clearProperty("fireplace.version_url");
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Gives null both when no dialog was ever built and when the latest one was dismissed, so
     * assertNull(dialog()) covers both cases.
     */
    private AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Clicks the real button, so the dialog's own listener runs, then idles 50 so the click's
     * effects are in place before the caller asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(50);
    }

    /**
     * Both fireplaces have the same rssi and label and differ only in address and name; history
     * keeps this order, so index 0 is the first list row.
     */
    private FireplaceStandIn[] twoSaved() {
        FireplaceStandIn[] fireplaces = {
                new FireplaceStandIn("AA:BB:CC:00:00:01", "FIREPLACE-01", -50, "FIRST_VERSION"),
                new FireplaceStandIn("AA:BB:CC:00:00:02", "FIREPLACE-02", -50, "FIRST_VERSION")};
        saveHistory(fireplaces);
        return fireplaces;
    }

    @Test
    public void startShowsTheTabsAndTheSavedFireplacesAndConnectsToTheFirst() {
        hintsSeen();
        FireplaceStandIn[] saved = twoSaved();
        start();
        assertEquals("Control", text(R.id.tab_control_text));
        assertEquals("Timer", text(R.id.tab_timer_text));
        assertEquals("Settings", text(R.id.tab_settings_text));
        assertEquals("About Us", text(R.id.tab_aboutus_text));
        ListView list = main.findViewById(R.id.fireplace_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("FIREPLACE-02", ((SavedDevice) list.getAdapter().getItem(1)).displayName);
        // Only the first saved fireplace gets a link at start, and its name becomes the title.
        assertTrue(saved[0].isConnected());
        assertFalse(saved[1].isConnected());
        assertEquals("FIREPLACE-01", title());
    }

    @Test
    public void withNoNetworkADialogThatCannotBeCancelledOffersWifiOrLeave() {
        hintsSeen();
        // A null active network means the app sees no connection at all.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        AlertDialog dialog = dialog();
        assertEquals(main.getString(R.string.request_wifi_turn_on_dialog_title), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // The same dialog takes both buttons: positive opens Wi-Fi settings and keeps the
        // activity, negative finishes it.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    private void startAgainst(String latestVersion) throws Exception {
        hintsSeen();
        // Port 0 lets the system pick a free port, and url() reports the one it chose.
        server = new VersionServer(0, latestVersion, "http://localhost/fireplace.apk");
        System.setProperty("fireplace.version_url", server.url());
        start();
        // Waiting for exactly one served reply shows that the app fetched the version once; the
        // pause and idle then give its handling of the reply time to reach the UI before the
        // caller looks for a dialog.
        assertTrue(await(() -> server.served.get() == 1));
        Thread.sleep(100);
        idle(100);
    }

    @Test
    public void anOlderAppIsAskedToUpdateFromTheApkWithoutPlayServices() throws Exception {
        // "1.0.1" is newer than the app's own "1.0.0" (the About tab shows that value), so an
        // update is offered.
        startAgainst("1.0.1");
        assertTrue(await(() -> dialog() != null));
        AlertDialog dialog = dialog();
        assertEquals(main.getString(R.string.new_updates_available_title), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent update = shadowOf(main).getNextStartedActivity();
        // The intent carries the apk_url from the server reply unchanged.
        assertEquals(Uri.parse("http://localhost/fireplace.apk"), update.getData());
        assertFalse(main.isFinishing());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theSameOrAnOlderVersionOrAReplyWithoutContentAsksNothing() throws Exception {
        // Covers an equal version, an older one and, with null, a reply that has no content field.
        startAgainst("1.0.0");
        assertNull(dialog());
        // The activity is destroyed and the old server stopped before startAgainst replaces the
        // field; stopServer only stops the last server, so without this the earlier ones would
        // keep running.
        controller.pause().stop().destroy();
        server.stop();
        startAgainst("0.9.10");
        assertNull(dialog());
        controller.pause().stop().destroy();
        server.stop();
        startAgainst(null);
        assertNull(dialog());
    }

    private AlertDialog longPressFirst() {
        ListView list = main.findViewById(R.id.fireplace_list);
        // Calls the listener directly for position 0 with a null view, then returns the menu
        // dialog it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void renameNeedsANonBlankNameAndSavesIt() {
        hintsSeen();
        twoSaved();
        start();
        // Item 0 of the long-press menu is rename.
        shadowOf(longPressFirst()).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(rename).getView();
        assertEquals("FIREPLACE-01", name.getText().toString());
        // A name of only spaces disables OK, so a blank name can never be saved.
        name.setText("  ");
        assertFalse(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText(" Living room ");
        assertTrue(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The saved name and the title both lose the spaces around the name.
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Living room", Prefs.loadHistory(app)[0].displayName);
        assertEquals("Living room", title());
    }

    @Test
    public void deleteRemovesTheFireplaceAndClearsTheSelection() {
        hintsSeen();
        FireplaceStandIn[] saved = twoSaved();
        start();
        // Power is set on first so the test can show that deleting the connected fireplace turns
        // it off again.
        Prefs.setPowerOn(true, app);
        // Item 1 of the long-press menu is delete; it acts without a confirm dialog.
        shadowOf(longPressFirst()).clickOnItem(1);
        idle(100);
        assertEquals(1, Prefs.loadHistory(app).length);
        assertEquals("FIREPLACE-02", Prefs.loadHistory(app)[0].name);
        assertFalse(saved[0].isConnected());
        assertFalse(Prefs.isPowerOn(app));
        // With no fireplace selected, the title falls back to the disconnect string.
        assertEquals(main.getString(R.string.main_disconnect), title());
        ListView list = main.findViewById(R.id.fireplace_list);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void theAboutTabShowsTheVersion() {
        hintsSeen();
        start();
        click(R.id.tab_aboutus);
        idle(100);
        assertEquals("1.0.0", text(R.id.about_version));
    }

    @Test
    public void firstRunHintsShowOnceAndBackWaitsForThemAndClosesTheDrawer() {
        // Without hintsSeen() the first-run hints appear; idle(500) gives them time to show.
        start();
        idle(500);
        assertNotNull(main.findViewById(R.id.tv_content));
        // Back while a hint is showing doesn't leave the app.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        click(R.id.tv_dismiss);
        assertTrue(Prefs.isOpenDrawerTutorialShown(app));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        idle(500);
        // Opening the drawer brings up the second hint, the scanning message.
        assertEquals(main.getString(R.string.scanning_Msg), text(R.id.tv_content));
        click(R.id.tv_dismiss);
        assertTrue(Prefs.isAddButtonTutorialShown(app));
        assertNull(main.findViewById(R.id.tv_content));

        // With the drawer open, Back closes it instead of finishing.
        main.onBackPressed();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());
        drawer.openDrawer(Gravity.START);
        idle(500);
        // Each hint shows only once: reopening the drawer shows none.
        assertNull(main.findViewById(R.id.tv_content));
        // The first Back closes the drawer and the second finishes the activity.
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void thePowerHintAfterTheFirstConnectionShowsOnAnotherTabToo() {
        hintsSeen();
        // A count of 1 with a control count of 0 sets up the power hint after the next connection;
        // start's connection raises the count to 2.
        Prefs.setConnectedCount(1, app);
        Prefs.setMainV1ControlCount(0, app);
        twoSaved();
        start();
        click(R.id.tab_timer);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        idle(500);
        drawer.closeDrawer(Gravity.START);
        idle(500);
        // The hint shows after the drawer closes, even though the Timer tab is open, not Control.
        assertEquals(main.getString(R.string.power_control_msg), text(R.id.tv_content));
        assertEquals(2, Prefs.getConnectedCount(app));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndCancelLeaves() {
        hintsSeen();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        // Bluetooth off makes start ask for it through an activity started for result.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Refusing the request finishes the activity.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutLocationTheAppExplainsAndAsks() {
        hintsSeen();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        AlertDialog explain = dialog();
        assertEquals(main.getString(R.string.location_access_required), shadowOf(explain).getTitle().toString());
        press(explain, DialogInterface.BUTTON_POSITIVE);
        idle(10);
        // The explain dialog's OK asks for the permission with request code 776.
        assertEquals(776, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(776, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        // A denied result shows the failure dialog.
        assertEquals(main.getString(R.string.location_access_fail), shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        // Empty result arrays count as a failure too, and the same dialog shows again.
        main.onRequestPermissionsResult(776, new String[0], new int[0]);
        assertEquals(main.getString(R.string.location_access_fail), shadowOf(dialog()).getTitle().toString());
    }

    /**
     * This test never calls start(), so the download broadcast is handled without the main screen
     * running.
     */
    @Test
    public void aFinishedAppDownloadOpensTheInstallerAndOtherDownloadsDoNot() {
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://localhost/fireplace.apk"));
        long id = downloads.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Stores the enqueued id under the prefs key that the broadcast's id is checked against.
        app.getSharedPreferences("fireplace_settings", Context.MODE_PRIVATE).edit().putLong("download_id", id).commit();

        // An id one higher than the stored one starts nothing.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        idle(10);
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(10);
        Intent install = shadowOf(app).getNextStartedActivity();
        // The matching id opens the installer with the Android package MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
