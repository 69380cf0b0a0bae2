/*
 * Robolectric tests that drive MainActivity's goals and reminders pages and RemindActivity against
 * host.band and host.cloud. After each action they check that the preferences, DBService, the list
 * views, the band's state and the server's records agree. Every test starts signed in with a band
 * under user id 10001. The helpers rebuild MainActivity on a given page, work the wheel popups,
 * hand RemindActivity's result back through the paused main controller, and compare every store
 * after a reminder sync. Several tests hold host.cloud's lock to delay server replies, to check
 * timeouts and teardown while requests are pending.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;

import cn.l28t.portronics.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DBService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Goals, reminders and the steps reminder, against the stand-in band and cloud server. */
@RunWith(RobolectricTestRunner.class)
public class GoalsAndRemindersTest extends ScreenTestBase {

    private static final String UID = "10001";
    /**
     * The controller is kept rather than the activity so tests can pause, restart and resume it
     * around RemindActivity, and so tearDown can destroy it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        signedInWithBand();
        // The goals uploads land on this account, read back as host.cloud.accounts.get(UID).
        ConfigHelper.setCommonSharePref(host.app, "setting", "CURRENT_USERID_ITEM", UID);
    }

    @After
    public void tearDown() {
        // main is null when a test has already destroyed the page itself.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** MainActivity on a page, kept here so it can be paused for RemindActivity and resumed. */
    private void open(String dateType, int index) {
        if (main != null) {
            // The earlier page is destroyed first, so two MainActivity instances never run at once
            // in one test.
            main.pause().stop().destroy();
        }
        main = Robolectric.buildActivity(MainActivity.class, new Intent(host.app, MainActivity.class)
                .putExtra("dateType", dateType).putExtra("index", index)).setup();
        host.current = main.get();
        // Waits up to 10 s for the band connection, then idles 2 s before the test acts.
        assertTrue(host.waitFor(host.band::isConnected, 10000));
        host.idle(2000);
    }

    private int intPref(String key) {
        return (Integer) ConfigHelper.getSharePref(host.app, "setting", key, ConfigHelper.DATA_INT);
    }

    private PopupWindow popup() {
        // The wheel editors are popups, so the latest one the app showed is the wheel just opened.
        return shadowOf(host.app).getLatestPopupWindow();
    }

    /** Scrolls the open wheel to item and lets it settle. */
    private void wheel(int item) {
        ((WheelView) popup().getContentView().findViewById(R.id.pop_wheel)).setCurrentItem(item, true);
        // The scroll is animated; 600 ms of idle time lets it finish, so a save reads item and not
        // an in-between value.
        host.idle(600);
    }

    private void popupClick(int id) {
        popup().getContentView().findViewById(id).performClick();
        host.idle(100);
    }

    @Test
    public void goalsSavedSentToBandAndServerShownOnDashboardCancelKeepsThem() throws Exception {
        open("settings_goals_item_key", 2);
        host.click(R.id.rl_step);
        // Item 9 gives 10000 steps, just as item 6 of the sleep wheel below gives 7 h.
        wheel(9);
        popupClick(R.id.WheelSave);
        // Only the step goal asks for confirmation here; the sleep save below goes out without
        // yes().
        yes();
        assertTrue(host.waitFor(() -> intPref("total_target_steps_key") == 10000, 20000));
        assertEquals(10000, host.band.stepGoal);
        // The server keeps the step goal under "stepsTarget".
        assertEquals(10000, (int) host.cloud.accounts.get(UID).goals.get("stepsTarget"));

        host.click(R.id.rl_sleep);
        wheel(6);
        popupClick(R.id.WheelSave);
        assertTrue(host.waitFor(() -> intPref("total_target_sleep_key") == 7, 20000));
        assertEquals(7, (int) host.cloud.accounts.get(UID).goals.get("sleepTarget"));

        host.click(R.id.rl_step);
        wheel(2);
        // Cancel must close the popup without storing item 2, so the page and the preference still
        // show 10000.
        popupClick(R.id.WheelCancel);
        assertFalse(popup().isShowing());
        assertEquals("10000", text(R.id.goal_bar_step_val));
        assertEquals("7", text(R.id.goal_bar_sleep_val));
        assertEquals(10000, intPref("total_target_steps_key"));

        ConfigHelper.setSharePref(host.app, "setting", "TEMP_DAYSTEP", 2500);
        // Today's cached step count is seeded with today's date so the dashboard takes 2500 steps
        // from it: 2500 / 10000 is the 25 % checked below.
        ConfigHelper.setSharePref(host.app, "setting", "TEMP_SAVE_DATE",
                new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        open("", 0);
        assertEquals("25% / 10000", text(R.id.dash_steps_goal));
    }

    /** RemindActivity as the fragment starts it: filled in by edit, saved, its result delivered back. */
    private void remindActivity(Consumer<RemindActivity> edit) {
        // Robolectric records the start instead of launching RemindActivity, so the test builds it
        // from that intent.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // main is paused and stopped as it would be underneath RemindActivity.
        main.pause().stop();
        ActivityController<RemindActivity> rc = Robolectric.buildActivity(RemindActivity.class, started.intent).setup();
        edit.accept(rc.get());
        rc.get().findViewById(R.id.remind_save).performClick();
        assertTrue(rc.get().isFinishing());
        main.restart();
        // The result is delivered between restart and resume, the order in which the platform
        // calls onActivityResult before onResume.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(rc.get()).getResultCode(),
                shadowOf(rc.get()).getResultIntent());
        main.resume();
        rc.pause().stop().destroy();
        // Idle time lets the page finish the work that follows the result before the next step.
        host.idle(300);
    }

    private static void fill(RemindActivity a, int type, int hour, int minute, int[] days, String label) {
        ((RadioButton) a.findViewById(type)).setChecked(true);
        TimePicker t = (TimePicker) a.findViewById(R.id.remind_time);
        t.setHour(hour);
        t.setMinute(minute);
        int[] all = {R.id.remind_mon, R.id.remind_tue, R.id.remind_wed, R.id.remind_thu, R.id.remind_fri,
                R.id.remind_sat, R.id.remind_sun};
        // Every day is cleared first so only the given days end up ticked, whatever the form
        // opened with.
        for (int d : all) {
            ((CheckBox) a.findViewById(d)).setChecked(false);
        }
        for (int d : days) {
            ((CheckBox) a.findViewById(d)).setChecked(true);
        }
        ((EditText) a.findViewById(R.id.remind_text)).setText(label);
    }

    /** Waits for the sync's end dialog, then checks list, DBService, band and server hold the same notes. */
    private void assertAgree(String... bandTimes) {
        // A sync ends with the success dialog; the list is only compared after it, since the
        // stores agree only then.
        assertTrue(host.waitFor(() -> host.app.getString(R.string.setting_success).equals(alert())
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        List<RemindNotesData> db = new DBService(host.app).getRemindNotesList();
        ListView list = (ListView) host.current.findViewById(R.id.listview_remind_notes);
        assertEquals(db.size(), list.getAdapter().getCount());
        Map<String, int[]> onBand = new TreeMap<>();
        for (int i = 0; i < db.size(); i++) {
            RemindNotesData d = db.get(i);
            String time = String.format("%02d:%02d", d.remind_time_hours, d.remind_time_minutes);
            assertEquals(d.remind_id, list.getAdapter().getItemId(i));
            assertEquals(time, ((TextView) row(i).findViewById(R.id.textview_remind_time)).getText().toString());
            assertEquals(d.remind_set_ok == 1, ((ToggleButton) row(i).findViewById(R.id.togglebutton)).isChecked());
            // On notes must be status "1" on the server and off notes "0"; the tests use
            // remind_set_ok 2 for off.
            assertEquals(d.remind_set_ok == 1 ? "1" : "0", host.cloud.reminders.get("" + d.remind_id).get("status"));
            if (d.remind_set_ok == 1) {
                // Only on notes are expected on the band: type 4 maps to 1 and any other type to
                // 0xFF, and the week string is parsed as binary, so "0011111" gives 31.
                onBand.put(time, new int[] {d.remind_type == 4 ? 1 : 0xFF, Integer.parseInt(d.remind_week, 2)});
            }
        }
        // The server keeps every note, whether on or off.
        assertEquals(db.size(), host.cloud.reminders.size());
        // The band's times, in its own map order, must equal exactly the times passed; none passed
        // means the band holds no reminder.
        assertEquals(Arrays.asList(bandTimes), new ArrayList<>(host.band.reminders.keySet()));
        for (String t : bandTimes) {
            assertArrayEquals(onBand.get(t), host.band.reminders.get(t));
        }
    }

    private View row(int position) {
        ListView list = (ListView) host.current.findViewById(R.id.listview_remind_notes);
        // getChildAt only sees laid-out rows, so the list is given time to lay out first.
        host.idle(100);
        return list.getChildAt(position);
    }

    @Test
    public void remindersAddEditSwitchOffDeleteAndTheEleventhIsRefused() throws Exception {
        open("remind_item_key", 1);
        host.click(R.id.btn_add);
        remindActivity(a -> fill(a, R.id.remind_type_medicine, 8, 30, new int[] {R.id.remind_mon, R.id.remind_tue,
                R.id.remind_wed, R.id.remind_thu, R.id.remind_fri}, ""));
        yes();
        assertAgree("08:30");
        // Monday to Friday are stored as "0011111": the two leading zeros are Saturday and Sunday.
        assertEquals("0011111", new DBService(host.app).getRemindNotesList().get(0).remind_week);

        host.click(R.id.btn_add);
        remindActivity(a -> fill(a, R.id.remind_type_custom, 21, 0, new int[] {R.id.remind_sun}, "Call mum"));
        yes();
        assertAgree("08:30", "21:00");
        // The newest note is listed first, and the custom type is stored as 6.
        RemindNotesData custom = new DBService(host.app).getRemindNotesList().get(0);
        assertEquals(6, custom.remind_type);
        assertEquals("Call mum", custom.remind_text);

        // edit: the medicine note (second in the list) moves to 08:15
        host.click(R.id.btn_notes_edit);
        ListView list = (ListView) host.current.findViewById(R.id.listview_remind_notes);
        // The medicine note is now at index 1 because the newer custom note lists first.
        list.performItemClick(row(1), 1, list.getAdapter().getItemId(1));
        // Only the minute changes; the hour stays 8.
        remindActivity(a -> ((TimePicker) a.findViewById(R.id.remind_time)).setMinute(15));
        assertAgree("08:15", "21:00");

        // switch the custom note off
        row(0).findViewById(R.id.togglebutton).performClick();
        yes();
        assertAgree("08:15");
        // Switching a note off keeps it in the database with remind_set_ok 2.
        assertEquals(2, new DBService(host.app).getRemindNotesList().get(0).remind_set_ok);

        // delete the medicine note
        host.click(R.id.btn_notes_edit);
        row(1).findViewById(R.id.imagebutton_del).performClick();
        yes();
        assertAgree();
        assertEquals(custom.remind_id, new DBService(host.app).getRemindNotesList().get(0).remind_id);

        DBService db = new DBService(host.app);
        // Nine notes are added straight to the database, bringing the total to ten. The next add
        // must be refused with a toast and start no RemindActivity.
        for (int i = 0; i < 9; i++) {
            RemindNotesData d = new RemindNotesData();
            d.remind_type = 1;
            d.remind_week = "1111111";
            d.remind_set_ok = 2;
            db.saveRemindNotesData(d);
        }
        // The toast record is reset so the check below sees only this click's toast.
        ShadowToast.reset();
        host.click(R.id.btn_add);
        assertEquals(host.app.getString(R.string.notes_max_10), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
    }

    @Test
    public void stepsReminderValuesReachTheBandOnlyWhenOneIsBound() throws Exception {
        // An empty bind id means no band is bound.
        ConfigHelper.setSharePref(host.app, "setting", "CURRENT_BIND_ID_ITEM", "");
        open("remind_item_key", 1);
        host.click(R.id.radiobutton_steps_remind);
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.btn_steps_commit).getVisibility());
        host.click(R.id.togglebutton_time1);
        host.click(R.id.togglebutton_time3);
        host.click(R.id.textview_steps1);
        // Slot 1 takes item 1 and slot 3 takes item 4, stored below as steps_item1 1 and
        // steps_item3 4; together they give the 7000 total.
        wheel(1);
        host.click(R.id.textview_steps3);
        wheel(4);
        assertEquals("7000", text(R.id.textview_target_steps));

        // no band bound: the commit offers to bind one and sends nothing
        host.click(R.id.btn_steps_commit);
        assertEquals(host.app.getString(R.string.no_band_bound), alert());
        assertEquals(2, PublicData.Is2ActivityIndex);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Nothing reached the band without a bound id.
        assertNull(host.band.stepTargets);

        ConfigHelper.setSharePref(host.app, "setting", "CURRENT_BIND_ID_ITEM", BAND);
        host.click(R.id.btn_steps_commit);
        assertTrue(host.waitFor(() -> intPref("steps_item3") == 4, 10000));
        // cumulative shares 28 % and 100 % at slots 1 and 3, total 7000, slots 1 and 3 on
        assertArrayEquals(new int[] {28, 0, 100, 0, 7000, 1, 0, 1, 0}, host.band.stepTargets);
        assertEquals(1, intPref("steps_item1"));
        assertTrue((Boolean) ConfigHelper.getSharePref(host.app, "setting", "current_togglebutton_time3", ConfigHelper.DATA_BOOLEAN));
        assertEquals(host.app.getString(R.string.setting_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReminderTheBandRefusesStaysOffEverywhere() throws Exception {
        // host.band is told to refuse with 0x40, so the reminder order fails.
        host.band.failWith(0x40);
        open("remind_item_key", 1);
        host.click(R.id.btn_add);
        remindActivity(a -> fill(a, R.id.remind_type_sport, 7, 5, new int[] {R.id.remind_sat}, ""));
        yes();
        assertTrue(host.waitFor(() -> host.app.getString(R.string.setting_failed).equals(alert())
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
        RemindNotesData d = new DBService(host.app).getRemindNotesList().get(0);
        // The refused note is kept but stored off, shown unchecked and never sent to the server.
        assertEquals(2, d.remind_set_ok);
        assertFalse(((ToggleButton) row(0).findViewById(R.id.togglebutton)).isChecked());
        assertTrue(host.cloud.reminders.isEmpty());
    }

    @Test
    public void aClearAllReplyRestoresEachNoteOnTheBandWithoutHoldingTheScreen() throws Exception {
        DBService db = new DBService(host.app);
        // Two notes are saved as on, every day, before the page opens.
        for (int[] t : new int[][] {{6, 45}, {22, 10}}) {
            RemindNotesData d = new RemindNotesData();
            d.remind_type = 4;
            d.remind_time_hours = t[0];
            d.remind_time_minutes = t[1];
            d.remind_week = "1111111";
            d.remind_set_ok = 1;
            db.saveRemindNotesData(d);
        }
        open("remind_item_key", 1);
        host.click(R.id.radiobutton_steps_remind);
        host.click(R.id.btn_steps_commit);
        // The steps commit must reach the band before the clear-all reply is injected.
        assertTrue(host.waitFor(() -> host.band.stepTargets != null, 10000));
        host.idle(300);

        // the band's success reply to a clear-all order (0x21), as BluetoothLeService passes it on
        host.app.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothLeService.EXTRA_DATA, new byte[] {0x6E, 0x01, 0x01, 0x21, 0x00, (byte) 0x8F}));
        // Wall-clock time is measured around 100 ms of idling; if the main thread waited 2 s
        // between notes, this would exceed 2000 ms.
        long start = System.currentTimeMillis();
        host.idle(100);
        // the notes go out one by one, but the screen does not wait the 2 s between them
        assertTrue(System.currentTimeMillis() - start < 2000);
        // The two notes still arrive, one by one, within 15 s.
        assertTrue(host.waitFor(() -> host.band.reminders.size() == 2, 15000));
        assertEquals(Arrays.asList("06:45", "22:10"), new ArrayList<>(host.band.reminders.keySet()));
    }

    @Test
    public void editedGoalsOutOfTheWheelsOrEmptyAreKeptOrClampedAndTheNextSyncSendsThem() throws Exception {
        open("settings_goals_item_key", 2);
        host.click(R.id.btn_notes_edit);
        // Values beyond the wheels' range, and an empty box, are typed straight into the edit
        // fields.
        host.type(R.id.et_goal_bar_step_val, "150000");
        host.type(R.id.et_goal_bar_distance_val, "12");
        host.type(R.id.et_goal_bar_calories_val, "");
        host.type(R.id.et_goal_bar_sleep_val, "30");
        host.click(R.id.btn_notes_edit_ok);
        // The typed 150000 is first stored as is; the sync below clamps it.
        assertEquals(150000, intPref("total_target_steps_key"));
        assertEquals(350, intPref("total_target_calories_key")); // the emptied box keeps its goal
        assertEquals("350", text(R.id.goal_bar_calories_val));

        host.click(R.id.btn_right_bluetooth);
        yes();
        // the wheels' ends: 100000 steps (99999 on the band) and 24 h of sleep
        assertTrue(host.waitFor(() -> intPref("total_target_steps_key") == 100000, 20000));
        // The band gets 99999 steps, 350 calories and the distance goal of 12 as 12000.
        assertArrayEquals(new int[] {99999, 350, 12000}, new int[] {host.band.stepGoal, host.band.calorieGoal, host.band.distanceGoal});
        Map<String, Integer> goals = host.cloud.accounts.get(UID).goals;
        // The server gets 100000 steps and 24 h of sleep after clamping, with the other goals as
        // stored.
        assertEquals(Arrays.asList(60, 350, 12, 24, 100000), new ArrayList<>(goals.values())); // sorted by name
        // The typed 30 h of sleep is clamped to 24 in the preferences as well.
        assertEquals(24, intPref("total_target_sleep_key"));
    }

    @Test
    public void aSyncRetriedSoonAfterAFailedOneIsNotEndedByTheFailedOnesTimeout() throws Exception {
        open("settings_goals_item_key", 2);
        host.click(R.id.rl_step);
        // Saving without scrolling keeps the wheel's current item, which reaches the band as 7000
        // below.
        popupClick(R.id.WheelSave);
        long start = SystemClock.uptimeMillis();
        String failed = host.app.getString(R.string.setting_failed);
        synchronized (host.cloud) { // the stand-in answers under its lock: here the upload gives up after 10 s
            yes();
            assertTrue(host.waitFor(() -> host.band.stepGoal == 7000, 10000));
            // Sleeping 12 s inside the lock outlasts the upload's 10 s limit, so the failure
            // dialog appears while the reply is still held back.
            Thread.sleep(12000);
            assertTrue(host.waitFor(() -> failed.equals(alert()), 5000));
        }
        // Less than 10 s of SystemClock uptime has passed even though the thread slept 12 s, so
        // the failed sync's 15 s timeout is still pending when the retry starts.
        assertTrue(SystemClock.uptimeMillis() < start + 10000);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        host.click(R.id.rl_step); // the user tries again at once; the cloud answers after the first sync's 15 s
        popupClick(R.id.WheelSave);
        synchronized (host.cloud) {
            yes();
            // The lock is held until 500 ms past the first sync's 15 s mark, so that timeout fires
            // while the retry is still waiting.
            host.idle(start + 15500 - SystemClock.uptimeMillis());
        }
        // The old sync's timeout must not show a failure over the retry, which then succeeds and
        // stores 7000 on the server.
        assertFalse(failed.equals(alert()));
        assertTrue(host.waitFor(() -> host.app.getString(R.string.success).equals(alert()), 20000));
        assertEquals(7000, (int) host.cloud.accounts.get(UID).goals.get("stepsTarget"));
    }

    @Test
    public void leavingTheGoalsWhileTheirUploadRunsCrashesNothing() throws Exception {
        open("settings_goals_item_key", 2);
        host.click(R.id.rl_step);
        popupClick(R.id.WheelSave);
        assertNull(crashDuring(() -> {
            synchronized (host.cloud) { // the server answers once the page is gone
                yes();
                assertTrue(host.waitFor(() -> host.band.stepGoal == 7000, 10000));
                host.idle(500);
                // The page is destroyed while the server is held back; main is set to null so
                // tearDown does not destroy it again.
                main.pause().stop().destroy();
                main = null;
            }
            // Once the lock is released the upload completes; the account entry shows the server
            // handled it after the page was gone.
            assertTrue(host.waitFor(() -> host.cloud.accounts.containsKey(UID), 10000));
        }));
    }
}
