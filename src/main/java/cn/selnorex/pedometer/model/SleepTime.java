package cn.selnorex.pedometer.model;

/**
 * One piece of the sleep chart, times in milliseconds. sleepType is the record type of the piece
 * (0 deep, 1 light, 2 awake, 3 falling asleep) or 16 for a whole session.
 */
public class SleepTime {

    public long startTime;
    public long endTime;
    public int sleepType;

    public SleepTime(long startTime, long endTime, int sleepType) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.sleepType = sleepType;
    }
}
