package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import apps.utils.ConfigHelper;

import cn.l28t.portronics.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;

import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;

/**
 * The settings pages through the app's own screens: a signed-in account on the cloud stand-in and
 * its band bound, the stand-in band connected through BluetoothLeService.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest extends ScreenTestBase {

    /**
     * The account setUp signs in with. Tests read its profile and password after a save to see
     * what reached the server.
     */
    private CloudServer.Account account;

    @Before
    public void setUp() throws Exception {
        // The birthday, gender and weight put here are what the profile page loads. They reappear
        // as 0, 1990, 5, 20 in the band's userInfo and as "5 / 20 / 1990" on the date row.
        account = account(host.cloud, "30001", "erin@example.com", "secret1");
        account.watchId = BAND;
        account.profile.put("nickName", "Erin");
        account.profile.put("gender", "0");
        account.profile.put("birthDay", "1990-5-20");
        account.profile.put("weight", "65");
        account.profile.put("weightUnit", "0");
        host.cloud.bindings.put(BAND, account.userId);
        ConfigHelper.setSharePref(host.app, "setting", "MAC_KEY", host.band.address);
        signIn(account.password);
        assertTrue(host.followWhenStarted(10000) instanceof MainActivity);
    }

    /**
     * Leaves LoginActivity in front. Callers wait for MainActivity, or for a login_failed toast,
     * to learn the outcome.
     */
    private void signIn(String password) throws Exception {
        host.launch(new Intent(host.app, LoginActivity.class));
        host.type(R.id.login_username, account.userName);
        host.type(R.id.login_password, password);
        host.click(R.id.btn_login);
    }

    /** Opens the settings list and taps a row; returns the page shown. */
    private Fragment open(int row) throws Exception {
        // A new MainActivity on slot 2 each time, so the tapped row belongs to a fresh settings
        // list.
        host.launch(new Intent(host.app, MainActivity.class).putExtra("dateType", "settings_item_key").putExtra("index", 2));
        host.click(row);
        host.follow();
        return shown();
    }

    private boolean flag(String key) {
        // Reads a boolean from the same "setting" preferences file the pages write.
        return (Boolean) ConfigHelper.getSharePref(host.app, "setting", key, ConfigHelper.DATA_BOOLEAN);
    }

    private String string(int id) {
        return host.app.getString(id);
    }

    /** Opens a height or weight popup, turns one wheel (scrolled, as a finger does) and saves. */
    private void wheel(int row, int wheel, int item, int save) {
        host.click(row);
        // The popup is found as Robolectric's latest popup window, so wheel() must run right after
        // the row tap that opens it.
        View pop = shadowOf(host.app).getLatestPopupWindow().getContentView();
        ((WheelView) pop.findViewById(wheel)).setCurrentItem(item, true);
        host.idle(1000);
        pop.findViewById(save).performClick();
        host.idle(100);
    }

    /** Runs SynBaseInfoActivity, which Save opened, and hands its result back to the profile page. */
    private int bandSync() throws Exception {
        Activity main = host.current;
        // follow() moves host.current to the sync screen. main is kept so the result can be
        // delivered to it and host.current can be set back to it.
        Activity syn = host.follow();
        assertTrue(syn instanceof SynBaseInfoActivity);
        // Waits up to 20 s for the sync screen to finish by itself after talking to the band.
        assertTrue(host.waitFor(syn::isFinishing, 20000));
        int result = shadowOf(syn).getResultCode();
        // Hands the finished screen's result code and data back to the profile page.
        shadowOf(main).receiveResult(syn.getIntent(), result, shadowOf(syn).getResultIntent());
        host.current = main;
        host.idle(100);
        return result;
    }

    @Test
    public void profileKeepsHeightAndWeightAndImperialReachesBandAndServer() throws Exception {
        open(R.id.setting_my_profile);
        // Wheel items are offsets from the first entry, so 175 cm is item 85 with the height wheel
        // starting at 90. In the same way, 70 kg below is item 40 with the weight wheel starting
        // at 30.
        wheel(R.id.layout_height, R.id.pop_height_int, 175 - 90, R.id.HeightWheelSave);
        wheel(R.id.layout_weight, R.id.pop_weight_int, 70 - 30, R.id.WeightWheelSave);
        assertEquals("175.0 cm", text(R.id.height_textview));
        assertEquals("70.0 kg", text(R.id.weight_textview));
        // A save that leaves the unit unchanged skips SynBaseInfoActivity. The new values show up
        // in the "info_height" and "info_weight" preferences and in the account's profile.
        host.click(R.id.tv_save); // the unit is unchanged: to the server only
        assertTrue(host.waitFor(() -> "175.0".equals(pref("info_height")), 10000));
        assertEquals("175.0", account.profile.get("height"));
        assertEquals("70.0", account.profile.get("weight"));
        assertEquals("70.0", pref("info_weight"));

        // Imperial on the height popup's unit wheel converts both values; Save goes to the band.
        wheel(R.id.layout_height, R.id.pop_height_unit, 0, R.id.HeightWheelSave);
        // 175 cm is 68.9 in, shown as 5'9", and 70 kg is shown as 154.3 lbs. The profile stores
        // the height as "69" with heightUnit "1".
        assertEquals("5'9\" ft in", text(R.id.height_textview));
        assertEquals("154.3 lbs", text(R.id.weight_textview));
        host.click(R.id.tv_save);
        assertEquals(333, bandSync());
        // The last field is kilograms times 100, taken from the shown 154.3 lbs, so it comes to
        // 6999 rather than 7000.
        assertArrayEquals(new int[] {0, 1990, 5, 20, 175, 6999}, host.band.userInfo);
        assertEquals(0x02, host.band.timeFormat & 0x02); // miles
        assertTrue(host.waitFor(() -> "0".equals(pref("heightunit")), 10000));
        assertEquals("69", account.profile.get("height"));
        assertEquals("1", account.profile.get("heightUnit"));
        assertEquals("154.3", account.profile.get("weight"));
        assertEquals(string(R.string.revisedsuccessfully), alert());

        // Back to metric: the band gets the kilograms the page shows.
        wheel(R.id.layout_height, R.id.pop_height_unit, 1, R.id.HeightWheelSave);
        // Converting back yields 69.9 kg. The band then gets 6990, which matches the shown value
        // and not the earlier 70.
        assertEquals("69.9 kg", text(R.id.weight_textview));
        host.click(R.id.tv_save);
        assertEquals(333, bandSync());
        assertEquals(6990, host.band.userInfo[5]);
        assertEquals(0, host.band.timeFormat & 0x02);
    }

    @Test
    public void imperialFromTheHeightPopupSavesUnderACommaDecimalLocale() throws Exception {
        Locale was = Locale.getDefault();
        // Germany formats decimals with a comma. The weight must still show as "154.3 lbs" and
        // reach the band as 6999. The finally block restores the default locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            open(R.id.setting_my_profile);
            wheel(R.id.layout_weight, R.id.pop_weight_int, 70 - 30, R.id.WeightWheelSave);
            wheel(R.id.layout_height, R.id.pop_height_unit, 0, R.id.HeightWheelSave);
            assertEquals("154.3 lbs", text(R.id.weight_textview));
            host.click(R.id.tv_save);
            assertEquals(333, bandSync());
            assertEquals(6999, host.band.userInfo[5]);
        } finally {
            Locale.setDefault(was);
        }
    }

    @Test
    public void profileRefusesAnEmptyNameAFutureBirthdayAndABandThatFails() throws Exception {
        open(R.id.setting_my_profile);
        // An empty name is refused with an alert, before anything is sent.
        host.type(R.id.edittext_name, "");
        host.click(R.id.tv_save);
        assertEquals(string(R.string.reg_username_null), alert());

        host.type(R.id.edittext_name, "Erin");
        host.click(R.id.layout_birthdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picks 1 January of next year. The page answers with a toast and keeps the old date on
        // its row.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertEquals(string(R.string.base_seeting_data_error), ShadowToast.getTextOfLatestToast());
        assertEquals("5 / 20 / 1990", text(R.id.tv_date_show));

        // Makes the band fail the next request. Switching the weight unit then forces Save through
        // the band sync, whose result code in this case is 1112 instead of 333.
        host.band.failWith(0x0C);
        wheel(R.id.layout_weight, R.id.pop_weight_unit, 0, R.id.WeightWheelSave);
        host.click(R.id.tv_save);
        assertEquals(1112, bandSync());
        host.idle(500);
        assertEquals(string(R.string.again), ShadowToast.getTextOfLatestToast());
        // After the failure the stored unit stays "1", the value it holds while the units are
        // metric, and the account has no userName key because no upload ran.
        assertEquals("1", pref("heightunit"));
        assertFalse(account.profile.containsKey("userName")); // nothing reached the server
    }

    @Test
    public void passwordChangeNeedsTheOldPasswordThenOnlyTheNewOneSignsIn() throws Exception {
        open(R.id.setting_my_profile);
        host.click(R.id.modify_password);
        host.type(R.id.oldpassword, "secret1");
        host.type(R.id.newpassword, "new=pass%1");
        // New and repeated passwords differ, so the page alerts notconformity and the wait below
        // is not needed.
        host.type(R.id.repeatedpassword, "newpass2");
        host.click(R.id.btn_modify_pwd);
        assertEquals(string(R.string.notconformity), alert());

        host.type(R.id.oldpassword, "secret1&2"); // wrong as a whole, ampersand and all
        host.type(R.id.repeatedpassword, "new=pass%1");
        host.click(R.id.btn_modify_pwd);
        assertTrue(host.waitFor(() -> string(R.string.oldincorrect).equals(alert()), 10000));
        assertEquals("secret1", account.password);

        host.type(R.id.oldpassword, "secret1");
        host.click(R.id.btn_modify_pwd);
        assertTrue(host.waitFor(() -> string(R.string.revisedsuccessfully).equals(alert()), 10000));

        ShadowToast.reset();
        // The old password must now fail with a login_failed toast. The reset just above keeps an
        // earlier toast from matching.
        signIn("secret1");
        assertTrue(host.waitFor(() -> string(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        signIn("new=pass%1");
        assertTrue(host.followWhenStarted(10000) instanceof MainActivity);
    }

    @Test
    public void leavingTheProfileWhileItUploadsCrashesNothing() throws Exception {
        open(R.id.setting_my_profile);
        // crashDuring catches uncaught exceptions from any thread while the steps run, then waits
        // up to 2 s more. A null result means nothing crashed.
        assertNull(crashDuring(() -> {
            synchronized (host.cloud) { // the server answers once the page is gone
                host.click(R.id.tv_save);
                host.click(R.id.btn_left);
                host.follow();
                assertEquals(TabSettingFragment.class, shown().getClass());
            }
            assertTrue(host.waitFor(() -> account.profile.containsKey("userName"), 10000));
        }));
    }

    @Test
    public void twelveHourReachesTheBandAndTheCountryChoiceIsKept() throws Exception {
        open(R.id.setting_timeformat);
        host.click(R.id.layout_timeformat_12);
        yes();
        assertTrue(host.waitFor(() -> "12".equals(pref("time_format_key")), 10000));
        // The band's time format is 0x01 after choosing 12-hour. The clock it receives carries the
        // current year.
        assertEquals(0x01, host.band.timeFormat);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), host.band.time[0]);
        assertEquals(string(R.string.success), alert());

        View country = host.current.findViewById(R.id.layout_country);
        assertTrue(country.isShown());
        host.click(R.id.layout_country);
        ListView list = (ListView) host.follow().findViewById(R.id.country_list);
        int japan = 0;
        // Scans the adapter for the "Japan" entry. If no entry matched, the loop would step past
        // the adapter's end.
        while (!"Japan".equals(list.getAdapter().getItem(japan))) {
            japan++;
        }
        list.performItemClick(null, japan, japan);
        // Picking a country closes CountryActivity and stores its code.
        assertTrue(host.current.isFinishing());
        assertEquals("JP", pref("country_key"));
        list = (ListView) host.launch(new Intent(host.app, CountryActivity.class)).findViewById(R.id.country_list);
        // Reopening the list shows the stored country as the checked row.
        assertEquals(japan, list.getCheckedItemPosition());
    }

    @Test
    public void callsOffIsKeptAndReachesBandAndServerAndACallThenSendsNoAlert() throws Exception {
        // The call alert switch starts on, so the tap below turns it off.
        ConfigHelper.setSharePref(host.app, "setting", "NOTI_CALLSW_ITEM_KEY", true);
        Intent access = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "NotificationAccessSettings";
        // Gives the package manager an activity for the notification-listener settings intent.
        // With it in place, the page's request for notification access can be seen as the next
        // started activity.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(access, settings);
        open(R.id.setting_notifi);
        // Notification access is not granted to MyNotification yet: the page asks for it.
        assertEquals(access.getAction(), shadowOf(host.app).getNextStartedActivity().getAction());

        CheckBox calls = (CheckBox) host.current.findViewById(R.id.noti_call_btn);
        assertTrue(calls.isChecked());
        host.idle(1000);
        host.click(R.id.noti_call_btn);
        assertTrue(host.waitFor(() -> !flag("NOTI_CALLSW_ITEM_KEY"), 10000));
        assertFalse(calls.isChecked());
        // Turning calls off clears bit 0x01 on the band and sends "0000000" as the account's
        // notice status.
        assertEquals(0, host.band.notificationSwitches & 0x01);
        assertEquals("0000000", account.noticeStatus);

        ServiceController<MyPushMsgService> push = Robolectric.buildService(MyPushMsgService.class).create();
        host.idle(500);
        // A ringing call with the push service running must not reach the band, so the band's
        // caller stays null.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
        host.idle(2000);
        assertNull(host.band.caller);
        push.destroy();
    }

    @Test
    public void advancedSyncsSendsAutoSleepToTheBandAndResetsIt() throws Exception {
        open(R.id.setting_advanced);
        // Cleared first, so the assertion after the sync shows the sync tap set it.
        SynBlueToothDataService.isNeedSynSleepData = false;
        host.click(R.id.advanced_sync);
        yes();
        // MainActivity starts the sync service; it runs as the system would run it.
        final Intent[] started = new Intent[1];
        // Robolectric only records started services. The intent is captured here and the service
        // is then created from it by hand.
        assertTrue(host.waitFor(() -> (started[0] = host.nextStartedService(SynBlueToothDataService.class)) != null, 5000));
        assertTrue(SynBlueToothDataService.isNeedSynSleepData); // with the step and sleep records
        ServiceController<SynBlueToothDataService> sync = Robolectric.buildService(SynBlueToothDataService.class, started[0]).create();
        assertTrue(host.waitFor(() -> string(R.string.success).equals(ShadowToast.getTextOfLatestToast()), 20000));
        sync.destroy();

        CheckBox autoSleep = (CheckBox) host.current.findViewById(R.id.advanced_auto_sleep);
        host.click(R.id.advanced_auto_sleep_row);
        yes();
        assertTrue(host.waitFor(() -> flag("AUTO_SLEEP_KEY"), 10000));
        // Checks the exact frame last written to the band after auto sleep was confirmed.
        assertArrayEquals(new byte[] {0x6E, 0x01, 0x35, 0x01, (byte) 0x8F}, host.band.writes.get(host.band.writes.size() - 1));
        assertTrue(autoSleep.isChecked());
        host.click(R.id.advanced_always_on);
        // Always-on is saved straight after the tap, with no dialog.
        assertTrue(flag("ALWAYS_ON_KEY"));

        host.click(R.id.advanced_reset);
        assertTrue(host.follow() instanceof ReSetDeviceActivity);
        host.idle(1000);
        host.click(R.id.bt_rest);
        yes();
        assertTrue(host.waitFor(() -> string(R.string.success).equals(alert()), 5000));
        // The last write after a confirmed reset must be this frame.
        assertArrayEquals(new byte[] {0x6E, 0x01, 0x11, 0x01, (byte) 0x8F}, host.band.writes.get(host.band.writes.size() - 1));
    }

    @Test
    public void helpAboutAndFaqOpenFromTheSettingsListAndGoBack() throws Exception {
        int[] rows = {R.id.setting_help, R.id.setting_about, R.id.setting_faq};
        Class<?>[] pages = {HelpActivity.class, AboutAppActivity.class, FaqActivity.class};
        int[] titles = {R.string.help_title, R.string.about_title, R.string.faq_title};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(pages[i], open(rows[i]).getClass());
            assertEquals(string(titles[i]), text(R.id.title));
            assertTrue(text(R.id.text_page_body).length() > 0);
            host.click(R.id.page_back);
            host.follow();
            assertEquals(TabSettingFragment.class, shown().getClass());
        }
        open(R.id.setting_about);
        // The About body is the app name, then a new line, then the version label and "1.0.0".
        assertEquals(string(R.string.app_name) + "\n" + string(R.string.about_version) + " 1.0.0", text(R.id.text_page_body));
    }

    @Test
    public void aSwitchOfflineWithNoBandBoundIsFlippedBackByOk() throws Exception {
        // With no band bound and no active network, the switch tap raises a NetWorkError alert. OK
        // then puts the checkbox back to its earlier state.
        ConfigHelper.setSharePref(host.app, "setting", "CURRENT_BIND_ID_ITEM", "");
        open(R.id.setting_notifi);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CheckBox calls = (CheckBox) host.current.findViewById(R.id.noti_call_btn);
        boolean was = calls.isChecked();
        host.click(R.id.noti_call_btn);
        assertEquals(string(R.string.NetWorkError), alert());
        yes();
        assertEquals(was, calls.isChecked());
    }

    @Test
    public void resetThatTheBandRefusesFailsAndKeepsTodaysData() throws Exception {
        // A failed reset must leave today's stored step count at 1234.
        ConfigHelper.setSharePref(host.app, "setting", "TEMP_DAYSTEP", 1234);
        host.band.failWith(0x11);
        open(R.id.setting_advanced);
        host.click(R.id.advanced_reset);
        assertTrue(host.follow() instanceof ReSetDeviceActivity);
        host.idle(1000);
        host.click(R.id.bt_rest);
        yes();
        assertTrue(host.waitFor(() -> string(R.string.setting_failed).equals(alert()), 5000));
        assertEquals(1234, ConfigHelper.getSharePref(host.app, "setting", "TEMP_DAYSTEP", ConfigHelper.DATA_INT));
    }

    @Test
    public void twelveHourAfterThePageResumedSendsTheTimeTwiceThenTheFormat() throws Exception {
        // Built through an ActivityController rather than host.launch, so the test can pause and
        // resume it directly.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(host.app,
                MainActivity.class).putExtra("dateType", "settings_timeformat_item_key").putExtra("index", 2)).setup();
        host.current = main.get();
        main.pause().resume(); // as on return from the enable-Bluetooth screen
        host.idle(1000);
        // Only writes after this point count, which leaves out anything sent during start-up and
        // resume.
        int from = host.band.writes.size();
        host.click(R.id.layout_timeformat_12);
        yes();
        assertTrue(host.waitFor(() -> "12".equals(pref("time_format_key")), 10000));
        host.idle(1000);
        StringBuilder sent = new StringBuilder();
        for (byte[] w : host.band.writes.subList(from, host.band.writes.size())) {
            // Keeps byte 2 of each frame written. The expected "15 15 34 " is two time frames
            // followed by the format frame.
            sent.append(String.format("%02X ", w[2]));
        }
        assertEquals("15 15 34 ", sent.toString());
        // Tears the controller's activity down, since it was not started through the host.
        main.pause().stop().destroy();
    }
}
