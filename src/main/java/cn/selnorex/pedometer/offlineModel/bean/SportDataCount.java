package cn.selnorex.pedometer.offlineModel.bean;

/**
 * One bucket of sport data: steps, kcal, metres, and the bucket's label (hours "yyyyMMddHH",
 * days "yyyyMMdd" or weeks "Monday".."Sunday").
 */
public class SportDataCount {

    private int steps;
    private double cal;
    private float dist;
    private int totaltime;
    private String hours;
    private String days;
    private String weeks;

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setCal(double cal) {
        this.cal = cal;
    }

    public void setDist(float dist) {
        this.dist = dist;
    }

    public void setTotaltime(int totaltime) {
        this.totaltime = totaltime;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public void setWeeks(String weeks) {
        this.weeks = weeks;
    }
}
