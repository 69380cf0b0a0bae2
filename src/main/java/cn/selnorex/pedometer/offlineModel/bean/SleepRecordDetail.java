package cn.selnorex.pedometer.offlineModel.bean;

import cn.selnorex.pedometer.database.BandSleepData;

/**
 * One run of a sleep segment: the run's first record (id, status = sleep type, startTime).
 */
public class SleepRecordDetail {

    private int id;
    private int status;
    private long startTime;
    private int sleepRecordId;

    /**
     * Copies the values only, so Gson never reaches the database object.
     */
    public SleepRecordDetail(BandSleepData bandSleepData) {
        this.id = bandSleepData.getSleep_id();
        this.status = bandSleepData.getSleep_type();
        this.startTime = bandSleepData.getSleep_time_stamp();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setSleepRecordId(int sleepRecordId) {
        this.sleepRecordId = sleepRecordId;
    }
}
