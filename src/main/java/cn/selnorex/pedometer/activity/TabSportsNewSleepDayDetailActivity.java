/*
 * A fragment that shows one day of sleep: slept time, light, deep and awake time, time asleep,
 * time in bed, wake-ups and the share of the sleep goal. onResume picks the day from GlobalApp's
 * calendar, or the current time when none is set, and draws the date header through
 * showDayCalendar. getSleepData then opens a progress dialog and requests that day's totals, from
 * the cloud when the network is up and from the offline store otherwise. Handler message 0 parses
 * the totals into the views and then requests per-record data, whose message 200 fills in the
 * wake-up count. Buttons, swipes and a download broadcast either step the day and reload, or store
 * the day in GlobalApp and restart MainActivity with a dateType code.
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
import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.model.AllRecordData;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.offlineModel.SleepDataOfflineHelper;
import cn.selnorex.pedometer.service.CloudDataService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.DBService2;
import cn.selnorex.pedometer.service.DataService;
import cn.selnorex.pedometer.service.DownloadSleepDataService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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
 * Needs a host activity that holds a view with id main, because setSleep anchors its popup there;
 * every navigation here starts a new MainActivity and finishes the current host.
 */
public class TabSportsNewSleepDayDetailActivity extends Fragment {

    private View rootView;
    private ImageButton btn_left;
    private ImageButton btn_share;
    private TextView title;

    private TextView tv_day;
    private TextView tv_week;
    private TextView tv_months;

    /**
     * 睡眠以天为单位显示
     */
    private LinearLayout layout_top_title;
    private Button btn_sleep_report;
    private Button btn_sleep_set;
    private TextView textview_top;
    private TextView textview_bottom;
    private ImageButton imagebutton_sub;
    private ImageButton imagebutton_add;

    private ImageView common_preAndNext_up;
    private ImageView common_preAndNext_up_down;
    private ImageView common_preAndNext_down;

    private NewSleepPop newSleepPop;

    private LinearLayout layout_sleep_detail;

    private TextView textview_slept_hours;
    private TextView textview_slept_mins;
    private TextView textview_sleep_goal;
    private TextView textview_light_sleep;
    private TextView textview_light_sleep_h;
    private TextView textview_light_sleep_m;
    private TextView textview_deep_sleep;
    private TextView textview_deep_sleep_h;
    private TextView textview_deep_sleep_m;
    private TextView textview_awake_times;
    private TextView textview_awake_times_h;
    private TextView textview_awake_time;
    private TextView textview_awake_time_h;
    private TextView textview_awake_time_m;
    private TextView textview_sleep_time;
    private TextView textview_sleep_time_h;
    private TextView textview_sleep_time_m;
    private TextView textview_total_bed_time;
    private TextView textview_total_bed_time_h;
    private TextView textview_total_bed_time_m;

    /**
     * Each int below through total_bed_mins is written by dealData from the local sleep map, and
     * awake_times is also written by parseAwakeTimeData.
     */
    private List<AllRecordData> mAllRecordDataList = new LinkedList<AllRecordData>();
    private static final String TAG = "SleepDayDetail";
    private int light_sleep_hours = 0;
    private int light_sleep_mins = 0;
    private int deep_sleep_hours = 0;
    private int deep_sleep_mins = 0;
    private int awake_times = 0;
    /**
     * Message code that parseData posts to mHandler when a response lacks the "result", "message"
     * or "data" keys.
     */
    private static final int HIDDEN_DIALOG = 999;

    private int awake_hours = 0;
    private int awake_mins = 0;

    private int sleep_hours = 0;
    private int sleep_mins = 0;
    private int total_bed_hours = 0;
    private int total_bed_mins = 0;
    private String commonShowType = "";//睡眠整体跳转判断（4401:天，4402:周，4403:月，440101:天的详细）
    private int screenWidth;
    private int screenHeight;

    private float x1;
    private float x2;
    private float y1;
    private float y2;

    /**
     * Static, so all instances share it; each init overwrites it with the current display density.
     */
    public static float scale = 1.0F;
    private String reqUrl = "";
    private String reqParams = "";

    /**
     * Written by dealData: the hours and minutes of light plus deep sleep, and slept_goal as a
     * whole percent of the sleep goal.
     */
    private int slept_hours;
    private int slept_mins;
    private int slept_goal;

    private String showTime = "";

    /**
     * The single open loading dialog: showProgressDialog replaces it, and the handler and
     * broadcast receiver dismiss it.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Sets the three awake fields directly on the new instance instead of passing them through an
     * arguments Bundle.
     */
    public static TabSportsNewSleepDayDetailActivity getInstance(int awake_time, int awake_hour, int awake_min) {
        TabSportsNewSleepDayDetailActivity fragment = new TabSportsNewSleepDayDetailActivity();
        fragment.awakeTimes = awake_time;
        fragment.awakeHours = awake_hour;
        fragment.awakeMins = awake_min;
        return fragment;
    }

    private GlobalApp app;

    private TextView tv_sleep_goal;
    /**
     * Last response text. getCloudSleepData and getAwakeTimes write it right after issuing a
     * request, and mHandler overwrites it from cloudDataService before parsing.
     */
    public String respondBody="";
    /**
     * Replaced by a new instance on every request, so the handler always reads the response of the
     * most recent request.
     */
    private CloudDataService cloudDataService;
    private DBService dbService;
    private DBService2 dbService2;
    /**
     * Goal in hours, set in onResume and never below 1, because only a positive stored value
     * replaces the default 8. parseData divides the slept hours by it.
     */
    private int targetSleep;

    /**
     * Sleep periods for the shown day, built by getDataFromLocal and read by dealData and test
     * through DataService. It stays null when no cached group ends on that day.
     */
    private Map<String, List<SleepTime>> mMapOneDaySleepTime;

    /**
     * Assigned only by getInstance in this class.
     */
    private int awakeTimes;
    private int awakeHours;
    private int awakeMins;
    /**
     * The day on screen. onResume sets it before any other method reads it, and showDayCalendar
     * moves it in place and copies it to GlobalApp.
     */
    private Calendar calendar;
    private ImageView iv_pre;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            // app stays null when the fragment has no activity yet; each later use of app checks
            // for null before writing to it.
            app = (GlobalApp) getActivity().getApplication();
        }
        // The view is inflated and wired once and then reused, so findView, init and setListeners
        // run only on the first call even if onCreateView is called again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.sleeps_view_new_day_detail, container, false);

            // Clears the sleep-mode flag each time the view is first built, before the rest of the
            // setup runs.
            StartSleepActivity.isInSleepMode = false;
            findView();
            init();
            setListeners();
        }
        return rootView;
    }

    /**
     * Binds every widget field to the inflated layout. It must run before init and setListeners,
     * which use these fields.
     */
    private void findView() {
        title = (TextView) rootView.findViewById(R.id.title);
        btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
        btn_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);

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

        layout_sleep_detail = (LinearLayout) rootView.findViewById(R.id.layout_sleep_detail);

        // Replaces the detail block's layout params with full width, content height and a top
        // margin of 30 scaled to the screen height by UIHelper.
        UIHelper mUiHelper = new UIHelper(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, mUiHelper.computeHeightScale(30), 0, 0);
        layout_sleep_detail.setLayoutParams(lp);

        //详细
        textview_slept_hours = (TextView) rootView.findViewById(R.id.textview_slept_hours);
        textview_slept_mins = (TextView) rootView.findViewById(R.id.textview_slept_mins);
        textview_sleep_goal = (TextView) rootView.findViewById(R.id.textview_sleep_goal);
        textview_light_sleep = (TextView) rootView.findViewById(R.id.textview_light_sleep);
        textview_light_sleep_h = (TextView) rootView.findViewById(R.id.textview_light_sleep_h);
        textview_light_sleep_m = (TextView) rootView.findViewById(R.id.textview_light_sleep_m);
        textview_deep_sleep = (TextView) rootView.findViewById(R.id.textview_deep_sleep);
        textview_deep_sleep_h = (TextView) rootView.findViewById(R.id.textview_deep_sleep_h);
        textview_deep_sleep_m = (TextView) rootView.findViewById(R.id.textview_deep_sleep_m);
        textview_awake_times = (TextView) rootView.findViewById(R.id.textview_awake_times);
        textview_awake_times_h = (TextView) rootView.findViewById(R.id.textview_awake_times_h);
        textview_awake_time = (TextView) rootView.findViewById(R.id.textview_awake_time);
        textview_awake_time_h = (TextView) rootView.findViewById(R.id.textview_awake_time_h);
        textview_awake_time_m = (TextView) rootView.findViewById(R.id.textview_awake_time_m);
        textview_sleep_time = (TextView) rootView.findViewById(R.id.textview_sleep_time);
        textview_sleep_time_h = (TextView) rootView.findViewById(R.id.textview_sleep_time_h);
        textview_sleep_time_m = (TextView) rootView.findViewById(R.id.textview_sleep_time_m);
        textview_total_bed_time = (TextView) rootView.findViewById(R.id.textview_total_bed_time);
        textview_total_bed_time_h = (TextView) rootView.findViewById(R.id.textview_total_bed_time_h);
        textview_total_bed_time_m = (TextView) rootView.findViewById(R.id.textview_total_bed_time_m);

        iv_pre = (ImageView) rootView.findViewById(R.id.iv_pre) ;

    }

    /**
     * Puts the screen in day-detail mode: it hides the plain title, shows the day/week/month tabs
     * with day marked as pressed, and hides the previous/next arrows.
     */
    private void init(){
        title.setVisibility(View.GONE);
        layout_top_title.setVisibility(View.VISIBLE);
        tv_day.setBackgroundResource(R.drawable.top_day_off_pressed);
        textview_top.setVisibility(View.VISIBLE);
        // The swipe listener acts only while the mode is 440101, so changing this value turns off
        // up and down swipes.
        commonShowType = "440101";
        // The new DisplayMetrics is discarded at once; the fields below are read from the
        // resources' own metrics.
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Log.d(TAG, ">>width:" + screenWidth + "|height:" + screenHeight);

        scale = dm.density;//屏幕密度
        layout_sleep_detail.setVisibility(View.VISIBLE);
        common_preAndNext_up_down.setVisibility(View.GONE);
        common_preAndNext_up.setVisibility(View.GONE);
        common_preAndNext_down.setVisibility(View.GONE);

        // Created here because getDataFromLocal reads its cache through dbService.
        dbService = new DBService(getActivity());
        dbService2 = new DBService2(getActivity());

    }

    /**
     * All these views share clickLister, which dispatches on the view id.
     */
    public void setListeners(){
        btn_left.setOnClickListener(clickLister);
        imagebutton_sub.setOnClickListener(clickLister);
        imagebutton_add.setOnClickListener(clickLister);
        btn_share.setOnClickListener(clickLister);
        btn_sleep_report.setOnClickListener(clickLister);
        btn_sleep_set.setOnClickListener(clickLister);
        tv_week.setOnClickListener(clickLister);
        tv_months.setOnClickListener(clickLister);
        iv_pre.setOnClickListener(clickLister) ;
    }

    //点击日期弹出日期选择框，不能选择今天之后的日期
    private View.OnClickListener dateClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The date picker opens on the shown day; a picked day after today shows a toast, and
            // any other day moves the view to it and reloads.
            switch (v.getId()) {
                case R.id.textview_top:
                    // A separate Calendar only seeds the dialog's year, month and day, so the
                    // shown calendar is not changed until a date is accepted.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(calendar.getTime());
                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Acts only while the picker is on screen; otherwise the selection is
                            // ignored.
                            if (view.isShown()) {
                                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
                                dayFormat.setTimeZone(TimeZone.getDefault());
                                Date pickedDate = null;
                                try {
                                    // monthOfYear is zero-based, so month 0 with day 5 is padded
                                    // to "01" and "05" to give the eight-digit yyyyMMdd string.
                                    pickedDate = dayFormat.parse(year + String.format("%02d", monthOfYear + 1) + String.format("%02d", dayOfMonth));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // The difference of the two getUnixDate values is positive only
                                // when the picked day is later than today.
                                int daysAfterToday = (int) (TimesrUtils.getUnixDate(pickedDate.getTime() / 1000L) - TimesrUtils.getUnixDate(System.currentTimeMillis() / 1000L));
                                if (daysAfterToday > 0) {
                                    Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                                } else {
                                    // The offset is measured from the shown day, not from today,
                                    // because showDayCalendar adds it to calendar.
                                    int offset = (int) (TimesrUtils.getUnixDate(pickedDate.getTime() / 1000L) - TimesrUtils.getUnixDate(calendar.getTimeInMillis() / 1000L));
                                    showDayCalendar(offset);
                                    getSleepData();
                                }
                            }
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One handler for every button on the page. Each branch either moves the shown day and
     * reloads, or leaves for MainActivity with a dateType code.
     */
    View.OnClickListener clickLister = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent mIntent;
            Bundle bundle;
            switch (v.getId()) {
                case R.id.btn_left:
                    // The empty dateType is passed to MainActivity as the value for this back
                    // action; the host activity is finished after the start.
                    mIntent = new Intent(getActivity(), MainActivity.class);
                    bundle = new Bundle();
                    bundle.putString("dateType", "");
                    mIntent.putExtras(bundle);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();
                    break;
                case R.id.imagebutton_sub:
                    // The result of showDayCalendar is not checked when stepping back, so the data
                    // always reloads.
                    showDayCalendar(-1);
                    getSleepData();
                    break;
                case R.id.imagebutton_add:
                    // The data reloads only when the new day is not in the future; a refused step
                    // leaves calendar on the same day.
                    if (showDayCalendar(1)) {
                        getSleepData();
                    }
                    break;
                case R.id.btn_right_share:
                    CommonUtil.showShareView(getActivity());
                    break;
                case R.id.btn_sleep_report:
                    // The current day is written to GlobalApp before switching, so it travels with
                    // the change of page.
                    commonShowType = "4401";
                    Log.d(TAG, ">>睡眠从天汇总切换显示到睡眠天详细：" + commonShowType);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String curDay = sdf.format(calendar.getTime());

                    if(null != app) {
                        app.setCalendar(calendar);
                        app.setCurDate(calendar.getTime());
                        app.setCurDateStr(curDay);
                    }
                    mIntent = new Intent(getActivity(), MainActivity.class);
                    bundle = new Bundle();
                    bundle.putString("dateType", commonShowType);
                    mIntent.putExtras(bundle);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                    break;
                case R.id.btn_sleep_set:
                    setSleep(v);
                    break;
                case R.id.iv_pre :
                    // Does the same switch to 4401 as the report button, with the same slide-up
                    // animation.
                    commonShowType = "4401";
                    Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠天的详细：" + commonShowType);
                    SimpleDateFormat sleepSdf = new SimpleDateFormat("yyyy-MM-dd");
                    String sleepCurDay = sleepSdf.format(calendar.getTime());
                    if(null != app) {
                        app.setCalendar(calendar);
                        app.setCurDate(calendar.getTime());
                        app.setCurDateStr(sleepCurDay);
                    }
                    Intent mSleepIntent = new Intent(getActivity(), MainActivity.class);
                    Bundle sleepBundle = new Bundle();
                    sleepBundle.putString("dateType", commonShowType);
                    mSleepIntent.putExtras(sleepBundle);
                    getActivity().startActivity(mSleepIntent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                    break ;
                case R.id.tv_week:
                    // The week view also receives the current day through GlobalApp.
                    commonShowType = "4402";
                    Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠周：" + commonShowType);

                    SimpleDateFormat weekSdf = new SimpleDateFormat("yyyy-MM-dd");
                    String weekCurDay = weekSdf.format(calendar.getTime());

                    if(null != app) {
                        app.setCalendar(calendar);
                        app.setCurDate(calendar.getTime());
                        app.setCurDateStr(weekCurDay);
                    }

                    mIntent = new Intent(getActivity(), MainActivity.class);
                    bundle = new Bundle();
                    bundle.putString("dateType", commonShowType);
                    mIntent.putExtras(bundle);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                    break;
                case R.id.tv_months:
                    // Unlike the other tabs, this branch does not write the current day to
                    // GlobalApp before leaving.
                    commonShowType = "4403";
                    Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠月：" + commonShowType);
                    mIntent = new Intent(getActivity(), MainActivity.class);
                    bundle = new Bundle();
                    bundle.putString("dateType", commonShowType);
                    mIntent.putExtras(bundle);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                    break;
            }
        }
    };


    /**
     * Listens for the actions in the filter from DownloadSleepDataService; it is registered in
     * onActivityCreated and unregistered in onDestroy.
     */
    private final BroadcastReceiver mRecData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            if ("cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_OK".equals(action)) {// 获取睡眠信息成功
                // On success the dialog is closed, then getSleepData opens a new one and fetches
                // the day again.
                if (null != mProgressDialog && null != getActivity()) mProgressDialog.dismiss();
                Log.e(TAG, "----------------------------444");
                getSleepData();

            } else if ("cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_FAIL".equals(action)) { // 获取睡眠信息失败
                // On failure only the dialog is closed and a long toast is shown; the views keep
                // their old values.
                if (null != mProgressDialog && null != getActivity()) mProgressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.download_sportdata_fail, Toast.LENGTH_LONG).show();
            }

        }
    };

    /**
     * Turns a drag into navigation: the down position is kept in x1 and y1, and the up position in
     * x2 and y2 is compared with it.
     */
    private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {

            // This first ACTION_UP test does nothing; the work for ACTION_UP is in the test
            // further down.
            if (event.getAction() == MotionEvent.ACTION_UP) {
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                x1 = event.getX();
                y1 = event.getY();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                x2 = event.getX();
                y2 = event.getY();

                //上下滑动
                int minHorizontalSwipe = 50;//横向滑动切换最小距离
                int minVerticalSwipe = 200;//纵向滑动切换最小距离
                // Screen y grows downward, so a larger y1 means an upward swipe. For example, a
                // press at y 900 released at 650 gives 250, which is more than 200 and counts as
                // up; vertical swipes are checked before horizontal ones.
                Log.d(TAG, ">>>>y1:" + y1 + "|y2:" + y2);
                //上滑
                if (y1 - y2 > minVerticalSwipe) {
                    //睡眠
                    SimpleDateFormat sdf;
                    String curDay;
                    Intent mIntent;
                    Bundle bundle;

                    // An upward swipe in day-detail mode opens the week view, 4402, with a
                    // slide-up animation.
                    if ("440101".equals(commonShowType)) {
                            commonShowType = "4402";
                            Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠天的详细：" + commonShowType);

                            sdf = new SimpleDateFormat("yyyy-MM-dd");
                            curDay = sdf.format(calendar.getTime());

                            if(null != app) {
                                app.setCalendar(calendar);
                                app.setCurDate(calendar.getTime());
                                app.setCurDateStr(curDay);
                            }

                            mIntent = new Intent(getActivity(), MainActivity.class);
                            bundle = new Bundle();
                            bundle.putString("dateType", commonShowType);
                            mIntent.putExtras(bundle);
                            getActivity().startActivity(mIntent);
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                    }
                }
                //下滑
                else if ((y2 - y1) > minVerticalSwipe) {
                    //睡眠
                    SimpleDateFormat sdf;
                    String curDay;
                    Intent mIntent;
                    Bundle bundle;

                    // A downward swipe in day-detail mode opens the day summary, 4401, with a
                    // slide-down animation.
                    if ("440101".equals(commonShowType)) {
                            commonShowType = "4401";
                            Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠天的详细：" + commonShowType);

                            sdf = new SimpleDateFormat("yyyy-MM-dd");
                            curDay = sdf.format(calendar.getTime());

                            if(null != app) {
                                app.setCalendar(calendar);
                                app.setCurDate(calendar.getTime());
                                app.setCurDateStr(curDay);
                            }

                            mIntent = new Intent(getActivity(), MainActivity.class);
                            bundle = new Bundle();
                            bundle.putString("dateType", commonShowType);
                            mIntent.putExtras(bundle);
                            getActivity().startActivity(mIntent);
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
                    }
                }
                //左右滑动
                else if ((x1 - x2) > minHorizontalSwipe) {
                    //左滑

                } else if ((x2 - x1) > minHorizontalSwipe) {
                    //右滑

                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result on to Fragment; this page handles no results itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // Each resume rereads the sleep goal and the shown day, redraws the header and fetches the
        // data again.
        Logger.w(TAG, "onResume()-->");

        //目标睡眠值
        targetSleep = 8;
        // The preference reads -1 when it is not stored. 8 is used only when the stored value is 0
        // or negative.
        int shpSleep = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key", ConfigHelper.DATA_INT);
        if (shpSleep > 0) targetSleep = shpSleep;

        // The app is captured in onCreateView, so it stays null if the fragment had no activity
        // then.
        Log.d(TAG, "<<==Global App:" + app);

        // The day comes from GlobalApp when one is stored there, so a day chosen on another page
        // is kept; otherwise the current time is used.
        if (null != app) {
            Log.d(TAG, "<<==Global App is not null");
            this.calendar = app.getCalendar();
            if (this.calendar == null) {
                this.calendar = Calendar.getInstance();
            }
        } else {
            Log.d(TAG, "<<==Global App is null");
            this.calendar = Calendar.getInstance();
        }

        title.setText(R.string.sports_title);
        textview_top.setText(getString(R.string.today));
        //中间上半部分年月日
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String language = conf.locale.getLanguage();
        Log.d(TAG, "--------language:" + language);
        // English uses an explicitly English month name, but the weekday follows the default
        // locale.
        if ("en".equals(language)) {
            String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
            String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            // Picks the ordinal suffix from the day number: 1, 21 and 31 take "st"; 2 and 22 take
            // "nd"; 3 and 23 take "rd"; 11, 12, 13 and every other day take "th". For example, 22
            // becomes "22nd".
            switch (Integer.parseInt(day)) {
                case 1:
                case 21:
                case 31:
                    textview_bottom.setText(week + ", " + month + " " + day + "st " + year);
                    break;
                case 2:
                case 22:
                    textview_bottom.setText(week + ", " + month + " " + day + "nd " + year);
                    break;
                case 3:
                case 23:
                    textview_bottom.setText(week + ", " + month + " " + day + "rd " + year);
                    break;
                default:
                    textview_bottom.setText(week + ", " + month + " " + day + "th " + year);
                    break;
            }
        } else if ("zh".equals(language)) {

            // Chinese shows the two-digit month and day followed by the characters for year, month
            // and day.
            String month = new SimpleDateFormat("MM").format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

            textview_bottom.setText(year + "年" + month + "月" + day + "日");
        } else {
            // Other languages use the default locale's names in weekday, day, month, year order.
            String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
            String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

            textview_bottom.setText(week + " " + day + " " + month + " " + year);
        }

        // showDayCalendar(0) rewrites both textview_top and textview_bottom, so the texts set
        // above are replaced before this method returns.
        showDayCalendar(0);
        Log.e(TAG, "----------------------------111");
        getSleepData();
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.w(TAG, "onPause()-->");
        super.onPause();
    }

    /**
     * Always shows the loading dialog first; without an activity no request is made, and the
     * dialog is not shown either, because showProgressDialog also needs the activity.
     */
    private void getSleepData(){
        Log.e(TAG, "----------------------------333");
        showProgressDialog();
        if (null != getActivity()) getCloudSleepData(calendar);
    }

    /**
     * Requests the per-record sleep data for the same day window as getCloudSleepData; its reply
     * ends in handler message 200, which sums the wake-ups.
     */
    public void getAwakeTimes(Calendar calendar) {
        TimeZone tz = TimeZone.getDefault();
        // getRawOffset is the zone's standard offset without daylight saving; in UTC+8 it is
        // 28800000 ms.
        int offset = tz.getRawOffset();
        long startTime;
        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());
        // getTimesMorning is treated as seconds and scaled to milliseconds. When mIsNeedAdd8Hour
        // is set, both ends of the window move by the zone offset.
        if (PublicData.mIsNeedAdd8Hour)
            startTime = (TimesrUtils.getTimesMorning(c)) * 1000L + offset;
        else
            startTime = (TimesrUtils.getTimesMorning(c)) * 1000L;
        long endTime;
        // The end is exactly 24 hours after the start, so the window covers one day.
        if (PublicData.mIsNeedAdd8Hour)
            endTime = (TimesrUtils.getTimesMorning(c) + 24 * 3600) * 1000L + offset;
        else
            endTime = (TimesrUtils.getTimesMorning(c) + 24 * 3600) * 1000L;
        // A new service replaces the field; case 200 later reads respondBody from this instance.
        cloudDataService = new CloudDataService(getActivity(), mHandler);
        if (NetworkUtil.isNetworkConnected(GlobalApp.getAppContext())) {
            cloudDataService.setData();
            cloudDataService.getCloudSleepRecordData(startTime, endTime);

            // This is the value right after the call returns; the handler reads
            // cloudDataService.respondBody again when its message arrives.
            respondBody = cloudDataService.respondBody;
        }else {
            // The offline store is asked with type 0, and a reply is passed on as message 200 only
            // when it is not empty.
            respondBody = SleepDataOfflineHelper.getSleepDataCount(startTime,endTime,0);
            if (!TextUtils.isEmpty(respondBody)) {
                cloudDataService.respondBody = respondBody;
                mHandler.obtainMessage(200, "operation success!").sendToTarget();
            }
        }
        Log.d(TAG, ">>respondBody:" + respondBody);
    }

    /**
     * Declares local variables that shadow the fields of the same names, so the fields and views
     * are left unchanged; only the deep and total minutes are logged.
     */
    private void test(){
        // The DataService totals are divided by 1000, which treats them as milliseconds; the h/m
        // values below are seconds / 3600 and seconds / 60 % 60.
        long intLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime)/1000;
        long intDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime)/1000;
        int totalHours = (int) (intLightSleep+intDeepSleep)/3600;
        int totalMins = (int) (intLightSleep+intDeepSleep)/60%60;

        long intAwakeDayTime = DataService.totalAwakeTime(mMapOneDaySleepTime)/1000;
        long intSleepDayTime = DataService.totalSleepTime(mMapOneDaySleepTime)/1000;
        long awaketimes = DataService.awakeTimes(mMapOneDaySleepTime);
        // The value from awakeTimes is replaced at once by awakeTimes2.
        awaketimes = DataService.awakeTimes2(mMapOneDaySleepTime);
        int light_sleep_hours = (int) intLightSleep/3600;
        int light_sleep_mins = (int) intLightSleep/60%60;


        int deep_sleep_hours = (int) intDeepSleep/3600;
        int deep_sleep_mins = (int) intDeepSleep/60%60;


        int awake_hours = (int) intAwakeDayTime/3600;
        int awake_mins = (int) intAwakeDayTime/60%60;

        int sleep_hours = (int) intSleepDayTime/3600;
        int sleep_mins = (int) intSleepDayTime/60%60;

        // This total also includes the sleep time, so it differs from the in-bed total in
        // dealData.
        int total_bed_hours = (int) (intLightSleep+intDeepSleep+intAwakeDayTime+intSleepDayTime)/3600;

        int total_bed_mins = (int) (intLightSleep+intDeepSleep+intAwakeDayTime+intSleepDayTime)/60%60;
        int awakeDuration = awake_hours * 60 + awake_mins;
        int lightDuration = light_sleep_hours * 60 + light_sleep_mins;
        int deepDuration = deep_sleep_hours * 60 + deep_sleep_mins;
        int sleepDuration = sleep_hours * 60 + sleep_mins;
        int totalDuration = total_bed_hours * 60 + total_bed_mins;
        Log.d(TAG, "......deepDuration:" + deepDuration+"  totalDuration"+totalDuration);

    }

    /**
     * Computes the day's figures from mMapOneDaySleepTime and writes them to the fields and views.
     * For example, 14400 s of light plus 7200 s of deep sleep is 21600 s, which shows as 6 h 0 min
     * slept.
     */
    private void dealData(){
        long intLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime)/1000;
        long intDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime)/1000;
        slept_hours = (int) (intLightSleep+intDeepSleep)/3600;
        slept_mins = (int) (intLightSleep+intDeepSleep)/60%60;


        long intAwakeDayTime = DataService.totalAwakeTime(mMapOneDaySleepTime)/1000;
        long awaketimes = DataService.awakeTimes2(mMapOneDaySleepTime);
        // The time before falling asleep is counted as awake, so it is part of both awake time and
        // time in bed.
        long enterSleep = DataService.EnterSleepTime(mMapOneDaySleepTime)/1000;
        intAwakeDayTime += enterSleep;
        // Divides before the int cast, so seconds become hours and leftover minutes; 5400 s gives
        // 1 h 30 min.
        int enterSleep_h = (int) (enterSleep/3600);
        int enterSleep_m = (int) (enterSleep/60%60);
        // SLEEP_ITEM reads -1 when it is not stored.
        int sleepItem = (Integer) ConfigHelper.getSharePref(getActivity(),"setting","SLEEP_ITEM", ConfigHelper.DATA_INT);
        if(sleepItem == -1) sleepItem = 8;
        // Sleep goal as a whole percent, where the goal hours are SLEEP_ITEM + 1. For example, 7 h
        // of light plus deep (25200 s) with SLEEP_ITEM 6 gives (25200*100/60)/(7*60) = 42000/420 =
        // 100%. A missing item reads -1 and is mapped to 8, which means 9 h.
        slept_goal = (int)Math.rint(((intLightSleep+intDeepSleep)*100.0f/60.0f) / ((sleepItem+1)*60));

        light_sleep_hours = (int) intLightSleep/3600;
        light_sleep_mins = (int) intLightSleep/60%60;


        deep_sleep_hours = (int) intDeepSleep/3600;
        deep_sleep_mins = (int) intDeepSleep/60%60;


        awake_hours = (int) intAwakeDayTime/3600;
        awake_mins = (int) intAwakeDayTime/60%60;

        // Time in bed is light plus deep plus the awake time, which includes the time to fall
        // asleep. For example, 21600 + 3600 s is 7 h 0 min.
        total_bed_hours = (int) (intLightSleep+intDeepSleep+intAwakeDayTime)/3600;

        total_bed_mins = (int) (intLightSleep+intDeepSleep+intAwakeDayTime)/60%60;
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>======commonShowType>" + this.commonShowType);
        textview_slept_hours.setText(slept_hours + "");
        textview_slept_mins.setText(slept_mins + "");
        textview_sleep_goal.setText(slept_goal + "%");
        textview_light_sleep.setText(light_sleep_hours + getString(R.string.sleeps_hint_hours) + light_sleep_mins + getString(R.string.sleeps_hint_mins));
        textview_light_sleep_h.setText(light_sleep_hours + "");
        textview_light_sleep_m.setText(light_sleep_mins + "");
        textview_deep_sleep.setText(deep_sleep_hours + getString(R.string.sleeps_hint_hours) + deep_sleep_mins + " " + getString(R.string.sleeps_hint_mins));
        textview_deep_sleep_h.setText(deep_sleep_hours + "");
        textview_deep_sleep_m.setText(deep_sleep_mins + "");
        // The count from awakeTimes2 goes to both wake-up views.
        textview_awake_times.setText(awaketimes + "");
        textview_awake_times_h.setText(awaketimes + "");
        textview_awake_time.setText(awake_hours + getString(R.string.sleeps_hint_hours) + awake_mins + " " + getString(R.string.sleeps_hint_mins));
        textview_awake_time_h.setText(awake_hours + "");
        textview_awake_time_m.setText(awake_mins + "");
        textview_sleep_time.setText(slept_hours + getString(R.string.sleeps_hint_hours) + slept_mins + " " + getString(R.string.sleeps_hint_mins));
        // These two views show the time taken to fall asleep, while the text view above shows the
        // slept time.
        textview_sleep_time_h.setText(enterSleep_h + "");
        textview_sleep_time_m.setText(enterSleep_m + "");
        textview_total_bed_time.setText(total_bed_hours + getString(R.string.sleeps_hint_hours) + total_bed_mins + " " + getString(R.string.sleeps_hint_mins));
        textview_total_bed_time_h.setText(total_bed_hours + "");
        textview_total_bed_time_m.setText(total_bed_mins + "");

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy; the pair relies on both calls running
        // against an attached activity.
        getActivity().registerReceiver(mRecData, DownloadSleepDataService.makeGattUpdateIntentFilter());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mRecData);
        super.onDestroy();
    }

    //获取本地数据
    private void getDataFromLocal() {
        // Loads cached sleep records for the shown day and the day before it, then keeps only the
        // sleep groups that end on the shown day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());
        // The shown day's instant in seconds is the reference for the same-day test below.
        long localSeconds = c.getTimeInMillis()/1000;
        String endDate =  sdf.format(c.getTime());
        // Starting a day earlier picks up sleep that began the evening before and ended on the
        // shown day.
        c.add(Calendar.DAY_OF_MONTH, -1);
        String startDate =  sdf.format(c.getTime());

        Log.d(TAG, "get local data region" + startDate + "  ," + endDate);

        SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // A one-element array that getSleepCacheDataList uses to return a status code next to the
        // list.
        int [] re= new int[1];

        List<SleepData> cachedSleepList = dbService.getSleepCacheDataList(startDate, endDate, re);

        // On status 2000 the dialog is shown and the method returns without touching
        // mMapOneDaySleepTime.
        if(re[0]==2000){
            showProgressDialog();
            return  ;
        }else{
            Log.d(TAG, "return value: "+re[0]);
        }
        for( SleepData sleepData : cachedSleepList){
            Log.d(TAG, "get time from db   time :" + gmtFormat.format(new Date(sleepData.sleep_time_stamp)) +" type: "+sleepData.sleep_type);
        }
        List<HashMap<String, List<SleepTime>>> listDayResult = DataService.getOneDaySleepTimeListByDate(cachedSleepList);
        if(listDayResult != null)Log.d(TAG, "listDay size :" + listDayResult.size());
        // Cleared before grouping, so a day with no matching group leaves the map null instead of
        // keeping the previous day's data.
        mMapOneDaySleepTime = null;
        if(listDayResult == null){
            Log.d(TAG, "GetDayResult is Null");
        }else{
            for(HashMap<String, List<SleepTime>> dayGroup :listDayResult){

                if(null !=dayGroup.get("datetime")) {
                    // Each group is dated by the end time of its first "datetime" entry, converted
                    // from milliseconds to seconds.
                    long endTimeSeconds = dayGroup.get("datetime").get(0).endTime/1000;
                    if (CommonUtil.isSameDay(localSeconds, endTimeSeconds)) {
                        // The map is created on the first match and later matches are merged into
                        // it, so several pieces of one night are combined.
                        if(null == mMapOneDaySleepTime)mMapOneDaySleepTime = new HashMap<String, List<SleepTime>>();
                        CommonUtil.myAddPieceSleepData(mMapOneDaySleepTime, dayGroup);

                        Log.d(TAG, " In same day : UTC"+endTimeSeconds+",local" +localSeconds );
                    } else {

                        Log.d(TAG, "Not in same day : UTC"+endTimeSeconds+",local" +localSeconds);
                    }
                }
            }
        }
    }

    /***
     * 根据点击加减号,初始化当前视图的时间
     *
     * @param addDay
     */
    public boolean showDayCalendar(int addDay) {
        // Moves the shown day by addDay; a result later than now is refused, the header is redrawn
        // otherwise, and the return value tells the caller whether to reload.
        calendar.add(Calendar.DATE, addDay);
        // Compares full instants including the time of day, so any step that lands later than now
        // is refused.
        if (calendar.getTime().getTime() > (new Date().getTime())) {
            Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
            // Steps back exactly one day, which undoes a +1 step, and still stores the day in
            // GlobalApp.
            calendar.add(Calendar.DATE, -1);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String curDay = sdf.format(calendar.getTime());
            if(null != app) {
                app.setCalendar(calendar);
                app.setCurDate(calendar.getTime());
                app.setCurDateStr(curDay);
            }
            return false;

        } else {
            // Both days are formatted as yyyy-MM-dd, so the today test ignores the time of day.
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            String curDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String curDay = sdf.format(calendar.getTime());

            if(null != app) {
                app.setCalendar(calendar);
                app.setCurDate(calendar.getTime());
                app.setCurDateStr(curDay);
            }
            //中间上半部分年月日
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            String language = conf.locale.getLanguage();
            Log.d(TAG, "--------language:" + language);
            if (today.equals(curDate)) {
                // On the current day the top line reads "today" and the bottom line carries the
                // date without the weekday in English and Japanese styles.
                textview_top.setText(getString(R.string.today) + " ,  ");

                if ("en".equals(language)) {
                    String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
                    String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    // Same ordinal rule as in onResume: 1, 21 and 31 take "st"; 2 and 22 take
                    // "nd"; 3 and 23 take "rd"; others take "th".
                    switch (Integer.parseInt(day)) {
                        case 1:
                        case 21:
                        case 31:
                            textview_bottom.setText(month + " " + day + "st " + year);
                            break;
                        case 2:
                        case 22:
                            textview_bottom.setText(month + " " + day + "nd " + year);
                            break;
                        case 3:
                        case 23:
                            textview_bottom.setText(month + " " + day + "rd " + year);
                            break;
                        default:
                            textview_bottom.setText(month + " " + day + "th " + year);
                            break;
                    }
                } else if ("zh".equals(language)) {

                    String month = new SimpleDateFormat("MM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

                    textview_bottom.setText(year + "年" + month + "月" + day + "日");

                } else if ("ja".equals(language)) {

                    // Japanese uses unpadded month and day numbers with the year, month and day
                    // characters, then the weekday.
                    String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
                    String month = new SimpleDateFormat("M").format(calendar.getTime());
                    String day = new SimpleDateFormat("d").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

                    textview_bottom.setText(year + "年" + month + "月" + day + "日" + " " + week);

                } else {
                    String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
                    String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

                    textview_bottom.setText(week + " " + day + " " + month + " " + year);
                }
            } else {
                // On any other day the weekday name goes on the top line, so the lines below leave
                // it out.
                textview_top.setText(new SimpleDateFormat("EEEE").format(calendar.getTime()) + ", ");


                if ("en".equals(language)) {
                    String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    switch (Integer.parseInt(day)) {
                        case 1:
                        case 21:
                        case 31:
                            textview_bottom.setText(month + " " + day + "st " + year);
                            break;
                        case 2:
                        case 22:
                            textview_bottom.setText(month + " " + day + "nd " + year);
                            break;
                        case 3:
                        case 23:
                            textview_bottom.setText(month + " " + day + "rd " + year);
                            break;
                        default:
                            textview_bottom.setText(month + " " + day + "th " + year);
                            break;
                    }
                } else if ("zh".equals(language)) {
                    String month = new SimpleDateFormat("MM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

                    textview_bottom.setText(year + "年" + month + "月" + day + "日");

                } else if ("ja".equals(language)) {
                    // The MMMM result is replaced at once, so Japanese shows the numeric month
                    // here as well.
                    String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
                    month = new SimpleDateFormat("M").format(calendar.getTime());
                    String day = new SimpleDateFormat("d").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

                    textview_bottom.setText(year + "年" + month + "月" + day + "日");

                } else {
                    // Other languages show day, month name and year for days other than today.
                    String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

                    textview_bottom.setText(day + " " + month + " " + year);
                }
            }
            return true;
        }

    }


    /**
     * Compares year, month and day of month, each read in its own calendar's time zone; the time
     * of day is ignored.
     */
    public static boolean isSameDay(Calendar c1, Calendar c2) {
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DATE) == c2.get(Calendar.DATE));
    }


    /**
     * Requests the day totals for the window that starts at calendar's morning and lasts 24 hours;
     * the reply ends in handler message 0.
     */
    public void getCloudSleepData(Calendar calendar ) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formate =new SimpleDateFormat("yyyy-MM-dd");
        // This local variable shadows the showTime field, which is left unchanged.
        String showTime=sdf.format(calendar.getTime());
        long startTime;
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();
        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());

        if (PublicData.mIsNeedAdd8Hour)
            startTime = (TimesrUtils.getTimesMorning(c)) * 1000L + offset;
        else
            startTime = (TimesrUtils.getTimesMorning(c)) * 1000L;
        long endTime;
        if (PublicData.mIsNeedAdd8Hour)
            endTime = (TimesrUtils.getTimesMorning(c) + 24 * 3600) * 1000L + offset;
        else
            endTime = (TimesrUtils.getTimesMorning(c) + 24 * 3600) * 1000L;

        cloudDataService = new CloudDataService(getActivity(), mHandler);
        if (NetworkUtil.isNetworkConnected(GlobalApp.getAppContext())) {
            cloudDataService.setData();
            // The "1" argument is passed with the same window; the reply is handled by case 0.
            cloudDataService.getCloudSleepTotalData(startTime, endTime, "1");
            respondBody = cloudDataService.respondBody;
        }else {
            // Offline totals use type 1, and a non-empty reply is sent as message 0, the same path
            // as the cloud reply.
            respondBody = SleepDataOfflineHelper.getSleepDataCount(startTime,endTime,1);
            if (!TextUtils.isEmpty(respondBody)) {
                cloudDataService.respondBody = respondBody;
                mHandler.obtainMessage(0, "operation success!").sendToTarget();
            }
        }
        Log.d(TAG, ">>respondBody:" + respondBody);
    }

    /**
     * Each call dismisses the dialog still open, then creates and shows a new one in
     * mProgressDialog, the dialog the handler and receiver dismiss.
     */
    public void showProgressDialog(){
        if (null != getActivity()) {
            String title = getActivity().getString(R.string.app_name);
            String message = getActivity().getString(R.string.login_loading);
            if (null != mProgressDialog) mProgressDialog.dismiss();
            mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
            if (null != getActivity()) mProgressDialog.show();
        }
    }


    /**
     * Runs on the thread that created the fragment. Code 0 processes the totals and 200 the
     * wake-up records; the other listed codes only log and close the dialog.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    Log.d(TAG, (String) msg.obj);
                    // Reads the response from the service instance the request was made on, not
                    // from the earlier copy in the field.
                    respondBody = cloudDataService.respondBody;
                    Log.d(TAG, ">>结果：" + respondBody);

                    parseData(respondBody);
                    updateInfo();
                    if (null != getActivity() && null != mProgressDialog) mProgressDialog.dismiss();
                    // The wake-up request runs after parseData because it replaces
                    // cloudDataService, and case 200 then reads its reply from the new instance.
                    getAwakeTimes(calendar);
                    break;
                // The codes 1 to 4 and -1 to -4 only log their message text and close the dialog.
                case 1:
                    Log.d(TAG, (String) msg.obj);
                    if (null != getActivity() && null != mProgressDialog) mProgressDialog.dismiss();
                    break;
                case 2:
                    Log.d(TAG, (String) msg.obj);
                    if (null != getActivity() && null != mProgressDialog) mProgressDialog.dismiss();
                    break;
                case 3:
                    Log.d(TAG, (String) msg.obj);
                    if (null != getActivity() && null != mProgressDialog) mProgressDialog.dismiss();
                   break;
                case 4:
                    Log.d(TAG, (String) msg.obj);
                    if (null != getActivity() && null != mProgressDialog) mProgressDialog.dismiss();
                    break;
                case -1:
                    Log.d(TAG, (String) msg.obj);
                    if (null != getActivity() && null != mProgressDialog) mProgressDialog.dismiss();
                    break;
                case -2:
                    Log.d(TAG, (String) msg.obj);
                    if (null != getActivity() && null != mProgressDialog) mProgressDialog.dismiss();
                    break;
                case -3:
                    Log.d(TAG, (String) msg.obj);
                    if (null != getActivity() && null != mProgressDialog) mProgressDialog.dismiss();
                    break;
                case -4:
                    Log.d(TAG, (String) msg.obj);
                    if (null != getActivity() && null != mProgressDialog) mProgressDialog.dismiss();
                    break;
                case 200:
                    // Reads the response from the service created by getAwakeTimes and updates
                    // only the wake-up count view.
                    respondBody = cloudDataService.respondBody;
                    parseAwakeTimeData(respondBody);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Sums awakeCount over every element of "data" and shows the total. Any JSON error, or an
     * element that is not an object, stops parsing in the catch, and the view keeps its old count.
     */
    private void parseAwakeTimeData(String respondBody) {
        try {
            // 如果JSON中包含以下关键字判定为正确的数据
            if (respondBody.indexOf("\"result\"") != -1 && respondBody.indexOf("\"message\"") != -1 && respondBody.indexOf("\"data\"") != -1) {
                JSONObject jsonObj = null;
                jsonObj = new JSONObject(respondBody);
                JSONArray dataArr = jsonObj.getJSONArray("data");

                int totalAwakeCount = 0;
                for (int i = 0; i < dataArr.length(); i++) {
                    JSONObject json = dataArr.optJSONObject(i);
                    totalAwakeCount += json.getInt("awakeCount");
                }
                awake_times = totalAwakeCount;
                textview_awake_times_h.setText("" + awake_times);
            } else {
                Log.d(TAG, "==>>HIDDEN_DIALOG!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //解析服务器数据
    private void parseData(String respondBody) {
        // Fills the day views from a totals response. Only a "result" of "0" updates the views,
        // and only the first element of "data" is used.
        try {
            Log.d(TAG, "recv.. respondBody:" + respondBody);
            // 如果JSON中包含以下关键字判定为正确的数据
            if (respondBody.indexOf("\"result\"") != -1
                    && respondBody.indexOf("\"message\"") != -1
                    && respondBody.indexOf("\"data\"") != -1) {
                JSONObject jsonObj = new JSONObject(respondBody);
                String result = jsonObj.getString("result");

                if ("0".equals(result)) {
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());
                    // All durations default to 0, so an empty data array shows 0 h 0 min and 0%.
                    double sleepDuration = 0d;
                    double awakeDuration = 0d;
                    double lightDuration = 0d;
                    double deepDuration = 0d;
                    double totalDuration = 0d;
                    int awakeCount = 0;
                    if (jsonArray != null && !"".equals(jsonArray) && jsonArray.length() > 0) {
                        JSONObject json = jsonArray.getJSONObject(0);
                        sleepDuration = json.getDouble("sleepDuration");
                        awakeDuration = json.getDouble("awakeDuration");
                        lightDuration = json.getDouble("lightDuration");
                        deepDuration = json.getDouble("deepDuration");
                        totalDuration = json.getDouble("totalDuration");
                    }
                    Log.d(TAG, ">>>>>awakeCount:" + awakeCount);

                    // Durations are read as hours with a fraction; times 60 gives minutes. For
                    // example, 7.5 is 450 min, shown as 7 h, and 450 % 60 = 30 min.
                    textview_light_sleep_h.setText("" + (int) (lightDuration * 60) / 60);
                    textview_light_sleep_m.setText("" + parseNum(lightDuration * 60 % 60));
                    textview_deep_sleep_h.setText("" + (int) (deepDuration * 60) / 60);
                    textview_deep_sleep_m.setText("" + parseNum(deepDuration * 60 % 60));
                    textview_awake_time_h.setText("" + (int) (awakeDuration * 60) / 60);
                    textview_awake_time_m.setText("" + parseNum(awakeDuration * 60 % 60));
                    textview_sleep_time_h.setText("" + (int) (sleepDuration * 60) / 60);
                    textview_sleep_time_m.setText("" + parseNum(sleepDuration * 60 % 60));
                    textview_total_bed_time_h.setText("" + (int) (totalDuration * 60) / 60);
                    textview_total_bed_time_m.setText("" + parseNum(totalDuration * 60 % 60));
                    // Slept time (light plus deep) and its share of the goal, as on the day page.
                    textview_slept_hours.setText("" + (int) ((lightDuration + deepDuration) * 60) / 60);
                    textview_slept_mins.setText("" + parseNum((lightDuration + deepDuration) * 60 % 60));
                    // For example, 4.5 h of light plus 1.5 h of deep with a goal of 8 gives 600 /
                    // 8 = 75%; targetSleep is at least 1, so there is no division by zero.
                    textview_sleep_goal.setText((int) Math.rint((lightDuration + deepDuration) * 100 / targetSleep) + "%");
                    // Built from the two views set just above, so the slept text matches the
                    // separate hour and minute views.
                    textview_sleep_time.setText(textview_slept_hours.getText() + getString(R.string.sleeps_hint_hours)
                            + textview_slept_mins.getText() + " " + getString(R.string.sleeps_hint_mins));
                }
            } else {
                Log.d(TAG, "==>>HIDDEN_DIALOG!");
                // Posts HIDDEN_DIALOG with its name as the message text when the body lacks any of
                // the three keys.
                mHandler.obtainMessage(HIDDEN_DIALOG, "HIDDEN_DIALOG").sendToTarget();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds a minute value up only when its fractional part is above 0.99, and truncates
     * otherwise. For example, 29.995 gives 30 and 29.5 gives 29. The fraction == 0 test adds nothing,
     * because 0 already satisfies fraction <= 0.99.
     */
    public int parseNum(double duration) {
        double fraction = duration - (int) duration;
        if (fraction == 0 || fraction <= 0.99) return (int) (duration);
        else {
            return (int) (duration + 1);
        }

    }

    //设置睡眠时间的弹出框
    public void setSleep(View view) {
        // Closes any open popup first, so each call shows a new popup whose listener refers to the
        // current newSleepPop.
        if (null != newSleepPop) {
            newSleepPop.dismiss();
            newSleepPop = null;
        }
        if (null == newSleepPop) newSleepPop = new NewSleepPop(getActivity(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.sleepWheelStart://开始睡眠倒计时
                        // While sport data is syncing, starting a sleep session is refused with a
                        // dialog.
                        if (PublicData.isSynningSportData) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.tips);
                            builder.setMessage(R.string.setting_failed);
                            builder.setPositiveButton(getString(android.R.string.ok), null);
                            builder.show();
                        } else {

                            System.out.println(">>>11");
                            //-------------蓝牙检测
                            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

                            if (mBluetoothAdapter == null) {
                                Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                                break;
                            }

                            if (!mBluetoothAdapter.isEnabled()) {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivity(enableBtIntent);
                                break;
                            }

                            Intent mIntent = new Intent(getActivity(), StartSleepActivity.class);
                            getActivity().startActivity(mIntent);
                            getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                            newSleepPop.dismiss();
                        }
                        break;
                    // Leaves for MainActivity with dateType 4404, the page for adding sleep by
                    // hand, and finishes the current host.
                    case R.id.sleepWheelAdd://手动添加睡眠时间跳转到睡眠日期选择界面
                        System.out.println(">>>22");
                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dateType", "4404");//添加睡眠
                        mIntent.putExtras(bundle);
                        getActivity().startActivity(mIntent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                        newSleepPop.dismiss();
                        break;
                    case R.id.sleepWheelCancel://取消睡眠设置
                        System.out.println(">>>33");
                        newSleepPop.dismiss();
                        break;

                    default:
                        newSleepPop.dismiss();
                        break;
                }
            }
        });
        // 显示窗口 设置layout在PopupWindow中显示的位置
        newSleepPop.showAtLocation((View) getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    /**
     * Does nothing as written; handler case 0 calls it after parseData and before closing the
     * dialog.
     */
    public void updateInfo(){

    }
}
