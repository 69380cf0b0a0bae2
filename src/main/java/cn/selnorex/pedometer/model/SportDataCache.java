package cn.selnorex.pedometer.model;

/**
 * Sport records summed per day number and hour (of the +8 h shifted stamp).
 */
public class SportDataCache {

    public long sportDataDate;
    public int sportDataHour;
    public int sportDataSteps;
    public int sportDataCal;
    public float sportDataDis;

    public SportDataCache(long sportDataDate, int sportDataHour, int sportDataSteps, int sportDataCal, float sportDataDis) {
        this.sportDataDate = sportDataDate;
        this.sportDataHour = sportDataHour;
        this.sportDataSteps = sportDataSteps;
        this.sportDataCal = sportDataCal;
        this.sportDataDis = sportDataDis;
    }
}
