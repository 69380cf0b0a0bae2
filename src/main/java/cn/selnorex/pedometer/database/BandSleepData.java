/*
 * LitePal-persisted sleep record: each field of the DataSupport subclass maps to a table column.
 * The record holds an ID, a sleep type and a long timestamp, plus the watch ID and user name of
 * its owner. Both constructors fill only the three sleep values, so the caller must set watchId
 * and userName through their setters before saving, or those columns stay null.
 */
package cn.selnorex.pedometer.database;

import cn.selnorex.pedometer.model.SleepData;

import org.litepal.crud.DataSupport;

public class BandSleepData extends DataSupport {

    private int sleep_id;
    private int sleep_type;
    private long sleep_time_stamp;

    private String watchId;
    private String userName;

    /**
     * Copies the three sleep fields straight from the model's public fields; a null sleepData
     * throws before anything is set.
     */
    public BandSleepData(SleepData sleepData) {
        this.sleep_id = sleepData.sleep_id;
        this.sleep_type = sleepData.sleep_type;
        this.sleep_time_stamp = sleepData.sleep_time_stamp;
    }

    /**
     * Takes the same three values directly, in the order ID, type, timestamp.
     */
    public BandSleepData(int sleep_id, int sleep_type, long sleep_time_stamp) {
        this.sleep_id = sleep_id;
        this.sleep_type = sleep_type;
        this.sleep_time_stamp = sleep_time_stamp;
    }

    public String getWatchId() {
        return watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getSleep_id() {
        return sleep_id;
    }

    public void setSleep_id(int sleep_id) {
        this.sleep_id = sleep_id;
    }

    public int getSleep_type() {
        return sleep_type;
    }

    public void setSleep_type(int sleep_type) {
        this.sleep_type = sleep_type;
    }

    public long getSleep_time_stamp() {
        return sleep_time_stamp;
    }

    public void setSleep_time_stamp(long sleep_time_stamp) {
        this.sleep_time_stamp = sleep_time_stamp;
    }

    @Override
    public String toString() {
        // Lists all five fields, with watchId and userName shown as null when they were never set.
        return "BandSleepData{" +
                "sleep_id=" + sleep_id +
                ", sleep_type=" + sleep_type +
                ", sleep_time_stamp=" + sleep_time_stamp +
                ", watchId='" + watchId + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }
}
