package cn.selnorex.pedometer.application;

import android.app.Application;
import android.content.Context;

import org.litepal.LitePal;

import java.util.Calendar;
import java.util.Date;

import apps.utils.PublicData;

/**
 * The application: holds the static app context and the date shared by the sleep screens.
 */
public class GlobalApp extends Application {
    private static Context sContext;

    /** Written by the screens and the sync service when the band connection changes. */
    public static boolean bleConnect = false;
    /** Date of the last day-change check in MainActivity; null before the first check. */
    public static Date listenDate;

    private Calendar calendar;
    private Date curDate;
    private String curDateStr;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        PublicData.appContext2 = sContext;
        LitePal.initialize(this);
    }

    public static Context getAppContext() {
        return sContext;
    }

    /** The day picked on a sleep screen, or null when none has been picked yet. */
    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public void setCurDate(Date curDate) {
        this.curDate = curDate;
    }

    /** yyyy-MM-dd */
    public void setCurDateStr(String curDateStr) {
        this.curDateStr = curDateStr;
    }
}
