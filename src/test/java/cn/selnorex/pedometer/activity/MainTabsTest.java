package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import cn.l28t.portronics.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.config.NetConfig;
import cn.selnorex.pedometer.model.IsUpAPK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's tabs, its dateType pages, the settings list and the version check. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends ScreenTestBase {

    @Before
    public void setUp() {
        // Leaves IsUpAPK.isCheck true, so the version check stays off unless a test sets it back
        // to false.
        signedInWithBand();
    }

    /**
     * Each call starts a new MainActivity. The returned instance is the one now in host.current,
     * which shown() reads.
     */
    private MainActivity main(String dateType, int index) throws Exception {
        Intent intent = new Intent(host.app, MainActivity.class).putExtra("dateType", dateType).putExtra("index", index);
        return (MainActivity) host.launch(intent);
    }

    @Test
    public void tabsSwitchAndEachDateTypeOpensItsPageInItsSlot() throws Exception {
        MainActivity main = main("", 0);
        assertEquals(TabSportsNewFragment.class, shown().getClass());
        host.click(R.id.tab_rb_b);
        assertEquals(TabRemindsFragment.class, shown().getClass());
        host.click(R.id.tab_rb_c);
        assertEquals(TabSettingFragment.class, shown().getClass());
        host.click(R.id.tab_rb_a);
        assertEquals(TabSportsNewFragment.class, shown().getClass());

        // Pairs each dateType value with the class MainActivity must show for it. An empty
        // dateType, used above, opens the first tab.
        Object[][] pages = {{"1101", TabSportsNewStepDayActivity.class}, {"1102", TabSportsNewStepWeekActivity.class},
                {"1103", TabSportsNewStepMonthActivity.class}, {"2201", TabSportsNewDistanceDayActivity.class},
                {"2202", TabSportsNewDistanceWeekActivity.class}, {"2203", TabSportsNewDistanceMonthActivity.class},
                {"3301", TabSportsNewCaloriesDayActivity.class}, {"3302", TabSportsNewCaloriesWeekActivity.class},
                {"3303", TabSportsNewCaloriesMonthActivity.class}, {"4401", TabSportsNewSleepDayActivity.class},
                {"4402", TabSportsNewSleepWeekActivity.class}, {"4403", TabSportsNewSleepMonthActivity.class},
                {"remind_item_key", TabRemindsFragment.class}, {"settings_item_key", TabSettingFragment.class},
                {"settings_my_profile_item_key", BaseSettingActivity.class}, {"settings_goals_item_key", TabGoalsFragment.class},
                {"settings_timeformat_item_key", TimeFormatFragment.class}, {"settings_notifi_item_key", NotificationFragment.class},
                {"settings_advanced_settings_item_key", AdvancedFragment.class}, {"settings_help_item_key", HelpActivity.class},
                {"settings_about_us_item_key", AboutAppActivity.class}, {"settings_about_faq_item_key", FaqActivity.class}};
        for (Object[] page : pages) {
            // Sports pages go to slot 0, reminders to slot 1, settings pages to slot 2.
            String type = (String) page[0];
            // For example, "settings_goals_item_key" gives 2, "remind_item_key" gives 1, and
            // "3302" matches neither prefix and gives 0.
            int index = type.startsWith("settings") ? 2 : type.startsWith("remind") ? 1 : 0;
            main = main(type, index);
            // The page must sit at that index in MainActivity.fragments and also be the one
            // visible fragment. The dateType is the message if either check fails.
            assertEquals(type, page[1], main.fragments.get(index).getClass());
            assertEquals(type, page[1], shown().getClass());
        }
    }

    @Test
    public void settingsListOpensEachPageDeviceSetupAndLogsOut() throws Exception {
        // Help, FAQ and About: SettingsPagesTest opens them from the list and goes back.
        int[] rows = {R.id.setting_my_profile, R.id.setting_goals, R.id.setting_timeformat, R.id.setting_notifi,
                R.id.setting_advanced};
        Class<?>[] pages = {BaseSettingActivity.class, TabGoalsFragment.class, TimeFormatFragment.class,
                NotificationFragment.class, AdvancedFragment.class};
        // Relaunches the settings slot before every row, so each tap starts from the list rather
        // than from the page the last row opened.
        for (int i = 0; i < rows.length; i++) {
            main("settings_item_key", 2);
            host.click(rows[i]);
            host.follow();
            assertEquals(pages[i], shown().getClass());
        }
        main("settings_item_key", 2);
        // The device row starts a separate activity instead of swapping a fragment, so it is
        // checked through follow() instead of shown().
        host.click(R.id.setting_device);
        assertTrue(host.follow() instanceof SetUpDeviceActivity);

        main("settings_item_key", 2);
        host.click(R.id.setting_logout);
        // Logout empties the access token at once, before WelcomeActivity is followed.
        assertEquals("", NetConfig.getAccessToken());
        assertTrue(host.follow() instanceof WelcomeActivity);
        // WelcomeActivity is started with noautologin set to 1. The test also expects it to stay
        // open rather than finish right away.
        assertEquals(1, host.current.getIntent().getIntExtra("noautologin", 0));
        assertFalse(host.current.isFinishing());
    }

    @Test
    public void newerVersionShowsUpdateDialogAndLaterClosesIt() throws Exception {
        IsUpAPK.isCheck = false;
        host.cloud.version = "9.9";
        main("", 0);
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ok_reset is the "later" button, and ok_up marks the dialog as the update dialog.
        View later = dialog.findViewById(R.id.ok_reset);
        assertNotNull(dialog.findViewById(R.id.ok_up));
        assertTrue(dialog.isShowing());
        later.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void versionCheckTakesAThreePartVersionAndAFinishedScreenQuietly() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Routes uncaught exceptions from any thread into the list, so a crash in the check's
        // background work fails the test instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            IsUpAPK.isCheck = false;
            host.cloud.version = "1.0.2";
            main("", 0);
            // waitFor must time out here: after 3 s nothing has crashed, and no dialog was raised
            // for "1.0.2".
            assertFalse(host.waitFor(() -> !crashes.isEmpty(), 3000));
            assertNull(ShadowDialog.getLatestDialog());

            // The return button recreates the screen before the first one's check has its answer.
            host.cloud.version = "9.9";
            synchronized (host.cloud) {
                main("", 0);
                ((MainActivity) host.current).btn_return_clicked(null);
                host.follow();
            }
            assertTrue(host.waitFor(() -> updateDialogs() > 0, 10000));
            // Exactly one update dialog is expected. A second one within 2 s means both screens'
            // checks showed a dialog.
            assertFalse(host.waitFor(() -> updateDialogs() > 1, 2000));
            assertTrue(crashes.isEmpty());
        } finally {
            // Restores the previous handler even if an assertion fails, so later tests are not
            // affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private long updateDialogs() {
        // Counts only shown dialogs that hold the ok_up button, which leaves out any other dialog
        // the screens raise.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.ok_up) != null).count();
    }
}
