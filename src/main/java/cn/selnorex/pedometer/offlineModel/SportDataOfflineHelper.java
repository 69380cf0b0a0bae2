/*
 * Answers offline step-count queries from the local BandSportData table and deletes stored records
 * within a time range. The public entry points read the current user id, login name and bound
 * watch id from the "setting" preferences, build a SportDataRequest and pass it to private
 * helpers. In SQLite, queries are grouped by a local-time date string: per hour of one day, per
 * day of one day or month, or per day across a week range. Each group becomes a SportDataCount
 * whose distance is estimated from its steps and stored body data. The results are returned as a
 * Gson-serialized SportDataTotalCount.
 */
package cn.selnorex.pedometer.offlineModel;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import apps.utils.ConfigHelper;

import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.database.BandSportData;
import cn.selnorex.pedometer.offlineModel.bean.SportDataCount;
import cn.selnorex.pedometer.offlineModel.bean.SportDataRequest;
import cn.selnorex.pedometer.offlineModel.bean.SportDataTotalCount;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.UpdateOrDeleteCallback;

public class SportDataOfflineHelper {

    private static final String TAG = SportDataOfflineHelper.class.getSimpleName();
    /**
     * Both formatters use the device's default time zone, so their strings line up with the SQL
     * buckets built with the 'localtime' modifier.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat simpleDateFormatYearMonth = new SimpleDateFormat("yyyyMM");
    /**
     * Week results take their label from a day's offset from the query start, not from its
     * calendar weekday.
     */
    private static final String[] WEEKS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    /**
     * startTime and endTime go to the builder unchanged and are later read through
     * DateUtil.secToDate. If the builder returns null, the caller still gets JSON, holding an
     * empty total count.
     */
    public static final String getSportDataTotalCount(String startTime, String endTime, int queryType) {
        String userId = (String) ConfigHelper.getCommonSharePref(GlobalApp.getAppContext(), "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
        String userName = (String) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "login_username_key", ConfigHelper.DATA_STRING);
        String watchId = (String) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING);
        SportDataRequest sportDataRequest = new SportDataRequest.Builder().setStartTime(startTime)
                .setEndTime(endTime)
                .setQueryType(queryType)
                .setUserId(userId)
                .setUserName(userName)
                .setWatchId(watchId)
                .build();
        String json;
        if (sportDataRequest == null) {
            SportDataTotalCount sportDataTotalCount = SportDataTotalCount.buildEmpty();
            json = new Gson().toJson(sportDataTotalCount);
        } else {
            json = getSportDataTotalCount(sportDataRequest);
        }
        return json;
    }

    public static final void delSportData(String startTime, String endTime) {
        String userId = (String) ConfigHelper.getCommonSharePref(GlobalApp.getAppContext(), "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
        String userName = (String) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "login_username_key", ConfigHelper.DATA_STRING);
        String watchId = (String) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING);
        SportDataRequest sportDataRequest = new SportDataRequest.Builder().setStartTime(startTime)
                .setEndTime(endTime)
                .setUserId(userId)
                .setUserName(userName)
                .setWatchId(watchId)
                .build();
        // A null request deletes nothing. The bounds pass through Date and back via
        // getTime()/1000, which drops any millisecond part before the inclusive delete.
        if (sportDataRequest != null) {
            Date startDate = DateUtil.secToDate(sportDataRequest.getStartTime());
            Date endDate = DateUtil.secToDate(sportDataRequest.getEndTime());
            // 直接删除
            delLocalDBSportData(sportDataRequest.getUserName(), sportDataRequest.getWatchId(), startDate.getTime() / 1000, endDate.getTime() / 1000);
        }
    }

    /**
     * Blank watch id and user name are filled in from preferences before dispatching on queryType.
     * Type 2 gives hourly groups for the start day, 5 gives one daily group for the start day, 3
     * gives daily groups from start to end, and 1 gives daily groups for the start's month. Any
     * other type leaves the data list empty but still returns JSON.
     */
    private static final String getSportDataTotalCount(SportDataRequest sportDataRequest) {
        SportDataTotalCount sportDataTotalCount = SportDataTotalCount.buildEmpty();
        List<SportDataCount> sportDataCounts = new ArrayList<>();
        String watchId = sportDataRequest.getWatchId();
        String userName = sportDataRequest.getUserName();
        int queryType = sportDataRequest.getQueryType();

        // 手表ID为空时，使用当前绑定的手表
        if (TextUtils.isEmpty(watchId)) {
            sportDataRequest.setWatchId((String) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING));
        }

        if (TextUtils.isEmpty(userName)) {
            sportDataRequest.setUserName((String) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "login_username_key", ConfigHelper.DATA_STRING));
        }

        // For types 1, 2 and 5 only the start time picks the day or month; the end time is used
        // only by type 3.
        Date dateStart = DateUtil.secToDate(sportDataRequest.getStartTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateStart);

        switch (queryType) {
            case 2:
                // The trailing % turns the day into a prefix match, so every yyyyMMddHH bucket of
                // that day passes the LIKE.
                String dayTime = simpleDateFormat.format(calendar.getTime()) + "%";
                sportDataCounts = findBandSportDataByDayOrMonth(sportDataRequest, "%Y%m%d%H", 2, dayTime);
                break;

            case 5:
                String daySpecTime = simpleDateFormat.format(calendar.getTime()) + "%";
                // Type 5 reuses the day format with helper type 1, so its single row carries its
                // date in days rather than hours.
                sportDataCounts = findBandSportDataByDayOrMonth(sportDataRequest, "%Y%m%d", 1, daySpecTime);
                break;

            case 3:
                sportDataCounts = findBandSportDataByWeek(sportDataRequest, "%Y%m%d", 3);
                break;

            case 1:
                String monthTime = simpleDateFormatYearMonth.format(calendar.getTime()) + "%";
                sportDataCounts = findBandSportDataByDayOrMonth(sportDataRequest, "%Y%m%d", 1, monthTime);
                break;
        }

        sportDataTotalCount.setData(sportDataCounts);
        return new Gson().toJson(sportDataTotalCount);
    }


    /**
     * Groups the user's records by the strftime pattern in format and keeps groups whose bucket
     * string matches the LIKE pattern queryTime. queryType only decides whether the bucket is
     * stored as hours (2) or days (1). Any exception is printed, and the rows gathered so far are
     * returned.
     */
    private static final List<SportDataCount> findBandSportDataByDayOrMonth(SportDataRequest sportDataRequest, String format, int queryType, String queryTime) {
        List<SportDataCount> bandSportDataList = new ArrayList<>();
        // The inner query turns each epoch-second sport_time_stamp into a local-time string in
        // format. Grouping and ordering on that fixed-width digit string therefore give
        // chronological order. totaltime is a constant 0 column.
        String sql = "SELECT SUM(sportData.sport_steps) as steps,SUM(sportData.sport_cal) as cal,SUM(sportData.sport_energy) as dist,0 as totaltime,sportData.sportDayTime days FROM (SELECT sport.*, strftime('" + format + "',datetime(sport.sport_time_stamp,'unixepoch'),'localtime') sportDayTime FROM BandSportData sport) sportData WHERE sportData.userName = ? AND sportData.watchId = ? AND sportData.sportDayTime LIKE ? GROUP BY days ORDER BY days ASC;";
        Cursor cursor = null;
        try {
            cursor = DataSupport.findBySQL(sql, sportDataRequest.getUserName(), sportDataRequest.getWatchId(), queryTime);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int steps = cursor.getInt(cursor.getColumnIndex("steps"));
                    // Summed cal is divided by 1000 and then rounded to three places, so 12345
                    // becomes 12.345.
                    double cal = cursor.getInt(cursor.getColumnIndex("cal")) / 1000.0f;
                    double dist = cursor.getInt(cursor.getColumnIndex("dist"));
                    int totaltime = cursor.getInt(cursor.getColumnIndex("totaltime"));
                    String days = cursor.getString(cursor.getColumnIndex("days"));
                    SportDataCount sportDataCount = new SportDataCount();
                    sportDataCount.setSteps(steps);
                    sportDataCount.setCal(getFloatValue(cal));
                    // Distance is derived from the step total and the stored body settings.
                    sportDataCount.setDist(getDisBySteps(steps));

                    sportDataCount.setTotaltime(totaltime);

                    if (queryType == 2) {
                        sportDataCount.setHours(days);
                    } else if (queryType == 1) {
                        sportDataCount.setDays(days);
                    }

                    bandSportDataList.add(sportDataCount);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bandSportDataList;
    }

    /**
     * Builds up to seven day labels from the start date, then queries daily groups between the
     * start and end dates inclusive. Only groups whose date equals one of those labels are kept,
     * each named by its offset from the start.
     */
    private static final List<SportDataCount> findBandSportDataByWeek(SportDataRequest sportDataRequest, String format, int queryType) {
        Date startTime = DateUtil.secToDate(sportDataRequest.getStartTime());
        Date endTime = DateUtil.secToDate(sportDataRequest.getEndTime());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

        String startTimeString = simpleDateFormat.format(startTime);
        String endTimeString = simpleDateFormat.format(endTime);

        String[] weekDays = new String[7];

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);

        // Slot i holds the date i days after the start, filled only while that moment is earlier
        // than endTime; later slots stay null and match nothing. Example: a start at Monday 00:00
        // and an end at the next Monday 00:00 fill all seven slots. A group dated that next Monday
        // still passes the SQL range, but finds no slot and is dropped.
        for (int i = 0; i < 7; i++) {
            if (i != 0) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            Date dateNow = calendar.getTime();
            if (dateNow.getTime() < endTime.getTime()) {
                weekDays[i] = simpleDateFormat.format(dateNow);
            }
        }
        List<SportDataCount> bandSportDataList = new ArrayList<>();
        // With the %Y%m%d format used here, the >= and <= bounds compare eight-digit strings,
        // which order the same way as the dates they encode.
        String sql = "SELECT SUM(sportData.sport_steps) as steps,SUM(sportData.sport_cal) as cal,SUM(sportData.sport_energy) as dist,0 as totaltime,sportData.sportDayTime days FROM (SELECT sport.*, strftime('" + format + "',datetime(sport.sport_time_stamp,'unixepoch'),'localtime') sportDayTime FROM BandSportData sport) sportData WHERE sportData.userName = ? AND sportData.watchId = ? AND sportData.sportDayTime >=? AND sportData.sportDayTime <=?  GROUP BY days ORDER BY days ASC;";
        Cursor cursor = null;
        try {
            cursor = DataSupport.findBySQL(sql, sportDataRequest.getUserName(), sportDataRequest.getWatchId(), startTimeString, endTimeString);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int steps = cursor.getInt(cursor.getColumnIndex("steps"));
                    double cal = cursor.getInt(cursor.getColumnIndex("cal")) / 1000.0f;
                    double dist = cursor.getInt(cursor.getColumnIndex("dist"));
                    int totaltime = cursor.getInt(cursor.getColumnIndex("totaltime"));
                    String days = cursor.getString(cursor.getColumnIndex("days"));
                    SportDataCount sportDataCount = new SportDataCount();
                    sportDataCount.setSteps(steps);
                    sportDataCount.setCal(getFloatValue(cal));
                    sportDataCount.setDist(getDisBySteps(steps));

                    sportDataCount.setTotaltime(totaltime);

                    // WEEKS[i] names the offset, so the labels match real weekdays only when the
                    // start date is a Monday.
                    for (int i = 0; i < weekDays.length; i++) {
                        if (!TextUtils.isEmpty(days) && days.equals(weekDays[i])) {
                            sportDataCount.setWeeks(WEEKS[i]);
                            bandSportDataList.add(sportDataCount);
                            break;
                        }
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bandSportDataList;
    }

    /**
     * Deletes asynchronously through LitePal, with both timestamp bounds inclusive and passed as
     * strings. The callback only logs the row count, so callers cannot tell when the deletion has
     * finished.
     */
    private static void delLocalDBSportData(String userName, String watchId, long startTime, long endTime) {
        DataSupport.deleteAllAsync(BandSportData.class, "userName = ? and watchId = ? and sport_time_stamp>=? and sport_time_stamp<=?",
                userName, watchId, "" + startTime, "" + endTime).listen(new UpdateOrDeleteCallback() {
            @Override
            public void onFinish(int rowsAffected) {
                Log.d(TAG, "清除运动数据成功，删除条数=" + rowsAffected);
            }
        });
    }

    /**
     * Estimates metres as steps times a step length in centimetres, divided by 100. A non-empty
     * info_height overrides HEIGHT_ITEM, and HEIGHT_OLD_ITEM overrides both when it is not -1. An
     * empty info_height, however, selects fixed lengths regardless of either height.
     */
    private static final float getDisBySteps(int steps) {
        boolean sex = (boolean) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "SEX_OLD_ITEM", ConfigHelper.DATA_BOOLEAN);

        int height = (int) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "HEIGHT_ITEM", ConfigHelper.DATA_INT);
        String sheight = (String) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "info_height", ConfigHelper.DATA_STRING);
        String hUnit = (String) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "heightunit", ConfigHelper.DATA_STRING);
        if (!"".equals(sheight)) {
            // The string is parsed as a float and truncated, and a unit flag of "0" treats it as
            // inches and scales it by 2.54. An unparseable string throws; the query helpers catch
            // this, which ends their loop early.
            height = (int) Float.valueOf(sheight).floatValue();
            if ("0".equals(hUnit)) {
                height = (int) (height * 2.54);
            }
        }
        int height_old = (int) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "HEIGHT_OLD_ITEM", ConfigHelper.DATA_INT);
        if (height_old != -1) { // the band's 0x0B height, once it has sent one
            height = height_old;
        }
        float stepLength;
        // The fixed lengths equal the formulas at a height of 170 for true and 160 for false, e.g.
        // 170 × 0.415 = 70.55. So 1000 steps at 70.55 give 705.5.
        if (sex) {
            if ("".equals(sheight)) {
                stepLength = 70.55f;
            } else {
                stepLength = (float) (height * 0.415);
            }
        } else {
            if ("".equals(sheight)) {
                stepLength = 66.08f;
            } else {
                stepLength = (float) (height * 0.413);
            }
        }
        return steps * stepLength / 100.0f;
    }

    /**
     * Rounds half-up to three decimals, e.g. 12.3456 becomes 12.346. new BigDecimal(double) keeps
     * the exact binary value, so a decimal that looks like a tie may sit slightly below it and
     * round down.
     */
    private static final double getFloatValue(double value) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }
}
