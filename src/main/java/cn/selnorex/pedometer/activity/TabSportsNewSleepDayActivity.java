/*
 * Shows one day of sleep data: a chart, hours and minutes slept, the percentage of the sleep
 * target, and bed and wake times. The selected day lives in `calendar`. onResume takes it from
 * GlobalApp or from the current time, writes the date labels through showDayCalendar, then calls
 * getSleepData. getSleepData shows a progress dialog and asks CloudDataService (or the offline
 * helper) for the records between that day's midnight and the next. A result arrives in mHandler
 * as message 200, which runs parseData, then updateInfo, then initSleepView, all sharing
 * mMapOneDaySleepTime. Moving to the week, month, report or add screens stores the date in
 * GlobalApp, restarts MainActivity with a dateType code and finishes the current activity.
 */
package cn.selnorex.pedometer.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.Logger;
import apps.utils.NetworkUtil;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;
import apps.utils.UIHelper;

import cn.selnorex.pedometer.UI.NewSleepPop;
import cn.selnorex.pedometer.UI.SleepRecordView;
import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.model.AllRecordData;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.model.SportsEveryDate;
import cn.selnorex.pedometer.offlineModel.SleepDataOfflineHelper;
import cn.selnorex.pedometer.service.CloudDataService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.DBService2;
import cn.selnorex.pedometer.service.DataService;
import cn.selnorex.pedometer.service.DownloadSleepDataService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新的睡眠显示页面
 */ 

public class TabSportsNewSleepDayActivity extends Fragment   {

    private static final String TAG = "TabSportsNewSleepDay";

    private TextView textview_top;	        // 上侧计算天的 TextVie
    private TextView textview_bottom;	    // 下侧详细显示时间的 TextVie
    private TextView textview_slept_hours;  // 睡眠hour
    private TextView textview_slept_mins;   // 睡眠 mins
    private TextView textview_sleep_goal;   // 睡眠目标

    private TextView tv_day;                 // 日

    private View rootView;   // 根视图
    /**
     * Display density set in init and used by initSleepView to turn dp sizes into pixels; it is
     * static, so every instance shares the last value written.
     */
    public static float scale = 1f;// 屏幕的密度
    private int screenWidth;    // 主界面的宽度
    private int screenHeight;   // 主界面的高度
    private SimpleDateFormat weekdayDateFormat;
    /**
     * Date-only pattern, so two instants on the same calendar day format to equal strings;
     * showDayCalendar uses this to tell whether the selected day is today.
     */
    private SimpleDateFormat dayCompareFormat;
    private SimpleDateFormat weekdayFormat;

    private ImageView common_preAndNext_up;         // 主界面上面的UP箭头
    private ImageView common_preAndNext_up_down;    // 主界面上面的UP_DOWN箭头
    private ImageView common_preAndNext_down;       // 主界面的DOWN箭头

    private LinearLayout sleepLayout; // 显示主要时间段的内容   sleep_layout
    private LinearLayout sleeptime_layout;          // 睡眠时间 偏上一部分
    private TextView tv_sleep_wakeuptime;
    private TextView tv_sleep_bedTime;
    private ImageView common_show_split01;          // 线素材
    private ImageView common_show_split02;
    /**
     * Message code that parseData posts when the response lacks the result, message or data key;
     * mHandler has no case for it, so it reaches the default branch.
     */
    private static final int HIDDEN_DIALOG = 999;   // 隐藏等待框

    private LinearLayout layout_top_title;          // 按天、周、月显示label
    private TextView tv_week;                       // 主界面周
    private TextView tv_months;                     // 主界面月

    private ImageButton imagebutton_sub;            // 主界面减
    private ImageButton imagebutton_add;            // 主界面加
    private ImageView iv_next;
    private TextView title;
    private ImageButton btn_left;
    private ImageButton btn_share;
    private GlobalApp app;
    /**
     * Rebuilt by parseData on each successful response, in the order the details appear in the
     * JSON.
     */
    private List<SleepData> mDatas = null;
    /**
     * Selected day, including the time of day; null until onResume assigns it, and moved in place
     * by showDayCalendar, which also writes it back to GlobalApp.
     */
    private Calendar calendar;
    private int currentDaySetpsDay = 0;
    private DBService dbService;
    private DBService2 dbService2;
    /**
     * Sleep segments for the selected day, grouped by DataService; null means no data, which makes
     * initSleepView hide the bed and wake block. showDayCalendar, parseData and getDataFromLocal
     * reset it to null before refilling it.
     */
    private Map<String, List<SleepTime>> mMapOneDaySleepTime = null;

    private List<AllRecordData> mAllRecordDataList = new LinkedList<AllRecordData>();
    private SportsEveryDate mSportsEveryDate;

    private float x1;                               // 触摸按下的坐标
    private float x2;                               // 触摸抬起的坐标
    private float y1;
    private float y2;

    /**
     * These three are set by updateInfo or CommonThreadGetDBData and written into the large text
     * views; slept_goal is a whole percentage.
     */
    private int slept_hours;                        // 睡眠小时
    private int slept_mins;                         // 睡眠分钟
    private int slept_goal;                         // 睡眠目标完成百分比

    private int light_sleep_hours = 0;              // 浅睡眠小时时间
    private int light_sleep_mins = 0;               // 浅睡眠分钟
    private int deep_sleep_hours = 0;               // 深睡眠小时
    private int deep_sleep_mins = 0;                // 深睡眠分钟
    /**
     * Awake count and duration are passed as extras when iv_next opens the detail screen, so they
     * carry the values of the last computation, or zero before any data.
     */
    private int awake_times = 0;                    // 醒来的次数
    private int awake_hours = 0;                    // 清醒时间
    private int awake_mins = 0;                     // 清醒时间

    private TextView tv_sleep_goal;                 // 睡眠目标标签
    private TextView tv_day_light;                  // 浅睡眠标签
    private TextView tv_day_deep;                   // 深睡眠标签
    private TextView tv_day_awake;                  // 清醒标签

    private Button btn_sleep_report;        // 睡眠报告按钮
    private Button btn_sleep_set;           // 睡眠设置

    private int sleep_hours = 0;            // 总共睡眠小时
    private int sleep_mins = 0;             // 总共睡眠分钟
    private int total_bed_hours = 0;        // 在床总时长（小时）
    private int total_bed_mins = 0;         // 在床总时长（分钟）
    /**
     * Millisecond timestamps taken from the first and last detail entries in parseData and
     * formatted as hours and minutes in initSleepView.
     */
    private long sleep_startbed_Time = 0;   // 入睡时间
    private long sleep_wakeup_time = 0;     // 唤醒时间

    /**
     * Screen code: init sets the day code "4401", and each navigation branch replaces it before
     * leaving; the swipe listener acts only while it is still "4401".
     */
    private String commonShowType = "";     // 区分显示那个界面
    private String reqUrl = "";             // 网络请求Url
    private String reqParams = "";          // 网络请求参数
    private String showTime = "";           // 上面锁显示当前日期
    /**
     * Recreated on each getCloudSleepData call; mHandler reads its respondBody when message 200
     * arrives.
     */
    private CloudDataService cloudDataService;  // 云端服务service
    /**
     * At most one dialog is kept: showProgressDialog dismisses the old one before making a new
     * one, and mHandler or mRecData dismiss it when a result or broadcast comes in.
     */
    private ProgressDialog mProgressDialog = null;
    public String respondBody = "";
    private NewSleepPop newSleepPop;
    /**
     *
     * 注册广播。
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The receiver is registered before super runs and unregistered in onDestroy, so the two
        // calls must stay paired on the same activity.
        this.getActivity().registerReceiver(mRecData, DownloadSleepDataService.makeGattUpdateIntentFilter());
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * called by ViewPager
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // app stays null when the fragment is not attached; every later use checks it for null
        // first.
        if (getActivity() != null) {
            app = (GlobalApp) getActivity().getApplication();
        }

        // The view is inflated and wired once per fragment instance; later calls return the same
        // rootView without running findView, init or setListeners again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.sleeps_view_new_day, container, false);

            StartSleepActivity.isInSleepMode=false;
            findView();
            init();
            setListeners();
        }

        return rootView;
    }

    private void printTime() {
    }
    /**
     * Reads cached rows from DBService for the day before and the selected day, groups them with
     * DataService.getOneDaySleepTimeListByDate2, and merges into mMapOneDaySleepTime only the
     * groups whose first "datetime" entry ends on the selected day.
     */
    private void getDataFromLocal() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());
        // Seconds since the epoch; the group end times are divided by 1000 below so that
        // CommonUtil.isSameDay compares values in the same unit.
        long selectedSeconds = c.getTimeInMillis() / 1000;
        String endDate = sdf.format(c.getTime());
        // The query starts one day earlier, so rows stamped on the previous day are fetched too
        // and filtered by end time afterwards.
        c.add(Calendar.DAY_OF_MONTH, -1);
        String startDate = sdf.format(c.getTime());
        Log.d(TAG, "get local data region" + startDate + "  ," + endDate);


        // Used only to log the cached rows in GMT.
        SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // A one-element array works as an out-parameter for the status code of
        // getSleepCacheDataList; when it reports 2000, only the progress dialog is shown and no
        // map is built.
        int[] re = new int[1];
        List<SleepData> cachedSleepList = dbService.getSleepCacheDataList(startDate, endDate, re);
        if (re[0] == 2000) {
            showProgressDialog();
        } else {
            Log.d(TAG, "return value: " + re[0]);
            for (SleepData sleepData : cachedSleepList) {
                Log.d(TAG, "get time from db   time :" + gmtFormat.format(new Date(sleepData.sleep_time_stamp))
                        + " type: " + sleepData.sleep_type);
            }
            List<HashMap<String,List<SleepTime>>> listDayResult = DataService.getOneDaySleepTimeListByDate2(cachedSleepList);
            if (listDayResult != null) {
                Log.d(TAG, "listDay size :" + listDayResult.size());
            }
            // Reset before merging, so the field stays null when no group matches and
            // initSleepView then treats the day as empty.
            mMapOneDaySleepTime = null;
            if (listDayResult == null) {
                Log.d(TAG, "GetDayResult is Null");

            } else {
                for (HashMap<String, List<SleepTime>> dayGroup : listDayResult) {
                    // Groups without a "datetime" list are skipped; for the others, the endTime of
                    // the first entry decides which day the group belongs to.
                    if (dayGroup.get("datetime") != null) {
                        long groupEndTime = dayGroup.get("datetime").get(0).endTime;
                        groupEndTime = groupEndTime / 1000;
                        if (CommonUtil.isSameDay(selectedSeconds, groupEndTime)) {
                            // The map is created only on the first match, and each further
                            // matching group is merged into it by CommonUtil.myAddPieceSleepData.
                            if (mMapOneDaySleepTime == null) {
                                mMapOneDaySleepTime = new HashMap<String, List<SleepTime>>();
                            }
                            CommonUtil.myAddPieceSleepData(mMapOneDaySleepTime, dayGroup);
                            Log.d(TAG, " In same day : UTC" + groupEndTime + ",local" + selectedSeconds);
                        } else {
                            Log.d(TAG, "Not in same day : UTC" + groupEndTime + ",local" + selectedSeconds);
                        }
                    }
                }
            }

        }
    }

    /**
     * 获取
     */
    private void getSleepData() {
        // The dialog opens first and is dismissed by mHandler or mRecData; the fetch runs only
        // while the fragment is attached.
        showProgressDialog();

        if (this.getActivity() != null) {
            // 启动网络访问线程
            getCloudSleepData(calendar);
        }
    }

    /**
     * 查询控件
     */
    private void findView() {
        // Must run after rootView is inflated; every id belongs to the sleeps_view_new_day layout.
        title = (TextView) rootView.findViewById(R.id.title);
        btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
        btn_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);

        UIHelper mUiHelper = new UIHelper(getActivity());
        LinearLayout sleep_layout = (LinearLayout) rootView.findViewById(R.id.sleep_layout);
        // The chart container height is scaled from a base of 315 by UIHelper.computeHeightScale.
        sleep_layout.getLayoutParams().height = mUiHelper.computeHeightScale(315);

        layout_top_title = (LinearLayout) rootView.findViewById(R.id.layout_top_title);
        tv_day = (TextView) rootView.findViewById(R.id.tv_day);
        tv_week = (TextView) rootView.findViewById(R.id.tv_week);
        tv_months = (TextView) rootView.findViewById(R.id.tv_months);

        btn_sleep_report = (Button) rootView.findViewById(R.id.btn_sleep_report);
        btn_sleep_set = (Button) rootView.findViewById(R.id.btn_sleep_set);

        textview_top = (TextView) rootView.findViewById(R.id.textview_top);
        textview_bottom = (TextView) rootView.findViewById(R.id.textview_bottom);
        imagebutton_sub = (ImageButton) rootView.findViewById(R.id.imagebutton_sub);
        imagebutton_add = (ImageButton) rootView.findViewById(R.id.imagebutton_add);

        common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
        common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
        common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);

        sleepLayout = (LinearLayout) rootView.findViewById(R.id.sleep_layout);
        textview_slept_hours = (TextView) rootView.findViewById(R.id.textview_slept_hours);
        textview_slept_mins = (TextView) rootView.findViewById(R.id.textview_slept_mins);
        textview_sleep_goal = (TextView) rootView.findViewById(R.id.textview_sleep_goal);
        tv_sleep_goal = (TextView) rootView.findViewById(R.id.tv_sleep_goal2);
        tv_day_light = (TextView) rootView.findViewById(R.id.tv_day_light);
        tv_day_deep = (TextView) rootView.findViewById(R.id.tv_day_deep);
        tv_day_awake = (TextView) rootView.findViewById(R.id.tv_day_awake);

        iv_next = (ImageView) rootView.findViewById(R.id.iv_next);

        tv_sleep_wakeuptime = (TextView) rootView.findViewById(R.id.sleep_wakeuptime);
        tv_sleep_bedTime = (TextView) rootView.findViewById(R.id.sleep_bedtime);
        sleeptime_layout=(LinearLayout)rootView.findViewById(R.id.sleeptime2_layout);
        // The bed and wake time block stays hidden until initSleepView finds data for the day.
        sleeptime_layout.setVisibility(View.INVISIBLE);
    }

    /**
     * 初始化数据
     */
    private void init() {
        // Runs after findView because it sets visibility and backgrounds on the views found there;
        // it also marks the day tab and creates the database services.
        title.setVisibility(View.GONE);
        layout_top_title.setVisibility(View.VISIBLE);
        tv_day.setBackgroundResource(R.drawable.top_day_off_pressed);
        textview_top.setVisibility(View.VISIBLE);

        // showRealAndGoalData splits this code: characters two to four give the report type "01",
        // and the first two give "44".
        commonShowType = "4401"; // 按天标示

        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Log.d(TAG, ">>width:" + screenWidth + "|height:" + screenHeight);
        // Density is the dp-to-pixel factor, for example 3.0 on a screen where 1 dp is 3 px.
        scale = dm.density;

        weekdayDateFormat = new SimpleDateFormat("E,MM-dd-yyyy");
        dayCompareFormat = new SimpleDateFormat("MM-dd-yyyy");
        // weekdayFormat gives the full weekday name. It serves textview_top on past days and the Japanese
        // date line for today.
        weekdayFormat = new SimpleDateFormat("EEEE");

        common_preAndNext_up_down.setVisibility(View.GONE);
        common_preAndNext_up.setVisibility(View.GONE);
        common_preAndNext_down.setVisibility(View.GONE);

        /******SqliteDatabase*******/
        dbService = new DBService(getActivity());
        dbService2 = new DBService2(getActivity());

    }


    /**
     * 设置监听
     */
    public void setListeners() {
        /*** 标题上的点击监听*/
        btn_left.setOnClickListener(clickLister);
        // Every button here goes to the same clickLister, which branches on the view id.
        btn_share.setOnClickListener(clickLister);
        /*** 点击监听*/
        imagebutton_sub.setOnClickListener(clickLister);
        imagebutton_add.setOnClickListener(clickLister);
        iv_next.setOnClickListener(clickLister);

        /*** 点击监听*/
        btn_sleep_report.setOnClickListener(clickLister);
        btn_sleep_set.setOnClickListener(clickLister);

        /*** 点击监听*/
        tv_week.setOnClickListener(clickLister);

        tv_months.setOnClickListener(clickLister);
    }

    // 点击顶部日期，弹出日期选择框
    private View.OnClickListener dateClick = new View.OnClickListener() {

        // Handles a tap on textview_top by opening a date picker set to the selected day; a picked
        // day after today is refused with a toast.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textview_top: {
                    Calendar cal = Calendar.getInstance();
                    // The copy only supplies the year, month and day the picker opens on, so the
                    // picker never changes `calendar`.
                    cal.setTime(calendar.getTime());
                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The choice is acted on only while the picker view is shown.
                            if (view.isShown()) {
                                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
                                dayFormat.setTimeZone(TimeZone.getDefault());
                                Date pickedDate = null;
                                try {
                                    // monthOfYear is zero-based, so 1 is added; month index 0 with
                                    // day 5 gives "0105" after the year digits, which matches the
                                    // yyyyMMdd pattern.
                                    pickedDate = dayFormat.parse(year + String.format("%02d", monthOfYear + 1)
                                            + String.format("%02d", dayOfMonth));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // 选择的日期不能晚于今天
                                int daysAfterToday = (int) (TimesrUtils.getUnixDate(pickedDate.getTime() / 1000L)
                                        - TimesrUtils.getUnixDate(System.currentTimeMillis() / 1000L));
                                if (daysAfterToday > 0) {
                                    Toast.makeText(getActivity(), R.string.no_more_data,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    // Day offset from the currently selected day; if the picked
                                    // value is three below the current one, showDayCalendar(-3)
                                    // moves back three days before the refetch.
                                    int offset = (int) (TimesrUtils.getUnixDate(pickedDate.getTime() / 1000L)
                                            - TimesrUtils.getUnixDate(calendar.getTimeInMillis() / 1000L));
                                    showDayCalendar(offset);
                                    getSleepData();
                                }
                            }
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    // 点击监听
    View.OnClickListener clickLister = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Returns to MainActivity with an empty dateType and finishes this activity.
                case R.id.btn_left:
                    Intent mIntent = new Intent(getActivity(),MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("dateType", "");
                    mIntent.putExtras(bundle);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();
                    break;
                case R.id.btn_right_share:
                    CommonUtil.showShareView(getActivity());
                    break;
                case R.id.imagebutton_sub:
                    // 点击减去日历
                    showDayCalendar(-1);
                    getSleepData();
                    break;
                case R.id.imagebutton_add:
                    // 点击加日历
                    if (showDayCalendar(1)) {
                        getSleepData();
                    } else {
                    }
                    break;
                case R.id.btn_sleep_report:
                    // 切换到睡眠天汇总界面
                    commonShowType = "440101";
                    Log.d(TAG, ">>睡眠从天详细切换显示到睡眠天汇总：" + commonShowType);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String curDay = sdf.format(calendar.getTime());
                    // The selected date goes into GlobalApp, where onResume reads it back through
                    // app.getCalendar.
                    if (app != null) {
                        app.setCalendar(calendar);
                        app.setCurDate(calendar.getTime());
                        app.setCurDateStr(curDay);
                    }

                    Intent mReportIntent = new Intent(getActivity(), MainActivity.class);
                    Bundle reportBundle = new Bundle();
                    // MainActivity receives the target screen code in the dateType extra: "440101"
                    // here, "4402" for week, "4403" for month, "4404" for add, and empty for the
                    // main screen.
                    reportBundle.putString("dateType", "440101");
                    mReportIntent.putExtras(reportBundle);
                    getActivity().startActivity(mReportIntent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom,
                            R.anim.slide_out_to_top);
                    break;
                case R.id.btn_sleep_set:
                    setSleep(v);
                    break;
                case R.id.iv_next:
                    // 切换到睡眠天详细界面，并带上清醒数据
                    commonShowType = "440101";
                    Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠天的详细：" + commonShowType);

                    SimpleDateFormat next_sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String next_curDay = next_sdf.format(calendar.getTime());
                    if (app != null) {
                        app.setCalendar(calendar);
                        app.setCurDate(calendar.getTime());
                        app.setCurDateStr(next_curDay);
                    }

                    Intent mIntent_next = new Intent(getActivity(), MainActivity.class);
                    Bundle bundle_next = new Bundle();
                    bundle_next.putString("dateType", "440101");
                    // Awake count, hours and minutes from the last updateInfo or
                    // CommonThreadGetDBData run go along with the screen code.
                    bundle_next.putInt("awakeTimes", awake_times);
                    bundle_next.putInt("awakeHours", awake_hours);
                    bundle_next.putInt("awakeMin", awake_mins);

                    mIntent_next.putExtras(bundle_next);

                    getActivity().startActivity(mIntent_next);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom,
                            R.anim.slide_out_to_top);
                    break;

                case R.id.tv_week:
                    // 切换到按 周的界面
                    commonShowType = "4402";
                    Log.d(TAG, ">>睡眠从天详细切换显示到睡眠周：" + commonShowType);

                    SimpleDateFormat weekSdf = new SimpleDateFormat("yyyy-MM-dd");
                    String weekCurDay = weekSdf.format(calendar.getTime());
                    // As in the report branch, the date is stored in GlobalApp before MainActivity
                    // restarts.
                    if (app != null) {
                        app.setCalendar(calendar);
                        app.setCurDate(calendar.getTime());
                        app.setCurDateStr(weekCurDay);
                    }

                    Intent mWeekIntent = new Intent(getActivity(), MainActivity.class);
                    Bundle weekBundle = new Bundle();
                    weekBundle.putString("dateType", "4402");
                    mWeekIntent.putExtras(weekBundle);
                    getActivity().startActivity(mWeekIntent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom,
                            R.anim.slide_out_to_top);
                    break;
                case R.id.tv_months:
                    // 切换到按 月的界面
                    commonShowType = "4403";
                    Log.d(TAG, ">>睡眠从天详细切换显示到睡眠月：" + commonShowType);
                    Intent mMonthIntent = new Intent(getActivity(), MainActivity.class);
                    Bundle monthBundle = new Bundle();
                    monthBundle.putString("dateType", "4403");
                    mMonthIntent.putExtras(monthBundle);
                    getActivity().startActivity(mMonthIntent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom,
                            R.anim.slide_out_to_top);

                    break;
            }
        }
    };

    // 上下滑动切换界面
    private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                x1 = event.getX();
                y1 = event.getY();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                x2 = event.getX();
                y2 = event.getY();
                Log.d(TAG, ">>>>y1:" + y1 + "|y2:" + y2);
                // View y grows downward, so y1 900 and y2 600 give 300, an upward swipe over the
                // threshold that opens the day report.
                if (y1 - y2 > 200) {
                    // 上滑：切换到睡眠天汇总
                    if ("4401".equals(commonShowType)) {
                        commonShowType = "440101";
                        Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠天的详细：" + commonShowType);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String curDay = sdf.format(calendar.getTime());
                        if (app != null) {
                            app.setCalendar(calendar);
                            app.setCurDate(calendar.getTime());
                            app.setCurDateStr(curDay);
                        }

                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dateType", "440101");
                        mIntent.putExtras(bundle);
                        getActivity().startActivity(mIntent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom,
                                R.anim.slide_out_to_top);
                    }
                } else if (y2 - y1 > 200) {
                    // 下滑：返回主界面
                    if ("4401".equals(commonShowType)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String curDay = sdf.format(calendar.getTime());
                        if (app != null) {
                            app.setCalendar(calendar);
                            app.setCurDate(calendar.getTime());
                            app.setCurDateStr(curDay);
                        }

                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dateType", "");
                        mIntent.putExtras(bundle);
                        getActivity().startActivity(mIntent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_right_out);
                    }
                } else if (!(x1 - x2 > 50) && x2 - x1 > 50) {
                }
            }
        }
    };



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private int targetSleep;
    @Override
    public void onResume() {
        Logger.w(TAG,"onResume()-->");

        // The target read here is kept in targetSleep; updateInfo and CommonThreadGetDBData read
        // the preference again themselves.
        this.targetSleep=8;
        // The sleep target setting reads -1 when it is not stored. Only a value above zero replaces
        // the fallback of 8 hours.
        int shpSleep = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
                "total_target_sleep_key", ConfigHelper.DATA_INT);

        if(shpSleep > 0){
            this.targetSleep = shpSleep;
        }
        Log.d(TAG,"<<==Global App:"+ app);
        // The date chosen earlier, on this or another screen, is taken from GlobalApp; without
        // one, today at the current time is used.
        if (null != app) {
            Log.d(TAG,"<<==Global App is not null");
            calendar = app.getCalendar();
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
        } else {
            Log.d(TAG,"<<==Global App is null");

            calendar = Calendar.getInstance();
        }

        title.setText(R.string.sports_title);
        // The text is set here and again by showDayCalendar(0) below.
        textview_top.setText(getString(R.string.today) + " , ");
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String language = conf.locale.getLanguage();
        Log.d(TAG, "--------language:" + language);
        // Branches on the device language: English adds an ordinal suffix, Chinese uses
        // year-month-day characters, and other languages put the day before the month.
        if ("en".equals(language)) {
            String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
            String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar
                    .getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            // The suffix depends on the numeric day: "01" parses to 1 and gets "st", "22" gets
            // "nd", and 11, 12 and 13 fall to "th".
            switch (Integer.parseInt(day)) {
                case 1:
                case 21:
                case 31:
                    textview_bottom.setText((week + ", " + month + " " + day + "st " + year));
                    break;
                case 2:
                case 22:
                    textview_bottom.setText((week + ", " + month + " " + day + "nd " + year));
                    break;
                case 3:
                case 23:
                    textview_bottom.setText((week + ", " + month + " " + day + "rd " + year));
                    break;
                default:
                    textview_bottom.setText((week + ", " + month + " " + day + "th " + year));
                    break;
            }
            // Only the English branch upper-cases the three legend labels.
            tv_day_light.setText(getString(R.string.light_sleep).toUpperCase()); //浅睡眠
            tv_day_deep.setText(getString(R.string.deep_sleep).toUpperCase()); //深睡眠
            tv_day_awake.setText(getString(R.string.awake_times).toUpperCase());//清醒
        } else if ("zh".equals(language)) {
            String month = new SimpleDateFormat("MM").format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            textview_bottom.setText(year + "年" + month + "月" + day + "日");
            tv_day_light.setText(getString(R.string.light_sleep));
            tv_day_deep.setText(getString(R.string.deep_sleep));
            tv_day_awake.setText(getString(R.string.awake_times));
        } else {
            String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
            String month = new SimpleDateFormat("MMMM")
                    .format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            textview_bottom.setText((week + " " + day + " " + month + " " + year));
            tv_day_light.setText(getString(R.string.light_sleep));
            tv_day_deep.setText(getString(R.string.deep_sleep));
            tv_day_awake.setText(getString(R.string.awake_times));
        }
        // Adding zero days keeps the date but reruns the future check, rewrites both date labels,
        // stores the date in GlobalApp and resets the map.
        showDayCalendar(0);

        // The refetch runs on each resume, so data for the shown day is reloaded when the user
        // comes back to this screen.
        getSleepData();
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.w(TAG, "onPause()-->");
        super.onPause();
    }

    @Override
    public void onDestroy()   // 主界面销毁了
    {
        // Matches the registration in onActivityCreated; the receiver must be unregistered from
        // the same activity it was registered on.
        this.getActivity().unregisterReceiver(mRecData);
        super.onDestroy();
    }


    /**
     * 绘制动态流程图
     *
     *
     */
    private void initSleepView(Map<String, List<SleepTime>> datas) {


        // 在绘制新的view之前，移除之前被添加的图片view
        sleepLayout.removeAllViews();
        // This tests the field, not the argument; every caller in this class passes that same
        // field.
        if (mMapOneDaySleepTime == null)
        {

            sleeptime_layout.setVisibility(View.INVISIBLE);

        } else {

            Calendar cal = Calendar.getInstance();
            // Hour and minute are read in GMT, not the device zone, so a timestamp of 3,600,000 ms
            // shows 01:00 on every device.
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal.setTimeInMillis(sleep_startbed_Time);
            tv_sleep_bedTime.setText(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format
                    ("%02d", cal.get(Calendar.MINUTE)));
            cal.setTimeInMillis(sleep_wakeup_time);
            tv_sleep_wakeuptime.setText(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format
                    ("%02d", cal.get(Calendar.MINUTE)));

            sleeptime_layout.setVisibility(View.VISIBLE);

            final SleepRecordView view = new SleepRecordView(rootView.getContext());
            // The width is the screen width minus 40 dp and the height is 378 dp; with 1080 px and
            // density 3, that gives 960 by 1134 pixels.
            view.setLayoutParams(new ViewGroup.LayoutParams((int) (screenWidth - 40 * scale), (int) (378 * scale)));
            view.setContentSize((int) (screenWidth - 40 * scale), (int) (378 * scale));
            view.setData(datas);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            sleepLayout.addView(view);


        }
    }

    /**
     * Moves `calendar` by addDay days, refuses a day later than now, stores the result in
     * GlobalApp and writes the date labels for it. Returns false only when it refused the move.
     */
    public boolean showDayCalendar(int addDay) {
        // Old segments are dropped so that the previous day's chart data is not used for the new
        // day before a fetch fills the map again.
        mMapOneDaySleepTime = null;
        calendar.add(Calendar.DATE, addDay);

        // 判断下是否大于当前日期
        if (calendar.getTime().getTime() > new Date().getTime()) {

            Toast.makeText(getActivity(), R.string.no_more_data,
                    Toast.LENGTH_SHORT).show();

            // The rollback subtracts one day, which undoes a single forward step such as the one
            // from imagebutton_add.
            calendar.add(Calendar.DATE, -1);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String curDay = sdf.format(calendar.getTime());
            if (app != null) {
                app.setCalendar(calendar);
                app.setCurDate(calendar.getTime());
                app.setCurDateStr(curDay);
            }
            return false;
        }

        // Both sides use the date-only MM-dd-yyyy pattern, so the check ignores the time of day.
        String today = dayCompareFormat.format(new Date());
        String curDate = dayCompareFormat.format(calendar.getTime());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String curDay = sdf.format(calendar.getTime());
        // Each accepted move is written to GlobalApp, so other screens and the next onResume open
        // on this day.
        if (app != null) {
            app.setCalendar(calendar);
            app.setCurDate(calendar.getTime());
            app.setCurDateStr(curDay);
        }

        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String language = conf.locale.getLanguage();
        Log.d(TAG, "--------language:" + language);
        if (today.equals(curDate)) {
            // 当天
            textview_top.setText(getString(R.string.today) + ", ");
            if ("en".equals(language)) {
                String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
                String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar
                        .getTime());
                String day = new SimpleDateFormat("dd").format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                // Same ordinal rule as in onResume, but without the weekday, which the top label
                // does not show for today.
                switch (Integer.parseInt(day)) {
                    case 1:
                    case 21:
                    case 31:
                        textview_bottom.setText((month + " " + day + "st " + year));
                        break;
                    case 2:
                    case 22:
                        textview_bottom.setText((month + " " + day + "nd " + year));
                        break;
                    case 3:
                    case 23:
                        textview_bottom.setText((month + " " + day + "rd " + year));
                        break;
                    default:
                        textview_bottom.setText((month + " " + day + "th " + year));
                        break;
                }
            } else if ("zh".equals(language)) {
                String month = new SimpleDateFormat("MM").format(calendar.getTime());
                String day = new SimpleDateFormat("dd").format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

                textview_bottom.setText(year + "年" + month + "月" + day + "日");
            } else if ("ja".equals(language)) {
                String week = weekdayFormat.format(calendar.getTime());
                String month = new SimpleDateFormat("M").format(calendar.getTime());
                String day = new SimpleDateFormat("d").format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                textview_bottom.setText(year + "年" + month + "月" + day + "日 " + week);
            } else {
                String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
                String month = new SimpleDateFormat("MMMM")
                        .format(calendar.getTime());
                String day = new SimpleDateFormat("dd").format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                textview_bottom.setText((week + " " + day + " " + month + " " + year));
            }
        } else {
            // For a day other than today, the top label shows the full weekday name from weekdayFormat
            // instead of "today".
            textview_top.setText(weekdayFormat.format(calendar.getTime()) + ", ");
            if ("en".equals(language)) {
                String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar
                        .getTime());
                String day = new SimpleDateFormat("dd").format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                switch (Integer.parseInt(day)) {
                    case 1:
                    case 21:
                    case 31:
                        textview_bottom.setText((month + " " + day + "st " + year));
                        break;
                    case 2:
                    case 22:
                        textview_bottom.setText((month + " " + day + "nd " + year));
                        break;
                    case 3:
                    case 23:
                        textview_bottom.setText((month + " " + day + "rd " + year));
                        break;
                    default:
                        textview_bottom.setText((month + " " + day + "th " + year));
                        break;
                }

            } else if ("zh".equals(language)) {
                String month = new SimpleDateFormat("MM").format(calendar.getTime());
                String day = new SimpleDateFormat("dd").format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

                textview_bottom.setText(year + "年" + month + "月" + day + "日");
            } else if ("ja".equals(language)) {
                String week = weekdayFormat.format(calendar.getTime());
                String month = new SimpleDateFormat("M").format(calendar.getTime());
                String day = new SimpleDateFormat("d").format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                textview_bottom.setText(year + "年" + month + "月" + day + "日");
            } else {
                String month = new SimpleDateFormat("MMMM")
                        .format(calendar.getTime());
                String day = new SimpleDateFormat("dd").format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                textview_bottom.setText((day + " " + month + " " + year));
            }
        }

        return true;
    }

    /**
     * 显示实际值和目标值
     */
    public void showRealAndGoalData() {

        // The code must be non-empty and at least four characters long; for "4401" the substrings
        // are "01" for the report type and "44" for the index.
        if (!"".equals(commonShowType) && commonShowType.length() >= 4) {
            String reportType = commonShowType.substring(2, 4); // 报表类型：01代表天/02代表周/03代表月
            String recindex = commonShowType.substring(0, 2); // 点击跳转进来标识：00混合跳转/01步数/02里程/03消耗
        }
    }

    /**
     * 通过网络访问获取数据
     *
     * @param calendar
     */
    public void getCloudSleepData(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateString = sdf.format(calendar.getTime()); // 当前日期

        // 当前时区
        TimeZone tz = TimeZone.getDefault();
        // 获取此 TimeZone 与 GMT 的原始时间差（以毫秒为单位）。
        int offset = tz.getRawOffset();

        long startTimeLong = 0;
        long endTimeLong = 0;
        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());

        // 当天0点到次日0点（毫秒）
        if (PublicData.mIsNeedAdd8Hour) {
          // The long literal 1000l makes the product a long. When PublicData.mIsNeedAdd8Hour is
          // set, both ends of the window move by the raw zone offset.
          startTimeLong = (TimesrUtils.getTimesMorning(c)*1000l) + offset;
        } else {
            startTimeLong = (TimesrUtils.getTimesMorning(c)*1000l);
        }

        if (PublicData.mIsNeedAdd8Hour) {
            // The end is the start plus 86,400 seconds, one day, converted to milliseconds in the
            // same way.
            endTimeLong = ((TimesrUtils.getTimesMorning(c)+86400)*1000l) +  offset;
        } else {
            endTimeLong = ((TimesrUtils.getTimesMorning(c)+86400)*1000l);
        }

        // The service gets mHandler, which is where message 200 and the error codes are handled.
        cloudDataService = new CloudDataService(getActivity(), mHandler);

        if (NetworkUtil.isNetworkConnected(GlobalApp.getAppContext())) {
            // setData runs before the sleep record request on the same service object.
            cloudDataService.setData();

            // sleepRecord接口请求
            cloudDataService.getCloudSleepRecordData(startTimeLong, endTimeLong);

            // The handler reads cloudDataService.respondBody again on message 200, so the value
            // copied here is only logged.
            respondBody = cloudDataService.respondBody;
        } else {
            // 如果离线的话，则获取本地离线数据
            respondBody = SleepDataOfflineHelper.getSleepDataCount(startTimeLong, endTimeLong, 0);
            if (!TextUtils.isEmpty(respondBody)) {
                cloudDataService.respondBody = respondBody;
                mHandler.obtainMessage(200, "operation success!").sendToTarget();
            }

        }
        Log.d(TAG, ">>respondBody:" + respondBody);

    }


    /**
     * <p>
     * 实现Handler接口
     * <p>
     * Method : handleMessage
     * <br>Description:
     *
     * @param msg : void
     * @see Handler#handleMessage(Message)
     */

    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case -4:
                case -3:
                case -2:
                case -1:
                case 1:
                case 2:
                case 3:
                case 4:
                    // msg.obj is cast to String, so every sender of these codes must attach a
                    // String.
                    Log.d(TAG, (String) msg.obj);
                    if (mProgressDialog != null && getActivity() != null)
                        mProgressDialog.dismiss();
                    break;
                case 200: // 获取网络数据成功
                    Log.d(TAG, (String) msg.obj);
                    // cloudDataService is set here, because a 200 message is sent only after
                    // getCloudSleepData has created it.
                    respondBody = cloudDataService.respondBody;
                    Log.d(TAG, ">>结果：" + respondBody);
                    // 获取到数据后进行解析
                    parseData(respondBody);

                    // 显示睡眠实时值
                    showRealAndGoalData();

                    updateInfo();

                    // The dialog is dismissed only while the fragment is still attached to an
                    // activity.
                    if (mProgressDialog != null && getActivity() != null)
                        mProgressDialog.dismiss();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

        ;
    };

    /**
     * 显示进度条
     */
    public void showProgressDialog() {
        if (this.getActivity() != null) {
            String title = getString(R.string.app_name);
            String message = getString(R.string.login_loading);
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
            mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);

            if (getActivity() != null) {
                mProgressDialog.show();
            }
        }
    }



    // 只是从数据库里获取数据，显示出来
    private class CommonThreadGetDBData extends Thread {
        @Override
        public synchronized void run() {

            Log.d(TAG, ">>进入CommonThreadGetDBData：");

            // 根据先传入的 日期，查询当天的，更新列表
            List<SleepData> mSleepDataList = dbService.getSleepDataList(calendar);
            mMapOneDaySleepTime = DataService.getOneDaySleepTimeListlocal(mSleepDataList);
            long intLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime)/1000;
            long intDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime)/1000;

            // Light and deep seconds are added before splitting: 27,000 seconds gives 7 hours and
            // 30 minutes.
            slept_hours = (int) (intLightSleep + intDeepSleep) / 3600;
            slept_mins = (int) ((intLightSleep + intDeepSleep) / 60) % 60;

            long intAwakeDayTime = DataService.totalAwakeTime(mMapOneDaySleepTime)/1000;
            awake_times = DataService.awakeTimes(mMapOneDaySleepTime);
            int sleepTargetHours = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
                    "total_target_sleep_key", ConfigHelper.DATA_INT);
            // A stored target below one hour, including the unset value, is replaced by 8 hours.
            if (sleepTargetHours < 1) {
                sleepTargetHours = 8;
            }
            // Sleep seconds times 100 divided by 60 gives minutes times 100; dividing by the
            // target in minutes gives the percentage. For example, 27,000 s against 8 h gives
            // 45,000 / 480 = 93.75, which rounds to 94.
            slept_goal = (int) Math.rint(((intLightSleep + intDeepSleep) * 100 / 60f)
                    / (sleepTargetHours * 60)); // 目标睡眠

            // Here the percentage is capped at 100; updateInfo has no cap.
            if (slept_goal > 100) {
                slept_goal = 100;
            }

            // 分别获取 深睡 和 浅睡 的时间
            light_sleep_hours = (int) intLightSleep / 3600;
            light_sleep_mins = (int) (intLightSleep / 60) % 60;
            deep_sleep_hours = (int) intDeepSleep / 3600;
            deep_sleep_mins = (int) (intDeepSleep / 60) % 60;
            awake_hours = (int) intAwakeDayTime / 3600;
            awake_mins = (int) (intAwakeDayTime / 60) % 60;

            total_bed_hours = (int) (intLightSleep + intDeepSleep + intAwakeDayTime) / 3600;
            total_bed_mins = (int) ((intLightSleep + intDeepSleep + intAwakeDayTime) / 60) % 60;

            // Views may only be changed on the UI thread, and only while the fragment is still
            // attached.
            if (null != getActivity()) {
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {

                                showRealAndGoalData();
                                Log.d(TAG, ">>>>>>>>>>>>>>>>>>" + "======" + "commonShowType>"
                                        + commonShowType);
                                if ("4401".equals(commonShowType)) {
                                }

                                // 更新睡眠图
                                initSleepView(mMapOneDaySleepTime);
                                textview_slept_hours.setText(slept_hours+"");
                                textview_slept_mins.setText(slept_mins+"");
                                textview_sleep_goal.setText(slept_goal+"%");
                            }
                        });
            }

        }
    }

    /**
     * Listens for the download broadcasts; on success it closes the dialog and fetches the day
     * again, and on failure it closes the dialog and shows a toast.
     */
    private final BroadcastReceiver mRecData= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            if ("cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_OK"
                    .equals(action)) {
                if (mProgressDialog != null && getActivity() != null)
                    mProgressDialog.dismiss();
                // getSleepData opens a new progress dialog for the refetch.
                getSleepData();
            }else if ("cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_FAIL"
                    .equals(action)) {
                if (mProgressDialog != null && getActivity() != null)
                    mProgressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.download_sportdata_fail,
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * 解析睡眠数据
      * @param result 服务器返回的睡眠数据内容
     */
    private void parseData(String result) {
        try
        {
            // Reset first, so a failed check, a non-zero result, empty data or a JSON error all
            // leave the day without segments.
            mMapOneDaySleepTime = null;
            // A plain text search for the three quoted key names; if any is missing, the response
            // is not parsed.
            if (result.indexOf("\"result\"") == -1 || result.indexOf("\"message\"") == -1 || result.indexOf("\"data\"") == -1) {
                Log.d(TAG, "==>>HIDDEN_DIALOG!");
                mHandler.obtainMessage(HIDDEN_DIALOG, "HIDDEN_DIALOG").sendToTarget();

            }
            else {
                JSONObject jsonObj = new JSONObject(result);
                String resultbody = jsonObj.getString("result");

                // Only a result of "0" is parsed; any other value leaves the map null.
                if ("0".equals(resultbody)) {
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());
                    Log.d(TAG, "sleep respondBodydata : " + result);
                    mDatas = new ArrayList<SleepData>();

                    if (jsonArray == null || "".equals(jsonArray)
                            || !(jsonArray.length() > 0)) {
                    }
                    else
                    {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            JSONArray detailsArray = json.getJSONArray("details");
                            if (detailsArray == null || "".equals(detailsArray) || !(detailsArray.length() > 0)) {

                            } else {
                                for (int j = 0; j < detailsArray.length(); j++) {
                                    JSONObject detailJson = detailsArray.getJSONObject(j);

                                    int id = detailJson.getInt("id");
                                    int sleep_type = detailJson.getInt("status");
                                    long sleep_time_stamp = detailJson.getLong("startTime");
                                    // The first detail of the first group sets the bed time, and
                                    // the last detail of each group overwrites the wake time. With
                                    // two groups of three details each, bed comes from group 0
                                    // entry 0 and wake from group 1 entry 2. A group with a single
                                    // detail at i 0 sets only the bed time.
                                    if (i == 0 && j == 0) {
                                        sleep_startbed_Time = sleep_time_stamp;
                                    } else if (j == (detailsArray.length() - 1)) {
                                        sleep_wakeup_time = sleep_time_stamp;
                                    }

                                    SleepData mData = new SleepData(id, sleep_type,
                                            sleep_time_stamp);

                                    Logger.i(TAG, "getSleepDataList->mData=" + mData);

                                    mDatas.add(mData);

                                }
                            }

                        }

                        // The map is assigned only after the whole loop, so a malformed entry that
                        // throws leaves it null.
                        mMapOneDaySleepTime = DataService.getOneDaySleepTimeList2(
                                mDatas);
                    }

                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the UI thread from mHandler. It turns the totals of mMapOneDaySleepTime from
     * milliseconds into seconds, derives hours, minutes, awake values and the goal percentage,
     * then redraws the chart and the labels.
     */
    public void updateInfo() {
        long intLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime)/1000;
        long intDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime)/1000;
        Log.d("TabSportsNewSleepDay", "-----------3222:"+intLightSleep +"|"+intDeepSleep);
            // The same split as in the database thread: 27,000 seconds gives 7 hours and 30
            // minutes.
            slept_hours = (int) (intLightSleep + intDeepSleep) / 3600;
            slept_mins = (int) ((intLightSleep + intDeepSleep) / 60) % 60;

        long intAwakeDayTime = DataService.totalAwakeTime(mMapOneDaySleepTime)/1000;
            awake_times = DataService.awakeTimes(mMapOneDaySleepTime);

            int sleepTargetHours;
            // If reading or casting the preference throws, the target falls back to 8 hours.
            try {
                sleepTargetHours = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
                        "total_target_sleep_key", ConfigHelper.DATA_INT);
            }catch (Exception e){
                sleepTargetHours = 8;
                e.printStackTrace();
            }

            if (sleepTargetHours < 1) {
                sleepTargetHours = 8;
            }
            // There is no cap here. Math.rint rounds halves to even, so 32,400 s against 8 h gives
            // 54,000 / 480 = 112.5, which becomes 112%.
            slept_goal = (int)Math.rint(((intLightSleep + intDeepSleep) * 100 / 60f)
                    / (sleepTargetHours * 60)); // 目标睡眠

            // Each part is split into whole hours and leftover minutes: 5,400 seconds gives 1 hour
            // and 30 minutes.
            light_sleep_hours = (int) intLightSleep / 3600;
            light_sleep_mins = (int) (intLightSleep / 60) % 60;
            deep_sleep_hours = (int) intDeepSleep / 3600;
            deep_sleep_mins = (int) (intDeepSleep / 60) % 60;

            awake_hours = (int) intAwakeDayTime / 3600;
            awake_mins = (int) (intAwakeDayTime / 60) % 60;

            // Time in bed counts light, deep and awake seconds together.
            total_bed_hours = (int) (intLightSleep + intDeepSleep + intAwakeDayTime) / 3600;
            total_bed_mins = (int) ((intLightSleep + intDeepSleep + intAwakeDayTime) / 60) % 60;


            // The chart is drawn before the text values are updated; both use the map and totals
            // computed above.
            initSleepView(mMapOneDaySleepTime);

            // 更新睡眠结果
            textview_slept_hours.setText(slept_hours+"");
            textview_slept_mins.setText(slept_mins+"");
            textview_sleep_goal.setText(slept_goal+"%");
    }


    /**
     * Any open popup is dismissed and a new NewSleepPop is built, whose listener branches on the
     * wheel item ids. It is then shown at the bottom centre of the activity's main view.
     */
    public void setSleep(View view){
        if (newSleepPop != null) {
            newSleepPop.dismiss();
            newSleepPop = null;
        }
        if (newSleepPop == null) {
            newSleepPop = new NewSleepPop(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.sleepWheelStart:
                            System.out.println(">>>11");
                            // 开始睡眠模式的时候判断蓝牙连接状态
                            if (PublicData.isSynningSportData) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        getActivity());
                                builder.setTitle(R.string.tips);
                                builder.setMessage(R.string.setting_failed);
                                builder.setPositiveButton(getString(android.R.string.ok), null);
                                builder.show();
                            } else {
                                // The adapter comes from the system BluetoothManager; a null
                                // adapter means the device has no Bluetooth, and the method
                                // returns with a toast.
                                BluetoothManager bluetoothManager = (BluetoothManager) getActivity()
                                        .getSystemService(Context.BLUETOOTH_SERVICE);
                                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                                // 确保蓝牙在这台设备上可用
                                if (mBluetoothAdapter == null) {
                                     Toast.makeText(getActivity(),R.string.error_bluetooth_not_supported,
                                             Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // 确保蓝牙已打开
                                if (!mBluetoothAdapter.isEnabled()) {
                                    // 如果关闭，则提示打开
                                    Intent enableBtIntent = new Intent(
                                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivity(enableBtIntent);
                                    return;
                                }
                                // StartSleepActivity is started on top of this screen without
                                // finishing it, unlike the add branch.
                                Intent mIntent = new Intent(getActivity(), StartSleepActivity.class);
                                getActivity().startActivity(mIntent);
                                getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                                newSleepPop.dismiss();
                            }
                            break;
                        case R.id.sleepWheelAdd:
                            System.out.println(">>>22");
                            Intent mAddSleepIntent = new Intent(getActivity(),MainActivity.class);
                            Bundle addSleepBundle = new Bundle();
                            // The add screen is reached through MainActivity with dateType "4404",
                            // and the current activity is finished.
                            addSleepBundle.putString("dateType", "4404");
                            mAddSleepIntent.putExtras(addSleepBundle);
                            getActivity().startActivity(mAddSleepIntent);
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.slide_in_from_bottom,R.anim.slide_out_to_top);
                            newSleepPop.dismiss();
                            break;
                        case R.id.sleepWheelCancel:
                            System.out.println(">>>33");
                            newSleepPop.dismiss();
                            break;
                        default:
                            newSleepPop.dismiss();
                            break;
                    }

                }
            });
        }
        // R.id.main is looked up in the host activity's layout, not in rootView, so the popup
        // needs that id in the activity.
        newSleepPop.showAtLocation((View) getActivity().findViewById(R.id.main),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}
