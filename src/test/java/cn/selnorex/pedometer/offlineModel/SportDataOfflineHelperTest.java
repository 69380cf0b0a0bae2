/*
 * Stores band sport records in LitePal the way the sync service does, then checks the hourly,
 * daily, weekly and monthly sums that SportDataOfflineHelper.getSportDataTotalCount returns as
 * JSON. setUp writes the login user "u1" and bound watch "w1" into the "setting" preferences, then
 * saves the records. It saves one record under another watch and syncs one record a second time;
 * the expected sums show that neither is counted. at builds record times, saveLikeSync and saveAll
 * store them, and data and assertRow unpack and check each reply.
 */
package cn.selnorex.pedometer.offlineModel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apps.utils.ConfigHelper;

import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.database.BandSportData;
import cn.selnorex.pedometer.model.SportsData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.SaveCallback;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

/**
 * Band sport records stored the way the sync service stores them, read back as the screens' sums.
 */
@RunWith(RobolectricTestRunner.class)
public class SportDataOfflineHelperTest {

    @Before
    public void setUp() throws Exception {
        // The expected sums depend on these keys: the w2 record at 08:20 on the 5th would
        // otherwise add 999 steps to the 08 hour, which the test expects to hold only 150.
        ConfigHelper.setSharePref(GlobalApp.getAppContext(), "setting", "login_username_key", "u1");
        ConfigHelper.setSharePref(GlobalApp.getAppContext(), "setting", "CURRENT_BIND_ID_ITEM", "w1");
        // {day of March 2024, hour, minute, steps, small calories}
        saveLikeSync("w1", new int[][]{{5, 8, 10, 100, 5000}, {5, 8, 40, 50, 2500}, {5, 13, 5, 200, 10000},
                {6, 9, 0, 300, 1234}, {0, 23, 0, 70, 700}});
        saveLikeSync("w2", new int[][]{{5, 8, 20, 999, 999}});
        // a second sync of the same record adds nothing
        saveLikeSync("w1", new int[][]{{5, 8, 10, 100, 5000}});
    }

    /**
     * Local time in whole seconds; clear() zeroes seconds and milliseconds, and day counts from
     * March 1, so at(5, 8, 10) is 2024-03-05 08:10:00 and at(0, 23, 0) rolls back to 2024-02-29
     * 23:00.
     */
    public static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 1, hour, minute);
        c.add(Calendar.DATE, day - 1);
        return c.getTimeInMillis() / 1000;
    }

    /** As SynBlueToothDataService.DBSaveSportsDataTask: tag, skip stored records, saveAllAsync. */
    public static void saveLikeSync(String watchId, int[][] records) throws InterruptedException {
        List<BandSportData> list = new ArrayList<>();
        for (int[] r : records) {
            SportsData s = new SportsData();
            s.sport_type = 1;
            s.sport_time_stamp = at(r[0], r[1], r[2]);
            s.sport_steps = r[3];
            s.sport_cal = r[4];
            BandSportData b = new BandSportData(s);
            b.setWatchId(watchId);
            b.setUserName("u1");
            // Checks only rows already in the database, not earlier entries of the same list; on
            // the third call the record exists, so an empty list goes to saveAll and must still
            // report success.
            if (!DataSupport.isExist(BandSportData.class, "sport_type=? and sport_time_stamp=? and sport_steps=? and sport_energy=? and "
                            + "sport_cal=? and watchId=? and userName=?", b.getSport_type() + "", b.getSport_time_stamp() + "",
                    b.getSport_steps() + "", b.getSport_energy() + "", b.getSport_cal() + "", b.getWatchId(), b.getUserName())) {
                list.add(b);
            }
        }
        saveAll(list);
    }

    /** saveAllAsync, as the sync service saves, then waits for its callback on the main looper. */
    public static void saveAll(List<? extends DataSupport> rows) throws InterruptedException {
        // A one-element array lets the anonymous callback write the result back to this method.
        final boolean[] done = new boolean[1];
        DataSupport.saveAllAsync(rows).listen(new SaveCallback() {
            @Override
            public void onFinish(boolean success) {
                done[0] = success;
            }
        });
        // Up to 500 rounds of 10 ms, about 5 s; the paused main looper runs the posted callback
        // only when idled here.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A save that reports false leaves done false, so the loop runs its full time before this
        // assert fails.
        assertEquals(true, done[0]);
    }

    static JSONArray data(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        // getString("message") throws if the key is missing, so every reply must carry a message
        // next to result "0".
        assertEquals("0", o.getString("result"));
        o.getString("message");
        return o.getJSONArray("data");
    }

    static void assertRow(JSONObject row, String labelKey, String label, int steps, double cal) throws Exception {
        assertEquals(label, row.getString(labelKey));
        assertEquals(steps, row.getInt("steps"));
        // cal is small calories over 1000, so 5000 + 2500 gives 7.5.
        assertEquals(cal, row.getDouble("cal"), 1e-9);
        // default step length 66.08 cm
        assertEquals(steps * 0.6608, row.getDouble("dist"), 0.01);
    }

    @Test
    public void storedRecordsGiveHourDayWeekAndMonthSums() throws Exception {
        // Clears close-guard errors left by earlier code so the check at the end covers only these
        // four queries.
        ShadowCloseGuard.reset();
        // Type 2 groups by hour: 08:10 and 08:40 give 100 + 50 = 150 steps, labelled yyyyMMddHH.
        JSONArray hours = data(SportDataOfflineHelper.getSportDataTotalCount("2024-03-05 00:00:00", "2024-03-05 23:59:59", 2));
        assertEquals(2, hours.length());
        assertRow(hours.getJSONObject(0), "hours", "2024030508", 150, 7.5);
        assertRow(hours.getJSONObject(1), "hours", "2024030513", 200, 10.0);

        // Type 5 sums the whole day: 100 + 50 + 200 = 350 steps, 17500 small calories giving 17.5.
        JSONArray day = data(SportDataOfflineHelper.getSportDataTotalCount("2024-03-05 00:00:00", "2024-03-05 23:59:59", 5));
        assertEquals(1, day.length());
        assertRow(day.getJSONObject(0), "days", "20240305", 350, 17.5);

        // Type 3 names weekdays; March 5, 2024 is a Tuesday and March 6 a Wednesday, and Feb 29
        // lies outside the range.
        JSONArray week = data(SportDataOfflineHelper.getSportDataTotalCount("2024-03-04 00:00:00", "2024-03-11 00:00:00", 3));
        assertEquals(2, week.length());
        assertRow(week.getJSONObject(0), "weeks", "Tuesday", 350, 17.5);
        assertRow(week.getJSONObject(1), "weeks", "Wednesday", 300, 1.234);

        // Type 1 lists the month by day, skipping days without records.
        JSONArray month = data(SportDataOfflineHelper.getSportDataTotalCount("2024-03-01 00:00:00", "2024-03-31 23:59:59", 1));
        assertEquals(2, month.length());
        assertRow(month.getJSONObject(0), "days", "20240305", 350, 17.5);
        assertRow(month.getJSONObject(1), "days", "20240306", 300, 1.234);
        assertEquals("[]", ShadowCloseGuard.getErrors().toString()); // each query's cursor closed
    }

    @Test
    public void emptyDayAndBadTimesGiveEmptyData() throws Exception {
        assertEquals(0, data(SportDataOfflineHelper.getSportDataTotalCount("2024-03-07 00:00:00", "2024-03-07 23:59:59", 2)).length());
        // the record of Feb 29 lies outside a week starting Mar 1
        assertEquals(0, data(SportDataOfflineHelper.getSportDataTotalCount("2024-03-01 00:00:00", "2024-03-04 00:00:00", 3)).length());
        // An empty start time still gives result "0" with empty data rather than an error code.
        assertEquals(0, data(SportDataOfflineHelper.getSportDataTotalCount("", "2024-03-05 23:59:59", 5)).length());
    }
}
