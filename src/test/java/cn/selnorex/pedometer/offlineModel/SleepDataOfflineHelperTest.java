/*
 * Checks SleepDataOfflineHelper.getSleepDataCount and DataService's sleep totals on records
 * written the way the sync writes them. setUp stores a sequence for w1, the bound band, and a
 * single night for w2; type 16 opens a session and 17 closes it, as the dropped records show. Each
 * record runs until the next, so every duration below is a gap between timestamps. The last
 * argument of getSleepDataCount picks the shape: 0 gives one entry per night with details, 1 one
 * per day, 2 one per weekday.
 */
package cn.selnorex.pedometer.offlineModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import apps.utils.ConfigHelper;

import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.database.BandSleepData;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.service.DataService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

/**
 * Band sleep records stored the way the sync service stores them, read back as the sleep screens
 * read them.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepDataOfflineHelperTest {

    /**
     * Seconds in a minute; DataService totals are in milliseconds, hence MIN * 1000.
     */
    private static final long MIN = 60;

    @Before
    public void setUp() throws Exception {
        ConfigHelper.setSharePref(GlobalApp.getAppContext(), "setting", "login_username_key", "u1");
        // With w1 bound, w2's night in the same range is left out: the first test finds one night,
        // not two.
        ConfigHelper.setSharePref(GlobalApp.getAppContext(), "setting", "CURRENT_BIND_ID_ITEM", "w1");
        // {day of March 2024, hour, minute, type}
        saveLikeSync("w1", new int[][]{
                {4, 21, 0, 1},                                                   // before any start marker: dropped
                {4, 22, 0, 16}, {4, 22, 10, 3}, {4, 22, 30, 1}, {4, 23, 0, 1}, {4, 23, 30, 0},
                {5, 1, 0, 2}, {5, 1, 10, 1}, {5, 2, 0, 0}, {5, 6, 0, 2}, {5, 6, 30, 17}, // night across midnight
                {5, 14, 0, 16}, {5, 14, 20, 1}, {5, 15, 0, 17},                  // nap
                {5, 23, 0, 16}, {5, 23, 30, 1}, {6, 1, 0, 0}, {6, 7, 0, 17},     // second night
                {6, 22, 0, 16}, {6, 22, 30, 1}});                                // never ended: dropped
        saveLikeSync("w2", new int[][]{{4, 22, 0, 16}, {4, 23, 0, 1}, {5, 6, 0, 17}});
    }

    /**
     * Returns seconds since the epoch for a day, hour and minute of the test month; callers
     * multiply by 1000 for milliseconds.
     */
    static long at(int day, int hour, int minute) {
        return SportDataOfflineHelperTest.at(day, hour, minute);
    }

    /** As SynBlueToothDataService.DBSaveSleepDataTask: tag, skip stored records, saveAllAsync. */
    static void saveLikeSync(String watchId, int[][] records) throws InterruptedException {
        List<BandSleepData> list = new ArrayList<>();
        for (int[] r : records) {
            BandSleepData b = new BandSleepData(new SleepData(r[3], at(r[0], r[1], r[2])));
            b.setWatchId(watchId);
            b.setUserName("u1");
            // Mirrors the sync's duplicate check on type, timestamp, watch and user, so saving the
            // same records again adds nothing.
            if (!DataSupport.isExist(BandSleepData.class, "sleep_type=? and sleep_time_stamp=? and watchId=? and userName=?",
                    b.getSleep_type() + "", b.getSleep_time_stamp() + "", b.getWatchId(), b.getUserName())) {
                list.add(b);
            }
        }
        // Saves the new records in one batch through the sports test's helper.
        SportDataOfflineHelperTest.saveAll(list);
    }

    @Test
    public void nightGivesDayRecordAndDataServiceTotals() throws Exception {
        // The range from noon on day 4 to noon on day 5 holds only the first night; the 21:00
        // record before its start marker is not part of it.
        String json = SleepDataOfflineHelper.getSleepDataCount(at(4, 12, 0) * 1000, at(5, 12, 0) * 1000, 0);
        JSONArray data = SportDataOfflineHelperTest.data(json);
        assertEquals(1, data.length());
        JSONObject night = data.getJSONObject(0);
        assertEquals(at(4, 22, 0) * 1000, night.getLong("startTime"));
        assertEquals(at(5, 6, 30) * 1000, night.getLong("endTime"));
        // Type 1 runs give 30 + 30 + 50 = 110 minutes, type 0 gives 90 + 240 = 330, type 2 gives
        // 10 + 30 = 40 and type 3 the 20 from 22:10; with the first 10 minutes after the start
        // marker, 22:00 to 06:30 makes 510.
        assertEquals(110, night.getLong("lightDuration"));
        assertEquals(330, night.getLong("deepDuration"));
        assertEquals(40, night.getLong("awakeDuration"));
        assertEquals(20, night.getLong("sleepDuration"));
        assertEquals(510, night.getLong("totalDuration"));
        // The two type 2 runs count as one awakening here; awakeTimes2 below agrees, while
        // awakeTimes counts both.
        assertEquals(1, night.getInt("awakeCount"));

        // as TabSportsNewSleepDayActivity.parseData: one SleepData per detail, then DataService
        JSONArray details = night.getJSONArray("details");
        // Nine details come from the ten records between and including the start and end markers.
        assertEquals(9, details.length());
        List<SleepData> records = new ArrayList<>();
        for (int i = 0; i < details.length(); i++) {
            JSONObject d = details.getJSONObject(i);
            records.add(new SleepData(d.getInt("id"), d.getInt("status"), d.getLong("startTime")));
        }
        Map<String, List<SleepTime>> map = DataService.getOneDaySleepTimeList2(records);
        assertEquals(110 * MIN * 1000, DataService.totalLightSleep(map));
        assertEquals(330 * MIN * 1000, DataService.totalDeepSleep(map));
        assertEquals(40 * MIN * 1000, DataService.totalAwakeTime(map));
        assertEquals(20 * MIN * 1000, DataService.totalSleepTime(map));
        // Time to fall asleep: 30 minutes from the 22:00 start to the first type 1 record at
        // 22:30.
        assertEquals(30 * MIN * 1000, DataService.EnterSleepTime(map));
        assertEquals(2, DataService.awakeTimes(map));
        assertEquals(1, DataService.awakeTimes2(map));
        // The night's end in the map is the 06:30 end marker.
        assertEquals(at(5, 6, 30) * 1000, map.get("datetime").get(0).endTime);
    }

    @Test
    public void nightsAddUpPerDayAndPerWeekDay() throws Exception {
        JSONArray days = SportDataOfflineHelperTest.data(SleepDataOfflineHelper.getSleepDataCount(at(4, 0, 0) * 1000, at(11, 0, 0) * 1000, 1));
        assertEquals(2, days.length());
        JSONObject first = days.getJSONObject(0);
        assertEquals("20240304", first.getString("days"));
        // Per-day sums are in hours: the first night's 510 minutes make 8.5 and its 110 light
        // minutes 1.8333.
        assertEquals(8.5, first.getDouble("totalDuration"), 1e-9);
        assertEquals(1.8333, first.getDouble("lightDuration"), 1e-9);
        assertEquals(1, first.getInt("awakeCount"));
        // the nap and the second night both start on the 5th
        JSONObject second = days.getJSONObject(1);
        assertEquals("20240305", second.getString("days"));
        // The nap runs 14:00 to 15:00, one hour, and the second night 23:00 to 07:00, eight hours;
        // both fall under day 5, where each starts.
        assertEquals(1.0 + 8.0, second.getDouble("totalDuration"), 1e-9);
        // Light comes from the nap's 40 minutes after 14:20 and the night's 90 from 23:30 to
        // 01:00; the night's deep run from 01:00 to 07:00 gives the 6 hours.
        assertEquals(40 / 60.0 + 90 / 60.0, second.getDouble("lightDuration"), 1e-4);
        assertEquals(6.0, second.getDouble("deepDuration"), 1e-9);

        JSONArray weeks = SportDataOfflineHelperTest.data(SleepDataOfflineHelper.getSleepDataCount(at(4, 0, 0) * 1000, at(11, 0, 0) * 1000, 2));
        // Weekday rows are named in English: day 4 is a Monday and day 5 a Tuesday, whose 9 hours
        // match its per-day total.
        assertEquals("Monday", weeks.getJSONObject(0).getString("weeks"));
        assertEquals("Tuesday", weeks.getJSONObject(1).getString("weeks"));
        assertEquals(9.0, weeks.getJSONObject(1).getDouble("totalDuration"), 1e-9);
    }

    @Test
    public void emptyOrReversedRangeGivesEmptyData() throws Exception {
        // No records fall on days 8 and 9.
        assertEquals(0, SportDataOfflineHelperTest.data(SleepDataOfflineHelper.getSleepDataCount(at(8, 0, 0) * 1000, at(9, 0, 0) * 1000, 0)).length());
        // only the unfinished session lies in this range
        assertEquals(0, SportDataOfflineHelperTest.data(SleepDataOfflineHelper.getSleepDataCount(at(6, 12, 0) * 1000, at(7, 0, 0) * 1000, 1)).length());
        // A start after the end gives empty data rather than an error.
        assertEquals(0, SportDataOfflineHelperTest.data(SleepDataOfflineHelper.getSleepDataCount(at(5, 0, 0) * 1000, at(4, 0, 0) * 1000, 1)).length());
        // a failed parse leaves the screen's map null, and the totals must still read as 0
        assertNull(DataService.getOneDaySleepTimeList2(new ArrayList<SleepData>()));
        // DataService's totals accept the null map and return 0.
        assertEquals(0, DataService.totalLightSleep(null) + DataService.awakeTimes(null));
    }
}
