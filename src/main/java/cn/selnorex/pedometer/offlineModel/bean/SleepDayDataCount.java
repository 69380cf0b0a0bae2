package cn.selnorex.pedometer.offlineModel.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the day query (qryType 0), serialized with Gson; the field names are the JSON keys.
 */
public class SleepDayDataCount {

    private String result = "0";
    private String message = "success";
    private long servertime;
    private List<SleepDayDataDetail> data = new ArrayList<>();

    public static SleepDayDataCount buildEmpty() {
        return new SleepDayDataCount();
    }

    public void setServertime(long servertime) {
        this.servertime = servertime;
    }

    public void setData(List<SleepDayDataDetail> data) {
        this.data = data != null ? data : new ArrayList<SleepDayDataDetail>();
    }
}
