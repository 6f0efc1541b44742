/*
 * Plays the app's Bluetooth jobs end to end through MainActivity against FireplaceStandIn objects.
 * The jobs are pairing, switching fireplaces, status display, the error dialog, power, disconnect
 * and reconnect, debounced controls, the timer, the temperature unit, and a quick pause and
 * resume. Tests read back each fireplace's state map and commands list, and the label
 * FIRST_VERSION or 42INCHBT picks the control layout. Times given to idle are looper time only;
 * settle is used where a debounce or poll reads the wall clock.
 */
package com.brilera.fireplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.brilera.fireplace.fragment.ControlFragment2;
import com.brilera.fireplace.prefs.Prefs;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FireplaceStandIn;

/** The Bluetooth jobs, run against the fireplace stand-in through MainActivity. */
public class FireplaceJobsTest extends AppHarness {
    private FireplaceStandIn fireplace(int number, String label) {
        // number must be a single digit: 1 gives an address ending in 01 and the name
        // FIREPLACE-01, while 10 would add a third digit to the last group.
        return new FireplaceStandIn("AA:BB:CC:00:00:0" + number, "FIREPLACE-0" + number, -50, label);
    }

    /** A saved, connected fireplace of the given model, switched on. */
    private FireplaceStandIn connected(String label) {
        hintsSeen();
        FireplaceStandIn fireplace = fireplace(1, label);
        fireplace.state.put("po", 1);
        saveHistory(fireplace);
        start();
        return fireplace;
    }

    private long sent(FireplaceStandIn fireplace, String code) {
        // Counts commands whose text contains the quoted code; "Gst" matches the status request
        // {"C":"Gst"}, and the quotes stop a code matching inside a longer one.
        return fireplace.commands.stream().filter(c -> c.contains("\"" + code + "\"")).count();
    }

    @Test
    public void pairingSavesAndConnectsOnlyANearFireplace() {
        hintsSeen();
        start();
        click(R.id.addFpBtn);
        // A fireplace at -70 is not paired: the message stays at readyToPair and no history is
        // saved.
        new FireplaceStandIn("AA:BB:CC:00:00:02", "FIREPLACE-02", -70, "FIRST_VERSION").advertise();
        idle(100);
        assertEquals(main.getString(R.string.readyToPair), text(R.id.pair_message));
        assertNull(Prefs.loadHistory(app));

        FireplaceStandIn near = new FireplaceStandIn("AA:BB:CC:00:00:01", "FIREPLACE-01", -55, "FIRST_VERSION");
        // At -55 the fireplace is saved as the only history entry and connected, and its name
        // becomes the title.
        near.advertise();
        idle(100);
        assertEquals(1, Prefs.loadHistory(app).length);
        assertEquals("AA:BB:CC:00:00:01", Prefs.loadHistory(app)[0].address);
        assertTrue(near.isConnected());
        assertEquals("FIREPLACE-01", title());
        assertTrue(visible(R.id.fireplace_list));
    }

    @Test
    public void pairingFinishesAfterTenSecondsWithRetryAndBack() {
        hintsSeen();
        start();
        click(R.id.addFpBtn);
        assertEquals(main.getString(R.string.searching), text(R.id.myFirePlaces));
        // Ten seconds of looper time ends the search, switching the header to finished and showing
        // retry.
        idle(10_000);
        assertEquals(main.getString(R.string.finished), text(R.id.myFirePlaces));
        assertTrue(visible(R.id.retry_Btn));
        // Retry hides itself and searches again; back then returns to the list and the add button.
        click(R.id.retry_Btn);
        assertFalse(visible(R.id.retry_Btn));
        assertEquals(main.getString(R.string.searching), text(R.id.myFirePlaces));
        click(R.id.backBtn);
        assertTrue(visible(R.id.fireplace_list));
        assertTrue(visible(R.id.addFpBtn));
    }

    @Test
    public void connectsToTheFirstSavedFireplaceThenToATappedOne() {
        hintsSeen();
        FireplaceStandIn first = fireplace(1, "FIRST_VERSION");
        FireplaceStandIn second = fireplace(2, "42INCHBT");
        // The second fireplace's state is what the 42INCHBT layout shows after the switch; for
        // example, 40 in tt reads as control_temp_hi.
        second.state.put("po", 1);
        second.state.put("tt", 40);
        saveHistory(first, second);
        start();
        // With two saved fireplaces, start connects to the first one and asks it for status.
        assertTrue(first.isConnected());
        assertEquals("FIREPLACE-01", title());
        assertTrue(sent(first, "Gst") > 0);

        ListView list = main.findViewById(R.id.fireplace_list);
        // Tapping row 1 connects the second fireplace and drops the first.
        list.performItemClick(null, 1, 1);
        idle(100);
        assertTrue(second.isConnected());
        assertFalse(first.isConnected());
        assertEquals("FIREPLACE-02", title());
        assertTrue(sent(second, "Gst") > 0);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content) instanceof ControlFragment2);
        assertEquals(main.getString(R.string.control_temp_hi), text(R.id.btn2_level));
    }

    @Test
    public void statusValuesReachTheControlTab() {
        FireplaceStandIn fireplace = connected("FIRST_VERSION");
        // Before any change, the fire level reads F0.
        assertEquals("F0", text(R.id.fire_level));
        fireplace.state.put("fl", 3);
        fireplace.state.put("ll", 2);
        fireplace.state.put("tt", 31);
        // sendStatus pushes the changed state, and within 100 ms the control tab shows it; 31 in
        // tt shows control_temp_on.
        fireplace.sendStatus();
        idle(100);
        assertEquals("F3", text(R.id.fire_level));
        assertEquals("L2", text(R.id.wood_level));
        assertEquals(main.getString(R.string.control_temp_on), text(R.id.temp_level));
    }

    @Test
    public void theSecondModelSwapsInItsControlLayout() {
        FireplaceStandIn fireplace = connected("42INCHBT");
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content) instanceof ControlFragment2);
        fireplace.state.put("tt", 40);
        fireplace.sendStatus();
        idle(100);
        assertEquals(main.getString(R.string.control_temp_hi), text(R.id.btn2_level));
    }

    @Test
    public void anErrorShowsTheDialogWhoseReconnectReconnects() {
        hintsSeen();
        FireplaceStandIn fireplace = fireplace(1, "FIRST_VERSION");
        fireplace.state.put("ERR", 1);
        saveHistory(fireplace);
        start();
        // An ERR value of 1 in the first status brings up the error dialog right after start.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.error_one_title), shadowOf(dialog).getTitle().toString());

        // Cleared before the reconnect, so the next status does not raise the dialog again.
        fireplace.state.put("ERR", 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The link is down 100 ms after the click and back within 5 s, with the title again the
        // saved name.
        idle(100);
        assertFalse(fireplace.isConnected());
        idle(5_000);
        assertTrue(fireplace.isConnected());
        assertEquals("FIREPLACE-01", title());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void powerFromTheMenuAndADisconnectWhenNothingAnswers() {
        FireplaceStandIn fireplace = connected("FIRST_VERSION");
        fireplace.state.put("po", 0);
        fireplace.sendStatus();
        idle(100);
        // With po at 0, clicking power_off leaves po at 1 and Prefs.isPowerOn true; power_on then
        // returns them to 0 and false.
        shadowOf(main).clickMenuItem(R.id.power_off);
        idle(100);
        assertEquals(1, (int) fireplace.state.get("po"));
        assertTrue(Prefs.isPowerOn(main));

        shadowOf(main).clickMenuItem(R.id.power_on);
        idle(100);
        assertEquals(0, (int) fireplace.state.get("po"));
        assertFalse(Prefs.isPowerOn(main));

        // With answering off, the link still stands 4 s after the command and is gone by 5.1 s,
        // and the title falls back to main_disconnect.
        fireplace.answering = false;
        shadowOf(main).clickMenuItem(R.id.power_off);
        idle(4_000);
        assertTrue(fireplace.isConnected());
        idle(1_100);
        assertFalse(fireplace.isConnected());
        assertEquals(main.getString(R.string.main_disconnect), title());
    }

    @Test
    public void theDisconnectRowDropsTheLinkAndAReconnectPollsOnce() throws InterruptedException {
        FireplaceStandIn fireplace = connected("FIRST_VERSION");
        assertTrue(visible(R.id.disconnect_layout));
        // The disconnect row hides itself, sets the title to main_disconnect and blanks the wood
        // level to control_hide.
        click(R.id.disconnect_layout);
        idle(100);
        assertFalse(fireplace.isConnected());
        assertFalse(visible(R.id.disconnect_layout));
        assertEquals(main.getString(R.string.main_disconnect), title());
        assertEquals(main.getString(R.string.control_hide), text(R.id.wood_level));

        ListView list = main.findViewById(R.id.fireplace_list);
        // Tapping the saved row reconnects; 15.5 s of real and looper time then bring exactly one
        // more status request.
        list.performItemClick(null, 0, 0);
        idle(100);
        assertTrue(fireplace.isConnected());
        long asked = sent(fireplace, "Gst");
        settle(15_500);
        assertEquals(asked + 1, sent(fireplace, "Gst"));
    }

    @Test
    public void aControlChangeReachesTheFireplaceAfterTheDebounce() throws InterruptedException {
        FireplaceStandIn fireplace = connected("FIRST_VERSION");
        // Three clicks within 150 ms send nothing. After 300 ms more, exactly one wood command has
        // gone out and no fire command, and ll ends at 2.
        click(R.id.wood_increase);
        click(R.id.wood_increase);
        click(R.id.fire_increase);
        idle(150);
        assertEquals(0, sent(fireplace, "Sll"));
        settle(300);
        assertEquals(1, sent(fireplace, "Sll"));
        assertEquals(0, sent(fireplace, "Sfl"));
        assertEquals(2, (int) fireplace.state.get("ll"));
        assertEquals("L2", text(R.id.wood_level));

        // A theme step plus a temperature step leave tc at 2 and send no Stt.
        click(R.id.theme_increase);
        click(R.id.temp_increase);
        settle(300);
        assertEquals(2, (int) fireplace.state.get("tc"));
        assertEquals(0, sent(fireplace, "Stt"));

        // Two more theme steps reach tc 4, where the flame views fire_y, fire_b and fire_yb all
        // show.
        click(R.id.theme_increase);
        click(R.id.theme_increase);
        settle(300);
        assertEquals(4, (int) fireplace.state.get("tc"));
        assertTrue(visible(R.id.fire_y) && visible(R.id.fire_b) && visible(R.id.fire_yb));

        // Leaving 4 and coming back leaves an animation on fire_y, the style-4 fade cycle.
        click(R.id.theme_decrease);
        settle(300);
        click(R.id.theme_increase);
        settle(300);
        assertEquals(4, (int) fireplace.state.get("tc"));
        assertNotNull(main.findViewById(R.id.fire_y).getAnimation());
    }

    @Test
    public void controlsSendNothingWhileOff() throws InterruptedException {
        FireplaceStandIn fireplace = connected("FIRST_VERSION");
        // With the fireplace reported off, a wood click sends nothing and the level shows
        // control_hide.
        fireplace.state.put("po", 0);
        fireplace.sendStatus();
        idle(100);
        click(R.id.wood_increase);
        settle(300);
        assertEquals(0, sent(fireplace, "Sll"));
        assertEquals(main.getString(R.string.control_hide), text(R.id.wood_level));
    }

    @Test
    public void theSecondModelsControlsReachTheFireplace() throws InterruptedException {
        FireplaceStandIn fireplace = connected("42INCHBT");
        // On the second model, one btn2 step sets tt to 24, shown with control_temp_c. The btn and
        // btn4 steps then set Sls to 1 and Mfs to 2, and the btn4 level reads C2.
        click(R.id.btn2_increase);
        settle(300);
        assertEquals(24, (int) fireplace.state.get("tt"));
        assertEquals(main.getString(R.string.control_temp_c, 24), text(R.id.btn2_level));
        click(R.id.btn_increase);
        settle(300);
        click(R.id.btn4_increase);
        settle(300);
        assertEquals(1, (int) fireplace.state.get("Sls"));
        assertEquals(2, (int) fireplace.state.get("Mfs"));
        assertEquals("C2", text(R.id.btn4_level));
    }

    @Test
    public void theTimerStartsWithItsSecondsAndStops() throws InterruptedException {
        FireplaceStandIn fireplace = connected("FIRST_VERSION");
        click(R.id.tab_timer);
        // Two hour steps and one minute step show 02:30, and start sends 2*3600 + 30*60 = 9000
        // seconds with tr set to 1.
        click(R.id.timer_time_h_up);
        click(R.id.timer_time_h_up);
        click(R.id.timer_time_m_up);
        assertEquals("02", text(R.id.timer_time_h));
        assertEquals("30", text(R.id.timer_time_m));
        click(R.id.timer_start);
        idle(100);
        assertEquals(9000, (int) fireplace.state.get("ts"));
        assertEquals(1, (int) fireplace.state.get("tr"));
        assertTrue(visible(R.id.timer_stop));

        // Stop sends 0 seconds and brings the start button back.
        click(R.id.timer_stop);
        idle(100);
        assertEquals(0, (int) fireplace.state.get("ts"));
        assertTrue(visible(R.id.timer_start));

        // A stored 1800 s timer started 31 minutes ago has run out. Switching tabs away and back
        // shows 00:00 while it is still marked running, and within 1.5 s the tab stops it.
        Prefs.setTimerSeconds(1800, main);
        Prefs.setTimerInfoTime(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(31), main);
        Prefs.setRunning(true, main);
        click(R.id.tab_control);
        click(R.id.tab_timer);
        assertEquals("00", text(R.id.timer_time_h));
        assertEquals("00", text(R.id.timer_time_m));
        assertTrue(visible(R.id.timer_stop));
        settle(1_500);
        assertFalse(Prefs.isRunning(main));
        assertTrue(visible(R.id.timer_start));
    }

    @Test
    public void theUnitChangeSendsTheUnitThenTheConvertedTemperature() {
        FireplaceStandIn fireplace = connected("FIRST_VERSION");
        click(R.id.tab_settings);
        assertTrue(main.findViewById(R.id.temp_unit_f).isEnabled());
        // Switching to F sends Stu and then the converted temperature: Stu is the second-to-last
        // command, tu becomes 0 and tt becomes 70.
        click(R.id.temp_unit_f);
        idle(300);
        assertEquals(0, (int) fireplace.state.get("tu"));
        assertEquals(70, (int) fireplace.state.get("tt"));
        assertTrue(fireplace.commands.get(fireplace.commands.size() - 2).contains("Stu"));
        assertEquals("1.0.0", text(R.id.version));
    }

    @Test
    public void theSecondModelTakesTheUnitsTableAtTheSameIndex() {
        FireplaceStandIn fireplace = connected("42INCHBT");
        // From 27 in tt, switching the second model to F sends 80.
        fireplace.state.put("tt", 27);
        fireplace.sendStatus();
        idle(100);
        click(R.id.tab_settings);
        click(R.id.temp_unit_f);
        idle(300);
        assertEquals(80, (int) fireplace.state.get("tt"));
    }

    @Test
    public void aQuickResumeShowsTheMaskLocksAndReconnectsAfterTheDelay() throws InterruptedException {
        FireplaceStandIn fireplace = connected("FIRST_VERSION");
        // Pausing drops the link within 100 ms. Resuming 1.1 s later shows the mask and locks the
        // buttons, so a wood click sends nothing.
        controller.pause();
        idle(100);
        assertFalse(fireplace.isConnected());
        idle(1_000);
        controller.resume();
        idle(100);
        assertTrue(visible(R.id.reconnect_progressbar_mask));
        assertTrue(Prefs.buttonsLocked);
        click(R.id.wood_increase);
        settle(300);
        assertEquals(0, sent(fireplace, "Sll"));

        // Within 5 s the app reconnects, unlocks the buttons and hides the mask, and the title
        // returns to the saved name.
        idle(5_000);
        assertTrue(fireplace.isConnected());
        assertFalse(Prefs.buttonsLocked);
        assertFalse(visible(R.id.reconnect_progressbar_mask));
        assertEquals("FIREPLACE-01", title());
    }
}
