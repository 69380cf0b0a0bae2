/*
 * Builds JSON sleep reports from sleep rows stored locally through LitePal, and deletes such rows.
 * A query reads the current user id, user name and watch id from shared preferences and turns
 * millisecond bounds into seconds. It then loads the matching rows in timestamp order, splits them
 * into sessions framed by start and end marker types, and measures each session in seconds. The
 * query type picks between a list of per-session details in milliseconds and minutes and a list of
 * per-day totals in hours. Either list is serialized with Gson together with the current server
 * time in seconds.
 */
package cn.selnorex.pedometer.offlineModel;

import android.text.TextUtils;
import android.util.Log;

import apps.utils.ConfigHelper;

import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.database.BandSleepData;
import cn.selnorex.pedometer.offlineModel.bean.SleepDataRequest;
import cn.selnorex.pedometer.offlineModel.bean.SleepDayDataCount;
import cn.selnorex.pedometer.offlineModel.bean.SleepDayDataDetail;
import cn.selnorex.pedometer.offlineModel.bean.SleepRecordDetail;
import cn.selnorex.pedometer.offlineModel.bean.SleepTotalDataCount;
import cn.selnorex.pedometer.offlineModel.bean.SleepTotalDataDetail;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.UpdateOrDeleteCallback;

public class SleepDataOfflineHelper {
    private static final String TAG = SportDataOfflineHelper.class.getSimpleName();

    /**
     * WEEKS[j] is paired with the j-th date counted from the request's start date in
     * prepareWeekDays, not with the calendar weekday of that date.
     */
    private static final String WEEKS[] = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    /**
     * 获取睡眠数据
     *
     * @param dateStart 日期（开始）
     * @param dateEnd   日期（结束）
     * @param qryType   数据查询方式 int 0:按天来查，不按时刻细分  1:按天统计  2:按周统计
     */
    public static final String getSleepDataCount(long dateStart, long dateEnd, int qryType) {
        // The result is always a JSON string. It has one entry per session for query type 0, and
        // per-day totals for any other type.
        String result = null;

        // 本地数据库模式
        String id_user = (String) ConfigHelper.getCommonSharePref(GlobalApp.getAppContext(), "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
        String userName = (String) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "login_username_key", ConfigHelper.DATA_STRING);
        String watchId = (String) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING);

        // The bounds arrive in milliseconds and are compared against sleep_time_stamp in seconds,
        // so 1700000000999 ms becomes 1700000000.
        SleepDataRequest sleepDataRequest = new SleepDataRequest.Builder()
                .setStartDate(dateStart / 1000).setEndDate(dateEnd / 1000)
                .setUserId(id_user).setUserName(userName).setQryType(qryType).setWatchId(watchId)
                .build();

        if (qryType == 0) {
            // If the builder yields null, an empty result of the matching shape is serialized
            // instead of touching the database.
            if (sleepDataRequest == null) {
                SleepDayDataCount sleepDayDataCount = SleepDayDataCount.buildEmpty();
                result = new Gson().toJson(sleepDayDataCount);
            } else {
                result = getSleepDayDataCount(sleepDataRequest);
            }
        } else {
            if (sleepDataRequest == null) {
                SleepTotalDataCount sleepTotalDataCount = SleepTotalDataCount.buildEmpty();
                result = new Gson().toJson(sleepTotalDataCount);
            } else {
                result = getSleepTotalDataCount(sleepDataRequest);
            }
        }

        return result;
    }

    /**
     * 删除睡眠数据
     *
     * @param dateStart 日期（开始）
     * @param dateEnd 日期（结束）
     */
    public static final void delSleepData(long dateStart, long dateEnd) {
        // The deletion uses the same preference values and the same seconds conversion as
        // getSleepDataCount; the query type is irrelevant here.
        String id_user = (String) ConfigHelper.getCommonSharePref(GlobalApp.getAppContext(), "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
        String userName = (String) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "login_username_key", ConfigHelper.DATA_STRING);
        String watchId = (String) ConfigHelper.getSharePref(GlobalApp.getAppContext(), "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING);

        SleepDataRequest sleepDataRequest = new SleepDataRequest.Builder()
                .setStartDate(dateStart / 1000).setEndDate(dateEnd / 1000)
                .setUserId(id_user).setUserName(userName).setWatchId(watchId)
                .build();

        if (sleepDataRequest != null) {
            delLocalDBSleepData(sleepDataRequest.getUserName(), sleepDataRequest.getWatchId(), sleepDataRequest.getStartDate(), sleepDataRequest.getEndDate());
        }
    }

    /**
     * If there are no rows or no complete session, data is an empty list rather than null.
     */
    private static final String getSleepDayDataCount(SleepDataRequest sleepDataRequest) {
        SleepDayDataCount sleepDayDataCount = SleepDayDataCount.buildEmpty();
        sleepDayDataCount.setServertime(System.currentTimeMillis() / 1000);

        List<SleepDayDataDetail> sleepDayDataDetailList = new ArrayList<>();

        // 先从本地数据库取数据
        List<BandSleepData> localDBBandSleepDataList = getLocalDBSleepData(sleepDataRequest.getUserName(), sleepDataRequest.getWatchId(), sleepDataRequest.getStartDate(), sleepDataRequest.getEndDate());
        if (localDBBandSleepDataList != null && localDBBandSleepDataList.size() > 0) {
            List<List<BandSleepData>> bandSleepDataForDayList = getBandSleepDataList(localDBBandSleepDataList);

            for (int i = 0; i < bandSleepDataForDayList.size(); i++) {
                List<BandSleepData> bandSleepDatas = bandSleepDataForDayList.get(i);
                SleepDayDataDetail sleepDayDataDetail = calSleepDayDataDetail(bandSleepDatas);
                if (sleepDayDataDetail != null) {
                    // Sessions come from calSleepDayDataDetail in seconds. Start and end times are
                    // moved to milliseconds, and durations are divided by 60 to get minutes, so a
                    // 5400-second deep phase becomes 90.
                    sleepDayDataDetail.setStartTime(sleepDayDataDetail.getStartTime() * 1000);
                    sleepDayDataDetail.setEndTime(sleepDayDataDetail.getEndTime() * 1000);
                    sleepDayDataDetail.setSleepDuration(sleepDayDataDetail.getSleepDuration() / 60);
                    sleepDayDataDetail.setAwakeDuration(sleepDayDataDetail.getAwakeDuration() / 60);
                    sleepDayDataDetail.setLightDuration(sleepDayDataDetail.getLightDuration() / 60);
                    sleepDayDataDetail.setDeepDuration(sleepDayDataDetail.getDeepDuration() / 60);
                    sleepDayDataDetail.setTotalDuration(sleepDayDataDetail.getTotalDuration() / 60);

                    // The start time of each phase detail gets the same seconds-to-milliseconds
                    // shift as its session.
                    if (sleepDayDataDetail.getDetails() != null) {
                        for (int j = 0; j < sleepDayDataDetail.getDetails().size(); j++) {
                            SleepRecordDetail sleepRecordDetail = sleepDayDataDetail.getDetails().get(j);
                            sleepRecordDetail.setStartTime(sleepRecordDetail.getStartTime() * 1000);
                        }
                    }
                    sleepDayDataDetailList.add(sleepDayDataDetail);
                }
            }

        }


        sleepDayDataCount.setData(sleepDayDataDetailList);
        return new Gson().toJson(sleepDayDataCount);
    }

    private static final String getSleepTotalDataCount(SleepDataRequest sleepDataRequest) {
        SleepTotalDataCount sleepTotalDataCount = SleepTotalDataCount.buildEmpty();
        // Server time is reported in seconds here, while the per-session times in
        // getSleepDayDataCount are in milliseconds.
        sleepTotalDataCount.setServertime(System.currentTimeMillis() / 1000);


        sleepTotalDataCount.setData(getSleepTotalDataDetail(sleepDataRequest));

        return new Gson().toJson(sleepTotalDataCount);
    }

    /**
     * Because rows arrive sorted in ascending order, consecutive sessions whose start times share
     * a local calendar day merge into one total. A session that starts late in the evening counts
     * toward that evening's day, even if most of it falls after midnight.
     */
    private static List<SleepTotalDataDetail> getSleepTotalDataDetail(SleepDataRequest sleepDataRequest) {
        String[] weekDays = prepareWeekDays(sleepDataRequest);
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyyMMdd");

        List<SleepTotalDataDetail> sleepTotalDataDetailList = new ArrayList<>();
        double iSleepDuration = 0.0;
        double iAwakeDuration = 0.0;
        double iLightDuration = 0.0;
        double iDeepDuration = 0.0;
        double iTotalDuration = 0.0;
        long dateStartPrev = -1L;
        int iAwakeCount = 0;
        SleepTotalDataDetail sleepTotalDataDetail = null;
        String pid = (String) ConfigHelper.getCommonSharePref(GlobalApp.getAppContext(), "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);

        int id_user = 0;

        try {
            // A user id that is unset or not numeric makes parseInt throw, which leaves the person
            // id at 0.
            id_user = Integer.parseInt(pid);
        } catch (NumberFormatException e) {
        }

        // 先从本地数据库取数据
        List<BandSleepData> localDBBandSleepDataList = getLocalDBSleepData(sleepDataRequest.getUserName(), sleepDataRequest.getWatchId(), sleepDataRequest.getStartDate(), sleepDataRequest.getEndDate());
        if (localDBBandSleepDataList != null && localDBBandSleepDataList.size() > 0) {
            List<List<BandSleepData>> bandSleepDataForDayList = getBandSleepDataList(localDBBandSleepDataList);

            for (int i = 0; i < bandSleepDataForDayList.size(); i++) {
                List<BandSleepData> bandSleepDatas = bandSleepDataForDayList.get(i);
                SleepDayDataDetail sleepDayDataDetail = calSleepDayDataDetail(bandSleepDatas);
                if (sleepDayDataDetail != null) {
                    // A new total starts at the first session or whenever the start day changes;
                    // otherwise the running sums grow. For example, sessions of 1800 s and 3600 s
                    // starting on the same day sum to 5400 s, which is stored as 1.5 hours.
                    if (dateStartPrev == -1L || !isSameDay(sleepDayDataDetail.getStartTime(), dateStartPrev)) {
                        sleepTotalDataDetail = new SleepTotalDataDetail();
                        sleepTotalDataDetail.setDeviceType("L28");
                        sleepTotalDataDetail.setPersonId(id_user);
                        sleepTotalDataDetail.setQuality(99);

                        dateStartPrev = sleepDayDataDetail.getStartTime();
                        iSleepDuration = sleepDayDataDetail.getSleepDuration();
                        iAwakeDuration = sleepDayDataDetail.getAwakeDuration();
                        iLightDuration = sleepDayDataDetail.getLightDuration();
                        iDeepDuration = sleepDayDataDetail.getDeepDuration();
                        iTotalDuration = sleepDayDataDetail.getTotalDuration();
                        iAwakeCount = sleepDayDataDetail.getAwakeCount();
                    } else {
                        iSleepDuration += sleepDayDataDetail.getSleepDuration();
                        iAwakeDuration += sleepDayDataDetail.getAwakeDuration();
                        iLightDuration += sleepDayDataDetail.getLightDuration();
                        iDeepDuration += sleepDayDataDetail.getDeepDuration();
                        iTotalDuration += sleepDayDataDetail.getTotalDuration();
                        iAwakeCount += sleepDayDataDetail.getAwakeCount();
                    }
                    // The label uses the session's start time, formatted in the device's default
                    // time zone.
                    String day = fullDateFormat.format(new Date(sleepDayDataDetail.getStartTime() * 1000));
                    switch (sleepDataRequest.getQryType()) {
                        case 1:
                            sleepTotalDataDetail.setDays(day);
                            break;
                        case 2:
                            // The weekday is the position of this date among the seven dates from
                            // prepareWeekDays. A date outside them, or a null slot, leaves weeks
                            // unset.
                            for (int j = 0; j < weekDays.length; j++) {
                                if (!TextUtils.isEmpty(day) && day.equals(weekDays[j])) {
                                    sleepTotalDataDetail.setWeeks(WEEKS[j]);
                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Seconds become hours rounded half-up to four places, so 1000 s gives 0.2778.
                    // The values are rewritten after every merged session, so they end as the full
                    // day's sums.
                    sleepTotalDataDetail.setSleepDuration(getHalfUpValue(iSleepDuration / 3600, 4).doubleValue());
                    sleepTotalDataDetail.setAwakeDuration(getHalfUpValue(iAwakeDuration / 3600, 4).doubleValue());
                    sleepTotalDataDetail.setLightDuration(getHalfUpValue(iLightDuration / 3600, 4).doubleValue());
                    sleepTotalDataDetail.setDeepDuration(getHalfUpValue(iDeepDuration / 3600, 4).doubleValue());
                    sleepTotalDataDetail.setTotalDuration(getHalfUpValue(iTotalDuration / 3600, 4).doubleValue());
                    sleepTotalDataDetail.setAwakeCount(iAwakeCount);

                    // The same object is updated for each session of its day, and this check keeps
                    // it from being added more than once.
                    if (!sleepTotalDataDetailList.contains(sleepTotalDataDetail)) {
                        sleepTotalDataDetailList.add(sleepTotalDataDetail);
                    }
                }
            }
        }
        return sleepTotalDataDetailList;
    }


    /**
     * Both bounds are inclusive and in seconds. The ascending order is what lets
     * getBandSleepDataList pair each start marker with the end marker that follows it.
     */
    private static List<BandSleepData> getLocalDBSleepData(String userName, String watchId, long dateStart, long dateEnd) {
        // 按时间排序
        return DataSupport.where("userName=? and watchId=? and sleep_time_stamp>=? and sleep_time_stamp<=?", userName, watchId, "" + dateStart, "" + dateEnd).order("sleep_time_stamp ASC").find(BandSleepData.class);
    }

    private static void delLocalDBSleepData(String userName, String watchId, long dateStart, long dateEnd) {
        // deleteAllAsync returns at once, so rows may still exist when delSleepData returns; the
        // affected-row count only reaches the log.
        DataSupport.deleteAllAsync(BandSleepData.class, "userName = ? and watchId = ? and sleep_time_stamp>=? and sleep_time_stamp<=?", userName, watchId, "" + dateStart, "" + dateEnd
        ).listen(new UpdateOrDeleteCallback() {

            @Override
            public void onFinish(int rowsAffected) {
                Log.d(TAG, "清除睡眠数据成功，删除条数=" + rowsAffected);
            }
        });
    }


    // 将原始数据按记录分组
    // 16：开始 17/18：结束
    private static final List<List<BandSleepData>> getBandSleepDataList(List<BandSleepData> localDBBandSleepDataList) {
        // Sessions are built in a single pass. For example, types 1,16,1,16,0,18 give one session
        // [16,0,18]: the leading 1 has no open session and is dropped, and the first 16,1 is
        // abandoned when the second 16 arrives.
        List<List<BandSleepData>> bandSleepDataForDayList = new ArrayList<List<BandSleepData>>();
        List<BandSleepData> dayBandSleepDataList = null;
        // Each row gets a sequential id starting from a random base between 1000000 and 1999999.
        // The ids are set only on the loaded objects and are not saved here.
        int sleep_id_inc = getRandomSleepId();
        for (int i = 0; i < localDBBandSleepDataList.size(); i++) {
            BandSleepData bandSleepData = localDBBandSleepDataList.get(i);
            bandSleepData.setSleep_id(sleep_id_inc++);
            int sleep_type = bandSleepData.getSleep_type();
            Log.d(TAG, bandSleepData.toString());
            // A start marker always opens a fresh list, so any open session that lacks an end
            // marker is discarded.
            if (sleep_type == 16) {
                dayBandSleepDataList = new ArrayList<BandSleepData>();
                dayBandSleepDataList.add(bandSleepData);
            } else if (sleep_type == 17 || sleep_type == 18) {
                // An end marker with no open session is ignored. Otherwise it closes the session,
                // and only closed sessions are returned.
                if (dayBandSleepDataList != null) {
                    dayBandSleepDataList.add(bandSleepData);
                    bandSleepDataForDayList.add(dayBandSleepDataList);
                    dayBandSleepDataList = null;
                }
            } else {
                if (dayBandSleepDataList != null) {
                    dayBandSleepDataList.add(bandSleepData);
                } else {
                    Log.d(TAG, "丢弃记录=" + bandSleepData.toString());
                }
            }
        }
        return bandSleepDataForDayList;
    }

    // 数据分析（按每段睡眠）
    private static final SleepDayDataDetail calSleepDayDataDetail(List<BandSleepData> dayBandSleepDataList) {
        // Returns null for an empty list, or for one not framed by a start marker (16) and an end
        // marker (17 or 18). Lists from getBandSleepDataList always pass this check.
        if (dayBandSleepDataList == null || dayBandSleepDataList.size() <= 0) {
            return null;
        }

        int len = dayBandSleepDataList.size();
        boolean bStart = false;
        boolean bEnd = false;

        if (dayBandSleepDataList.get(0).getSleep_type() == 16) {
            bStart = true;
        }

        if (dayBandSleepDataList.get(len - 1).getSleep_type() == 17 || dayBandSleepDataList.get(len - 1).getSleep_type() == 18) {
            bEnd = true;
        }

        // For example, rows 16@1000, 1@1000, 0@2800, 1@4600, 2@5200, 17@5500 give light 2400, deep
        // 1800, awake 300, total 4500 and six phase details. The awake count drops from 1 to 0
        // because the row before the end marker is type 2.
        if (bStart && bEnd) {
            SleepDayDataDetail sleepDayDataDetail = new SleepDayDataDetail();

            // This is a fresh random id shared by the session and all its phase details; it is
            // separate from the ids set during grouping.
            int sleepId = getRandomSleepId();
            int id_user = 0;
            String DeviceType = "L28";

            long startTime = 0;
            long endTime = 0;
            long sleepDuration = 0;
            long awakeDuration = 0;
            long lightDuration = 0;
            long deepDuration = 0;
            long totalDuration = 0;
            int iAwakeCount = 0;
            int quality = 99;

            List<SleepRecordDetail> sleepRecordDetailList = new ArrayList<SleepRecordDetail>();

            // 计算
            BandSleepData bandSleepDataPrev = dayBandSleepDataList.get(0);   // 为了获得startTime
            // bandSleepDataPrev stays on the first row of a run of equal types. When the type
            // changes, the time from that row up to the current row is credited to the run's type:
            // 1 to light, 0 to deep, 3 to sleep, and 2 to awake, which also counts one awakening.
            for (int i = 1; i < dayBandSleepDataList.size(); i++) {
                BandSleepData bandSleepData = dayBandSleepDataList.get(i);
                boolean typeChanged = false;

                if (bandSleepDataPrev != null && bandSleepDataPrev.getSleep_type() != bandSleepData.getSleep_type()) {
                    typeChanged = true;
                    switch (bandSleepDataPrev.getSleep_type()) {
                        // The start marker fixes the session's start time and clears every sum
                        // before any phase is timed.
                        case 16:
                            startTime = bandSleepDataPrev.getSleep_time_stamp();
                            sleepDuration = 0;
                            awakeDuration = 0;
                            lightDuration = 0;
                            deepDuration = 0;
                            totalDuration = 0;
                            iAwakeCount = 0;
                            break;
                        case 1:
                            lightDuration += (bandSleepData.getSleep_time_stamp() - bandSleepDataPrev.getSleep_time_stamp());

                            break;
                        case 0:
                            deepDuration += (bandSleepData.getSleep_time_stamp() - bandSleepDataPrev.getSleep_time_stamp());
                            break;
                        case 3:
                            sleepDuration += (bandSleepData.getSleep_time_stamp() - bandSleepDataPrev.getSleep_time_stamp());
                            break;
                        case 2:
                            iAwakeCount += 1;
                            awakeDuration += (bandSleepData.getSleep_time_stamp() - bandSleepDataPrev.getSleep_time_stamp());
                            break;
                        case 17:
                        case 18:
                            break;
                        // Unknown types still produce a phase detail but add to no duration.
                        default:
                            break;
                    }
                }

                // A phase detail is recorded for the run that just ended, and the run then
                // restarts at the current row.
                if (typeChanged) {
                    SleepRecordDetail sleepRecordDetail = new SleepRecordDetail(bandSleepDataPrev);
                    sleepRecordDetail.setSleepRecordId(sleepId);
                    sleepRecordDetailList.add(sleepRecordDetail);

                    bandSleepDataPrev = bandSleepData;
                }

                // At the end marker the total spans from start to end, awake time included. The
                // loop stops here, so nothing after the end marker is read.
                if (bandSleepData.getSleep_type() == 17 || bandSleepData.getSleep_type() == 18) {
                    endTime = bandSleepData.getSleep_time_stamp();

                    totalDuration = endTime - startTime;

                    // 最后一个如果是 “醒” 的话，就不计
                    BandSleepData bandSleepDataLast = dayBandSleepDataList.get(i - 1);
                    // An awakening right before the end marker is not counted as an awakening, but
                    // its duration stays in awakeDuration.
                    if (bandSleepDataLast != null) {
                        if (bandSleepDataLast.getSleep_type() == 2) {
                            iAwakeCount -= 1;
                        }
                    }

                    // bandSleepDataPrev is now the end marker row, so the end marker gets its own
                    // phase detail.
                    SleepRecordDetail sleepRecordDetail = new SleepRecordDetail(bandSleepDataPrev);
                    sleepRecordDetail.setSleepRecordId(sleepId);
                    sleepRecordDetailList.add(sleepRecordDetail);

                    break;
                }
            }

            String pid = (String) ConfigHelper.getCommonSharePref(GlobalApp.getAppContext(), "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            try {
                id_user = Integer.parseInt(pid);
            } catch (NumberFormatException e) {
            }

            sleepDayDataDetail.setId(sleepId);
            sleepDayDataDetail.setPersonId(id_user);

            sleepDayDataDetail.setDeviceType(DeviceType);
            sleepDayDataDetail.setStartTime(startTime);
            sleepDayDataDetail.setEndTime(endTime);
            sleepDayDataDetail.setSleepDuration(sleepDuration);
            sleepDayDataDetail.setAwakeDuration(awakeDuration);
            sleepDayDataDetail.setLightDuration(lightDuration);
            sleepDayDataDetail.setDeepDuration(deepDuration);
            sleepDayDataDetail.setAwakeCount(iAwakeCount);
            sleepDayDataDetail.setTotalDuration(totalDuration);
            // Quality and the device type string are fixed values, not computed from the rows.
            sleepDayDataDetail.setQuality(quality);

            sleepDayDataDetail.setDetails(sleepRecordDetailList);

            return sleepDayDataDetail;
        } else {
            Log.d(TAG, "校验睡眠单段数据头尾标志位失败（16开始，17/18结尾）");
            return null;
        }
    }


    /**
     * Times are in seconds, and a value of zero or below never matches. Days are compared as
     * yyyyMMdd in the default time zone, so 23:59 and 00:01 of the next day differ.
     */
    private static boolean isSameDay(long time1, long time2) {
        if (time1 <= 0 || time2 <= 0) {
            return false;
        }
        boolean isSameDay = false;
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyyMMdd");
        Date date1 = new Date(time1 * 1000);
        Date date2 = new Date(time2 * 1000);
        if (fullDateFormat.format(date1).equals(fullDateFormat.format(date2))) {
            isSameDay = true;
        }


        return isSameDay;
    }

    private static String[] prepareWeekDays(SleepDataRequest sleepDataRequest) {
        String[] weekDays = new String[7];
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyyMMdd");
        // Dates are filled only for query type 2; for any other type all seven entries stay null.
        if (sleepDataRequest != null && sleepDataRequest.getQryType() == 2) {
            Date startDate = new Date(sleepDataRequest.getStartDate() * 1000);
            Date endDate = new Date(sleepDataRequest.getEndDate() * 1000);

            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            // 每次循环修改日期
            for (int i = 0; i < 7; i++) {
                if (i != 0) {
                    // Calendar.DATE steps by one calendar day. A date at or after the end bound
                    // stays null, so an end three days after the start fills only indices 0 to 2.
                    cal.add(Calendar.DATE, +1);
                }
                Date currentDate = cal.getTime();

                if (currentDate.getTime() < endDate.getTime()) {
                    weekDays[i] = fullDateFormat.format(currentDate);
                }
            }
        }

        return weekDays;
    }

    private static int getRandomSleepId() {
        Random random = new Random();
        // nextInt(1000000) returns 0 to 999999, so the id falls between 1000000 and 1999999
        // inclusive.
        return (1000000 + random.nextInt(1000000));
    }

    private static BigDecimal getHalfUpValue(double value, int num) {
        // new BigDecimal(double) takes the double's exact binary value, which is then rounded
        // half-up to num decimal places.
        return new BigDecimal(value).setScale(num, BigDecimal.ROUND_HALF_UP);
    }
}
