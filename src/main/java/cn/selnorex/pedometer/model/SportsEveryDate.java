package cn.selnorex.pedometer.model;

/**
 * The band's summary of one day; date_time_stamp is local midnight in seconds.
 */
public class SportsEveryDate {

    public long date_time_stamp;
    public int date_steps;
    public int date_cal;
    public int date_energy;
    public int date_goal_energy;
}
