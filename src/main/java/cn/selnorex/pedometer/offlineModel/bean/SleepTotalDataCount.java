/*
 * Wraps the totals reply: result "0", message "success" and an empty list unless replaced, with
 * servertime left at 0 until it is set.
 */
package cn.selnorex.pedometer.offlineModel.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the per-day and per-week queries (qryType 1/2), serialized with Gson.
 */
public class SleepTotalDataCount {

    private String result = "0";
    private String message = "success";
    private long servertime;
    private List<SleepTotalDataDetail> data = new ArrayList<>();

    public static SleepTotalDataCount buildEmpty() {
        return new SleepTotalDataCount();
    }

    public void setServertime(long servertime) {
        this.servertime = servertime;
    }

    /**
     * A null list becomes an empty one, so the data key is written as an empty array.
     */
    public void setData(List<SleepTotalDataDetail> data) {
        this.data = data != null ? data : new ArrayList<SleepTotalDataDetail>();
    }
}
