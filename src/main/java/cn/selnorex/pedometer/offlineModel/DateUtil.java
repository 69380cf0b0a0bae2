package cn.selnorex.pedometer.offlineModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date strings of the offline queries, in the default time zone.
 */
public class DateUtil {

    /**
     * "yyyy-MM-dd HH:mm:ss" to a Date; null when the text does not parse.
     */
    public static Date secToDate(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A Date to "yyyy-MM-dd".
     */
    public static String dateToDay(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }
}
