/*
 * A plain record of a step count, a date string, a distance and calories, with public fields. Each
 * constructor fills only some of the fields, and toString prints all four.
 */
package cn.selnorex.pedometer.model;

public class AllRecordData {
    //步数
    public int steps;
    //日期
    public String date;
    public double dist;
    public float cal;

    public AllRecordData() {

    }

    public AllRecordData(int steps, String date) {
        this.steps = steps;
        this.date = date;
    }

    /**
     * An int argument selects the steps overload instead, so calories passed as a whole number
     * need a float literal such as 120f.
     */
    public AllRecordData(float cal, String date) {
        this.cal = cal;
        this.date = date;
    }

    public AllRecordData(int steps, String date, double dist) {
        this.steps = steps;
        this.date = date;
        this.dist = dist;
    }


    @Override
    public String toString() {
        return "AllRecordData{" +
                "steps=" + steps +
                ", date='" + date + '\'' +
                ", dist=" + dist +
                ", cal=" + cal +
                '}';
    }
}
