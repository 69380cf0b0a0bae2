package cn.selnorex.pedometer.model;

/**
 * One sleep record from the band: type 0 deep, 1 light, 2 awake, 3 falling asleep, 16 start and
 * 17/18 end of a session. The stamp is in seconds (+8 h) as received, or in ms when it comes from
 * DBService or the sleep JSON.
 */
public class SleepData {

    public int sleep_id;
    public int sleep_type;
    public long sleep_time_stamp;

    public SleepData() {
    }

    public SleepData(int sleep_type, long sleep_time_stamp) {
        this.sleep_type = sleep_type;
        this.sleep_time_stamp = sleep_time_stamp;
    }

    public SleepData(int sleep_id, int sleep_type, long sleep_time_stamp) {
        this.sleep_id = sleep_id;
        this.sleep_type = sleep_type;
        this.sleep_time_stamp = sleep_time_stamp;
    }

    @Override
    public String toString() {
        return "SleepData{sleep_id=" + sleep_id + ", sleep_type=" + sleep_type
                + ", sleep_time_stamp=" + sleep_time_stamp + '}';
    }
}
