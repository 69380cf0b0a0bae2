/*
 * LitePal-persisted sport record: each field of the DataSupport subclass becomes a table column.
 * It holds an ID, a sport type, a long timestamp and three int counters for steps, energy and
 * calories, plus the watch ID and user name of its owner. The constructors fill only the six sport
 * values, from a SportsData model or from separate arguments, so the owner fields stay null until
 * setWatchId and setUserName are called.
 */
package cn.selnorex.pedometer.database;

import cn.selnorex.pedometer.model.SportsData;

import org.litepal.crud.DataSupport;

public class BandSportData extends DataSupport {

    private int sid;
    private int sport_type;
    /**
     * The timestamp is kept as a long, while steps, energy and calories are ints.
     */
    private long sport_time_stamp;
    private int sport_steps;
    private int sport_energy;
    private int sport_cal;

    private String watchId;
    private String userName;

    /**
     * Copies all six sport fields from the model's public fields; a null sportsData throws before
     * anything is set.
     */
    public BandSportData(SportsData sportsData) {
        this.sid = sportsData.sid;
        this.sport_type = sportsData.sport_type;
        this.sport_time_stamp = sportsData.sport_time_stamp;
        this.sport_steps = sportsData.sport_steps;
        this.sport_energy = sportsData.sport_energy;
        this.sport_cal = sportsData.sport_cal;
    }

    /**
     * The arguments follow the field order: ID, type, timestamp, steps, energy, calories. Swapping
     * two of the int counters compiles without error, so the order matters.
     */
    public BandSportData(int sid, int sport_type, long sport_time_stamp, int sport_steps, int sport_energy, int sport_cal) {
        this.sid = sid;
        this.sport_type = sport_type;
        this.sport_time_stamp = sport_time_stamp;
        this.sport_steps = sport_steps;
        this.sport_energy = sport_energy;
        this.sport_cal = sport_cal;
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

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public int getSport_type() {
        return sport_type;
    }

    public void setSport_type(int sport_type) {
        this.sport_type = sport_type;
    }

    public long getSport_time_stamp() {
        return sport_time_stamp;
    }

    public void setSport_time_stamp(long sport_time_stamp) {
        this.sport_time_stamp = sport_time_stamp;
    }

    public int getSport_steps() {
        return sport_steps;
    }

    public void setSport_steps(int sport_steps) {
        this.sport_steps = sport_steps;
    }

    public int getSport_energy() {
        return sport_energy;
    }

    public void setSport_energy(int sport_energy) {
        this.sport_energy = sport_energy;
    }

    public int getSport_cal() {
        return sport_cal;
    }

    public void setSport_cal(int sport_cal) {
        this.sport_cal = sport_cal;
    }
}
