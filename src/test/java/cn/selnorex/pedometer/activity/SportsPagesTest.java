/*
 * Drives the app's sports screens end to end: setUp signs in with a bound band and a user, open
 * launches MainActivity with a dateType extra and returns its first fragment, and sync taps the
 * dashboard's sync button and waits for SynBlueToothDataService to run against host.band. The
 * dashboard test feeds the band and syncs twice. The page tests instead write records directly
 * through SportDataOfflineHelperTest.saveLikeSync and pin the app calendar with storeMarch, then
 * read totals, chart arrays and unit strings. The last test draws StepRecordWeekView on a
 * recording Canvas to compare its bars and labels.
 */
package cn.selnorex.pedometer.activity;

import static cn.selnorex.pedometer.offlineModel.SportDataOfflineHelperTest.at;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;

import apps.utils.ConfigHelper;
import apps.utils.TimesrUtils;

import cn.l28t.portronics.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.UI.StepRecordWeekView;
import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.model.AllRecordData;
import cn.selnorex.pedometer.offlineModel.SportDataOfflineHelperTest;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.selnorex.pedometer.service.UploadDataService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The sports dashboard after syncs from the stand-in band, and the step, distance and calorie pages. */
@RunWith(RobolectricTestRunner.class)
public class SportsPagesTest extends ScreenTestBase {

    /**
     * Before each test, stores a username and user id in the setting prefs on top of the bound
     * band from signedInWithBand.
     */
    @Before
    public void setUp() {
        signedInWithBand();
        ConfigHelper.setSharePref(host.app, "setting", "login_username_key", "u1");
        ConfigHelper.setCommonSharePref(host.app, "setting", "CURRENT_USERID_ITEM", "30001");
    }

    /**
     * Casts the first fragment to whatever type the caller assigns it to, unchecked, so a wrong
     * target type fails only at that assignment with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private <T> T open(String dateType) throws Exception {
        host.launch(new Intent(host.app, MainActivity.class).putExtra("dateType", dateType));
        return (T) ((MainActivity) host.current).fragments.get(0);
    }

    /**
     * Waits up to 20 s for the sync service to be started and run; the assertions after it read
     * the screen as that sync left it.
     */
    private void sync() {
        host.click(R.id.dash_sync); // EventBusMessage(4113): MainActivity starts the sync
        assertTrue(host.runStarted(SynBlueToothDataService.class, 20000));
    }

    @Test
    public void dashboardShowsTodayAfterASyncAndTheNextSync() throws Exception {
        // Steps are stamped 60 past the start of today so they land on the dashboard's current
        // day.
        long today = TimesrUtils.getTimesMorning(Calendar.getInstance());
        host.band.addSteps(today + 60, 1200, 48000);
        host.band.battery = 80;
        ConfigHelper.setSharePref(host.app, "setting", "info_height", "165"); // the profile's, not the band's
        open("");
        sync();
        assertEquals("1200", text(R.id.dash_steps_value));
        // 1200 of the 7000-step goal is 17.1%, shown rounded as 17%.
        assertEquals("17% / 7000", text(R.id.dash_steps_goal));
        assertEquals("0.82 km", text(R.id.dash_distance_value)); // 1200 steps of 165 * 0.413 cm
        assertEquals("48 kcal", text(R.id.dash_calories_value));
        // 48 of the 350 kcal goal is 13.7%, shown as 14%; the band's 48000 small calories make the
        // 48 kcal.
        assertEquals("14% / 350", text(R.id.dash_calories_goal));
        assertEquals("80%", text(R.id.top_title_battery));
        assertTrue(text(R.id.dash_last_sync).contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        assertTrue(host.runStarted(UploadDataService.class, 10000)); // the upload the sync asked for
        assertTrue(host.cloud.sportRecords.toString().contains("\"sport_steps\":1200"));

        host.band.addSteps(today + 3600, 800, 31999); // 79.999 kcal in all, as the calorie day page rounds it
        sync();
        // The second sync adds to the first: 1200 + 800 = 2000 steps, and 48000 + 31999 = 79999
        // small calories, shown as 80 kcal.
        assertEquals("2000", text(R.id.dash_steps_value));
        assertEquals("80 kcal", text(R.id.dash_calories_value));

        // Rows and pages are paired by index; each round reopens the dashboard because the click
        // leaves it for the page.
        int[] rows = {R.id.dash_steps, R.id.dash_distance, R.id.dash_calories, R.id.dash_sleep};
        Class<?>[] pages = {TabSportsNewStepDayActivity.class, TabSportsNewDistanceDayActivity.class,
                TabSportsNewCaloriesDayActivity.class, TabSportsNewSleepDayActivity.class};
        for (int i = 0; i < rows.length; i++) {
            open("");
            host.click(rows[i]);
            assertEquals(pages[i], ((MainActivity) host.follow()).fragments.get(0).getClass());
        }
    }

    /** {day of March 2024, hour, minute, steps, small calories}, stored as the sync stores them. */
    private void storeMarch() throws Exception {
        // Days 5 and 6 hold 2000 and 300 steps; the day-0 entry is left out of every total checked
        // below, e.g. the month's 2300.
        SportDataOfflineHelperTest.saveLikeSync(BAND, new int[][]{{5, 8, 10, 1200, 48000},
                {5, 9, 20, 800, 32000}, {6, 10, 0, 300, 12000}, {0, 23, 0, 70, 700}});
        // Pins the app calendar to noon on day 5 so each page opens on that day instead of today;
        // at() gives seconds, hence the * 1000.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at(5, 12, 0) * 1000);
        ((GlobalApp) host.app).setCalendar(c);
    }

    @Test
    public void stepPagesShowTheStoredDayWeekAndMonth() throws Exception {
        storeMarch();
        TabSportsNewPeriodFragment page = open("1101");
        assertEquals("2000", text(R.id.period_total));
        // The day page holds one value per hour, so the 08:10 and 09:20 records land at indexes 8
        // and 9.
        assertEquals(24, page.values.length);
        assertEquals(1200, page.values[8], 0);
        assertEquals(800, page.values[9], 0);
        host.click(R.id.imagebutton_sub); // March 4: nothing stored
        assertEquals("0", text(R.id.period_total));
        // Returns to day 5 before switching to the week page, so the week shown is the one holding
        // the stored days.
        host.click(R.id.imagebutton_add);

        // The week's values start on Monday, day 4, at index 0, so days 5 and 6 sit at indexes 1
        // and 2.
        host.click(R.id.tv_week);
        page = (TabSportsNewPeriodFragment) ((MainActivity) host.follow()).fragments.get(0);
        assertArrayEquals(new float[]{0, 2000, 300, 0, 0, 0, 0}, page.values, 0);
        assertEquals("2300", text(R.id.period_total));
        // The daily average divides by all seven days: 2300 / 7 = 328.6, shown as 329.
        assertEquals("Daily average: 329", text(R.id.period_average));
        assertTrue(((android.view.ViewGroup) host.current.findViewById(R.id.period_chart)).getChildAt(0) instanceof StepRecordWeekView);
        // The week page's static scale must follow the display density.
        assertEquals(host.app.getResources().getDisplayMetrics().density, TabSportsNewStepWeekActivity.scale, 0);

        host.click(R.id.tv_months);
        page = (TabSportsNewPeriodFragment) ((MainActivity) host.follow()).fragments.get(0);
        assertEquals(31, page.values.length);
        // Month values are indexed by day minus one, so day 5 is index 4.
        assertEquals(2000, page.values[4], 0);
        assertEquals(300, page.values[5], 0);
        assertEquals("2300", text(R.id.period_total));
        // btn_left leaves the period page for the sports dashboard fragment.
        host.click(R.id.btn_left);
        assertTrue(((MainActivity) host.follow()).fragments.get(0) instanceof TabSportsNewFragment);
    }

    @Test
    public void distanceAndCaloriePagesShowTheirUnits() throws Exception {
        storeMarch();
        open("2201");
        // With no height set, 2000 steps give 1321.6 m, shown as 1.32 km.
        assertEquals("1.32 km", text(R.id.period_total) + " " + text(R.id.period_unit)); // 2000 * 0.6608 m
        ConfigHelper.setSharePref(host.app, "setting", "info_height", "165"); // no height from the band
        open("2201");
        // 165 cm × 0.413 = 68.145 cm per step, so 2000 steps make 1.363 km, shown as 1.36.
        assertEquals("1.36 km", text(R.id.period_total) + " " + text(R.id.period_unit)); // 2000 * 165 * 0.413 cm
        ConfigHelper.setSharePref(host.app, "setting", "heightunit", "0");
        ConfigHelper.setSharePref(host.app, "setting", "info_height", "65"); // inches: 165 cm
        // With heightunit 0 the height is read in inches and distance shows in miles: 2300 steps ×
        // 68.145 cm ≈ 1.567 km ≈ 0.97 mi.
        open("2202");
        assertEquals("0.97 mi", text(R.id.period_total) + " " + text(R.id.period_unit)); // 2300 steps
        open("3301");
        assertEquals("80.00 kcal", text(R.id.period_total) + " " + text(R.id.period_unit));
        // 80 of the 350 kcal goal is 22.9%, shown as 23%.
        assertEquals("Goal: 350 kcal (23%)", text(R.id.period_goal));
    }

    /**
     * With no pinned calendar each page opens on the current period, so the next button has
     * nothing later to show.
     */
    @Test
    public void nextRefusesTheFutureAndPreviousMovesBack() throws Exception {
        // After each type the app calendar is cleared, so every type in the loop starts from the
        // same default day.
        for (String type : new String[]{"1101", "2202", "3303"}) {
            open(type);
            String date = text(R.id.textview_bottom);
            // Clears earlier toasts so the assertion reads the one this click raises.
            ShadowToast.reset();
            host.click(R.id.imagebutton_add);
            assertEquals(host.app.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
            assertEquals(date, text(R.id.textview_bottom));
            // Accepts either a plain 0 or 0.00, as the step, distance and calorie pages format
            // their totals differently.
            assertTrue(text(R.id.period_total).matches("0(\\.00)?"));
            host.click(R.id.imagebutton_sub);
            assertNotEquals(date, text(R.id.textview_bottom));
            ((GlobalApp) host.app).setCalendar(null);
        }
    }

    /** The week chart made as a layout makes it (context and attributes), fed a week and then a lower one. */
    @Test
    public void weekChartFromALayoutDrawsEachWeekAgainstItsOwnPeak() {
        // The view is fed a 9000-peak week and then a 3000-peak one; its drawing must match a
        // fresh view given only the second, so nothing from the first feed changes the bar scale.
        StepRecordWeekView reused = weekChart(9000);
        reused.setData2(week(3000));
        List<String> drawn = drawn(reused);
        assertEquals(drawn(weekChart(3000)), drawn);
        assertTrue(drawn.get(0).endsWith("ff1b7a43")); // the week's peak in the top band's green
        assertEquals("3000 steps", drawn.get(drawn.size() - 1)); // the selected day's label
    }

    private StepRecordWeekView weekChart(int peak) {
        // Built with the two-argument constructor that layout inflation calls, here with no
        // attributes.
        StepRecordWeekView view = new StepRecordWeekView(host.app, null);
        view.setContentSize(700, 200);
        view.setSpace(20);
        view.setMarginTop(180);
        view.setData2(week(peak));
        return view;
    }

    /**
     * Day 0, labelled d0, carries the peak; the other six days carry 1000 steps each.
     */
    private static List<AllRecordData> week(int peak) {
        List<AllRecordData> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            days.add(new AllRecordData(i == 0 ? peak : 1000, "d" + i));
        }
        return days;
    }

    /** Each bar as "top-bottom colour", then each text. */
    private static List<String> drawn(StepRecordWeekView view) {
        // Only drawRect and drawText are overridden, so other canvas calls are not recorded;
        // comparing two such lists compares bar heights, colours and labels in draw order.
        final List<String> drawn = new ArrayList<>();
        view.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn.add(top + "-" + bottom + " " + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }
}
