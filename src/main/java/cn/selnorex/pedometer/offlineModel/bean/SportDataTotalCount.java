/*
 * Wraps the sport reply with result "0", message "success" and the bucket list; nothing here sets
 * servertime, so it stays 0.
 */
package cn.selnorex.pedometer.offlineModel.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the sport queries, serialized with Gson.
 */
public class SportDataTotalCount {

    private String result = "0";
    private String message = "success";
    private long servertime;
    private List<SportDataCount> data = new ArrayList<>();

    public static SportDataTotalCount buildEmpty() {
        return new SportDataTotalCount();
    }

    /**
     * A null list is replaced by an empty one.
     */
    public void setData(List<SportDataCount> data) {
        this.data = data != null ? data : new ArrayList<SportDataCount>();
    }
}
