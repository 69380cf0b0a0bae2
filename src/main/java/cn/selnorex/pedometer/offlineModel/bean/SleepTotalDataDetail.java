/*
 * Setter-only holder of one totals entry. Nothing here reads the fields back, so they reach the
 * caller only through Gson, under their own names.
 */
package cn.selnorex.pedometer.offlineModel.bean;

/**
 * Sleep totals of one day, durations in hours; labelled by days ("yyyyMMdd") or weeks.
 * No equals/hashCode: entries are told apart by identity while merging.
 */
public class SleepTotalDataDetail {

    private String deviceType;
    private int personId;
    private int quality;
    /**
     * days and weeks are set independently; one left unset stays null, and Gson by default leaves
     * null fields out of the JSON.
     */
    private String days;
    private String weeks;
    /**
     * The durations are doubles so fractions of an hour survive; the class does not round them.
     */
    private double sleepDuration;
    private double awakeDuration;
    private double lightDuration;
    private double deepDuration;
    private double totalDuration;
    /**
     * awakeCount, personId and quality stay 0 unless set.
     */
    private int awakeCount;

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public void setWeeks(String weeks) {
        this.weeks = weeks;
    }

    public void setSleepDuration(double sleepDuration) {
        this.sleepDuration = sleepDuration;
    }

    public void setAwakeDuration(double awakeDuration) {
        this.awakeDuration = awakeDuration;
    }

    public void setLightDuration(double lightDuration) {
        this.lightDuration = lightDuration;
    }

    public void setDeepDuration(double deepDuration) {
        this.deepDuration = deepDuration;
    }

    public void setTotalDuration(double totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void setAwakeCount(int awakeCount) {
        this.awakeCount = awakeCount;
    }
}
