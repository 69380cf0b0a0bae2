/*
 * Holds one sleep segment of the day reply as plain fields, set one by one by the code that builds
 * the reply; Gson then writes the fields under their own names. The class checks nothing, so the
 * caller must keep the durations, the awake count and the details consistent with startTime and
 * endTime.
 */
package cn.selnorex.pedometer.offlineModel.bean;

import java.util.List;

/**
 * One complete sleep segment (start marker to end marker) with its durations and runs.
 */
public class SleepDayDataDetail {

    /**
     * id, personId, deviceType and quality have setters but no getters, so they only leave this
     * object through serialization.
     */
    private int id;
    private int personId;
    private String deviceType;
    private long startTime;
    private long endTime;
    private long sleepDuration;
    private long awakeDuration;
    private long lightDuration;
    private long deepDuration;
    /**
     * Each numeric field left unset keeps its default of 0, and that 0 is what Gson writes for it.
     */
    private long totalDuration;
    private int awakeCount;
    private int quality;
    /**
     * Stays null until setDetails is called; the setter keeps the caller's list itself, so later
     * changes to that list show up here.
     */
    private List<SleepRecordDetail> details;

    public void setId(int id) {
        this.id = id;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getSleepDuration() {
        return sleepDuration;
    }

    public void setSleepDuration(long sleepDuration) {
        this.sleepDuration = sleepDuration;
    }

    public long getAwakeDuration() {
        return awakeDuration;
    }

    public void setAwakeDuration(long awakeDuration) {
        this.awakeDuration = awakeDuration;
    }

    public long getLightDuration() {
        return lightDuration;
    }

    public void setLightDuration(long lightDuration) {
        this.lightDuration = lightDuration;
    }

    public long getDeepDuration() {
        return deepDuration;
    }

    public void setDeepDuration(long deepDuration) {
        this.deepDuration = deepDuration;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public int getAwakeCount() {
        return awakeCount;
    }

    public void setAwakeCount(int awakeCount) {
        this.awakeCount = awakeCount;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public List<SleepRecordDetail> getDetails() {
        return details;
    }

    public void setDetails(List<SleepRecordDetail> details) {
        this.details = details;
    }
}
