/*
 * Checks DBService's sync storage: a sport stamp saved twice in one list and again in a later list
 * is stored once. Sleep records go in with second stamps and come back in milliseconds; a day
 * query keeps 00:00:00 through 23:59:59, drops the duplicate, excludes stamps one second outside,
 * and returns 0 in re. Saving an empty list afterwards leaves the stored rows in place.
 */
package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;

import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportsData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBServiceTest {

    @Test
    public void syncStoreKeepsEachSportStampOnceAndSleepInMilliseconds() {
        DBService db = new DBService(GlobalApp.getAppContext());
        SportsData s = new SportsData();
        s.sport_time_stamp = 1709625600L;
        s.sport_steps = 10;
        db.saveSportsDataList(Arrays.asList(s, s));
        db.saveSportsDataList(Arrays.asList(s));
        assertEquals(1, db.getAllSportsDataList().size());
        assertEquals(1709625600L, db.getAllSportsDataList().get(0).sport_time_stamp);

        // 2024-03-05 in the stored (+8 h) frame; the day before and after stay out
        db.saveSleepCacheDataList(Arrays.asList(new SleepData(16, 1709596800L), new SleepData(16, 1709596800L),
                new SleepData(17, 1709683199L), new SleepData(1, 1709596799L), new SleepData(1, 1709683200L)));
        db.saveSleepCacheDataList(new ArrayList<SleepData>());
        int[] re = {-1};
        List<SleepData> day = db.getSleepCacheDataList("2024-03-05", "2024-03-05", re);
        assertEquals(0, re[0]);
        assertEquals(2, day.size());
        assertEquals(1709596800000L, day.get(0).sleep_time_stamp);
        assertEquals(17, day.get(1).sleep_type);
    }
}
