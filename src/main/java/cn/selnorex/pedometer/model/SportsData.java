package cn.selnorex.pedometer.model;

/**
 * One sport record from the band; the stamp is the band's epoch seconds, calories in small
 * calories.
 */
public class SportsData {

    public int sid;
    public int sport_type;
    public long sport_time_stamp;
    public int sport_steps;
    public int sport_energy;
    public int sport_cal;
}
