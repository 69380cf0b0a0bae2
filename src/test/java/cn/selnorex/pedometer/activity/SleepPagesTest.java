package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;

import cn.l28t.portronics.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.database.BandSleepData;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.selnorex.pedometer.service.UploadDataService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.band.StandInBand;

/** The sleep pages on a night the stand-in band hands over in a sync, offline and from the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SleepPagesTest extends ScreenTestBase {

    private static final String USER = "sleeper@example.com";

    @Before
    public void setUp() {
        signedInWithBand();
        ConfigHelper.setSharePref(host.app, "setting", "login_username_key", USER);
        ConfigHelper.setCommonSharePref(host.app, "setting", "CURRENT_USERID_ITEM", "30001");
        PublicData.isSynningSportData = false;
        // The night of 5 March 2024, 00:10 to 07:40: light 4 h 5, deep 3 h 10, awake 15 min once.
        host.band.addNight(bandTime(5, 0, 10), StandInBand.LIGHT, 80, StandInBand.DEEP, 120, StandInBand.AWAKE, 15,
                StandInBand.LIGHT, 105, StandInBand.DEEP, 70, StandInBand.LIGHT, 60);
    }

    /** The band's clock for a wall-clock time in March 2024; the sync adds 8 h when storing it. */
    static long bandTime(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, minute);
        return c.getTimeInMillis() / 1000 - 28800;
    }

    private void network(NetworkInfo info) {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private static int stored() {
        return DataSupport.where("watchId=?", BAND).find(BandSleepData.class).size();
    }

    /** A sync with the band, as the app starts it on the user's request, until it stored that many records. */
    private void sync(int records) {
        SynBlueToothDataService.isNeedSynSleepData = true;
        ServiceController<SynBlueToothDataService> syn = Robolectric.buildService(SynBlueToothDataService.class).create();
        assertTrue(host.waitFor(() -> shadowOf(syn.get()).isStoppedBySelf(), 20000));
        syn.destroy();
        assertTrue(host.waitFor(() -> stored() == records, 5000));
    }

    /** Opens a sleep page on 5 March 2024, as the dashboard's sleep entry does for the day page. */
    private void open(String dateType) throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MARCH, 5, 10, 0);
        ((GlobalApp) host.app).setCalendar(day);
        host.launch(new Intent(host.app, MainActivity.class).putExtra("dateType", dateType));
    }

    private float[] shownValues() {
        return ((TabSportsNewPeriodFragment) shown()).values;
    }

    /** Day page: slept 7 h 15 of 8 h, bed and wake times, the chart; detail page: each kind and the awake count. */
    private void assertNightShown() throws Exception {
        assertTrue(host.waitFor(() -> "7".equals(text(R.id.textview_slept_hours)), 10000));
        assertEquals("15", text(R.id.textview_slept_mins));
        assertEquals("91%", text(R.id.textview_sleep_goal));
        assertEquals("00:10", text(R.id.sleep_bedtime));
        assertEquals("07:40", text(R.id.sleep_wakeuptime));
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.sleeptime2_layout).getVisibility());
        // The chart draws the six runs over the night's 450 minutes, then its axis line.
        final List<Float> widths = new ArrayList<>();
        ((ViewGroup) host.current.findViewById(R.id.sleep_layout)).getChildAt(0).draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                widths.add(right - left);
            }
        });
        float minute = widths.get(widths.size() - 1) / 450;
        assertEquals(7, widths.size());
        assertEquals(120 * minute, widths.get(0), 1f); // deep runs first, then light, then awake
        assertEquals(15 * minute, widths.get(5), 1f);

        host.click(R.id.iv_next);
        host.follow();
        assertTrue(host.waitFor(() -> "1".equals(text(R.id.textview_awake_times_h)), 10000));
        assertEquals("4", text(R.id.textview_light_sleep_h));
        assertEquals("5", text(R.id.textview_light_sleep_m));
        assertEquals("3", text(R.id.textview_deep_sleep_h));
        assertEquals("10", text(R.id.textview_deep_sleep_m));
        assertEquals("0", text(R.id.textview_awake_time_h));
        assertEquals("15", text(R.id.textview_awake_time_m));
        assertEquals("7", text(R.id.textview_total_bed_time_h));
        assertEquals("30", text(R.id.textview_total_bed_time_m));
        assertEquals("91%", text(R.id.textview_sleep_goal));
    }

    @Test
    public void syncedNightShowsOnDayAndDetailPagesOfflineThenFromTheCloud() throws Exception {
        NetworkInfo online = ((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network(null);
        sync(8);
        open("4401");
        assertNightShown();

        network(online);
        assertTrue(host.runStarted(UploadDataService.class, 10000)); // the upload the sync asked for
        assertEquals(8, host.cloud.sleepRecords.size());
        DataSupport.deleteAllAsync(BandSleepData.class, "watchId = ?", BAND).listen(null);
        assertTrue(host.waitFor(() -> stored() == 0, 5000));
        open("4401");
        assertNightShown();
    }

    @Test
    public void weekAndMonthShowEachNightUnderTheDayItStartsAndZeroForOtherDays() throws Exception {
        // A night across midnight, 6 March 23:30 to 7 March 00:30: its day is the 6th, midnight to midnight.
        host.band.addNight(bandTime(6, 23, 30), StandInBand.LIGHT, 60);
        network(null);
        sync(11);
        open("4402");
        float[] week = new float[7];
        week[1] = 7.25f; // Tuesday 5 March
        week[2] = 1f;
        assertArrayEquals(week, shownValues(), 0.01f);
        assertEquals("8.25", text(R.id.period_total));

        host.click(R.id.tv_months);
        host.follow();
        float[] month = new float[31];
        month[4] = 7.25f;
        month[5] = 1f;
        assertArrayEquals(month, shownValues(), 0.01f);
    }

    @Test
    public void sleepModeStartsFromThePopupAndEndsOnTheDayPageAskingForASync() throws Exception {
        open("4401");
        host.click(R.id.btn_sleep_set);
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.sleepWheelStart).performClick();
        assertTrue(host.follow() instanceof StartSleepActivity);
        assertTrue(StartSleepActivity.isInSleepMode);

        SynBlueToothDataService.isNeedSynSleepData = false;
        host.click(R.id.sleep_stop);
        assertTrue(host.nextStartedService(SynBlueToothDataService.class) != null);
        assertTrue(SynBlueToothDataService.isNeedSynSleepData); // the sync pulls the night's records
        assertTrue(host.follow() instanceof MainActivity);
        assertEquals(TabSportsNewSleepDayActivity.class, shown().getClass());
        assertFalse(StartSleepActivity.isInSleepMode);
    }
}
