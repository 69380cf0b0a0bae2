package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.model.RemindNotesData;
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

    private static RemindNotesData note(int type, int hours) {
        RemindNotesData d = new RemindNotesData();
        d.remind_type = type;
        d.remind_time_hours = hours;
        d.remind_week = "1111111";
        d.remind_set_ok = 1;
        return d;
    }

    @Test
    public void remindersSavedListedNewestFirstUpdatedAndDeletedById() {
        DBService db = new DBService(GlobalApp.getAppContext());
        RemindNotesData a = note(1, 7);
        RemindNotesData b = note(2, 22);
        RemindNotesData c = note(6, 12);
        db.saveRemindNotesData(a);
        db.saveRemindNotesData(b);
        db.saveRemindNotesData(c);
        assertTrue(a.remind_id > 0 && b.remind_id > a.remind_id && c.remind_id > b.remind_id);

        // switching a note off saves the same object again: its row changes, no row is added
        b.remind_set_ok = 2;
        db.saveRemindNotesData(b);
        // a second DBService (another screen) sees the same store
        List<RemindNotesData> list = new DBService(GlobalApp.getAppContext()).getRemindNotesList();
        assertEquals(3, db.getRemindNotesCount());
        assertEquals(Arrays.asList(c.remind_id, b.remind_id, a.remind_id),
                Arrays.asList(list.get(0).remind_id, list.get(1).remind_id, list.get(2).remind_id));
        assertEquals(2, list.get(1).remind_set_ok);
        assertEquals(22, list.get(1).remind_time_hours);

        db.deleteRemindNoteByID(b.remind_id);
        list = db.getRemindNotesList();
        assertEquals(2, list.size());
        assertEquals(c.remind_id, list.get(0).remind_id);
        assertEquals(a.remind_id, list.get(1).remind_id);
    }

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
