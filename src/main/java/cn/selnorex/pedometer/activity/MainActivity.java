/*
 * Hosts the app's main tabbed screen. onCreate reads the bound device id and the launch extras,
 * builds a list of three fragments in which the slot at "index" is filled by a page chosen from
 * "dateType", and passes it to FragmentTabAdapter, whose listener recolors the three tab labels.
 * The static GlobalApp.listenDate tracks day rollover: minute ticks and onRestart call
 * sendMsgUpdateByDate, which posts EventTimeChange when the date has advanced. EventBus messages
 * either dismiss the loading dialog through mHandler or start the Bluetooth sync service, and a
 * worker thread raises an update dialog through the same handler. EventBus and the broadcast
 * receiver are registered in onCreate and released in onDestroy.
 */
package cn.selnorex.pedometer.activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import apps.utils.AppManager;
import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.GetNewAPKVersion;
import apps.utils.Logger;
import apps.utils.NetworkUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.entity.IsFristInApp;
import cn.selnorex.pedometer.model.IsUpAPK;
import cn.selnorex.pedometer.offlineModel.event.EventBusMessage;
import cn.selnorex.pedometer.offlineModel.event.EventTimeChange;
import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends FragmentActivity {
    private TabSportsNewStepDayActivity tabSportsNewStepDayActivity;
    private TabSportsNewStepWeekActivity tabSportsNewStepWeekActivity;
    private TabSportsNewStepMonthActivity tabSportsNewStepMonthActivity;
    private TabSportsNewDistanceDayActivity tabSportsNewDistanceDayActivity;
    private TabSportsNewDistanceWeekActivity tabSportsNewDistanceWeekActivity;
    private TabSportsNewDistanceMonthActivity tabSportsNewDistanceMonthActivity;
    private TabSportsNewCaloriesDayActivity tabSportsNewCaloriesDayActivity;
    private TabSportsNewCaloriesWeekActivity tabSportsNewCaloriesWeekActivity;
    private TabSportsNewCaloriesMonthActivity tabSportsNewCaloriesMonthActivity;
    private TabSportsNewSleepDayActivity tabSportsNewSleepDayActivity;
    private TabSportsNewSleepWeekActivity tabSportsNewSleepWeekActivity;
    private TabSportsNewSleepMonthActivity tabSportsNewSleepMonthActivity;
    private TabSportsNewSleepDayDetailActivity tabSportsNewSleepDayDetailActivity;
    private TabSportsNewFragment tabSportsNewFragment;

    private TabGoalsFragment tabGoalsFragment;
    private TabRemindsFragment tabRemindsFragment;
    private TabSettingFragment tabSettingFragment;

    private final static String TAG = "MainActivity";
    private static final int HASNEWVERSION = 4888;

    /**
     * Handed to FragmentTabAdapter in onCreate, so list position is the tab position: slot 0 pairs
     * with tab_rb_a, 1 with tab_rb_b and 2 with tab_rb_c.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Bound device id read from shared preferences in onCreate; null or empty means no device,
     * which skips creating the loading dialog and makes synNow do nothing.
     */
    private String Sn = null;
    private RadioGroup rgs;
    RadioButton tab_rb_a;
    RadioButton tab_rb_b;
    RadioButton tab_rb_c;
    private int keyBackClickCount = 0;
    /**
     * dialog is only created when a device is bound and is cancelled when mHandler receives 1010;
     * mdDialog holds the update prompt so its reset button can cancel it.
     */
    private Dialog dialog, mdDialog;
    private Handler mHandler;
    private Button ok_up, ok_reset;
    /**
     * Fragments add themselves here through registerMyTouchListener; dispatchTouchEvent feeds
     * every touch to each entry.
     */
    private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MainActivity.MyTouchListener>();

    /**
     * fortest
     **/
    private void setFranceTest() {
        // Replaces the locale in the shared Resources configuration, so string and layout lookups
        // made after this call resolve against French resources.
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        configuration.locale = Locale.FRENCH;
        resources.updateConfiguration(configuration, dm);
    }

    @Override
    protected void onDestroy() {
        Log.w(TAG, "主界面--onDestroy");
        Log.w("H_TAG", "主界面 -- onDestroy: ");
        super.onDestroy();
        // EventBus and mReceiver are both registered unconditionally in onCreate, so unregistering
        // both here keeps the pairs balanced for each instance.
        if (fragments != null) {
            fragments.clear();
        }
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mReceiver);
        System.gc();
    }

    @Override
    protected void onStop() {
        Log.w(TAG, "主界面--onStop");
        super.onStop();
    }

    @Override
    protected void onStart() {
        Log.w(TAG, "主界面--onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Log.w(TAG, "主界面--onRestart");
        // FirstInFlag is set by Back or Menu in onKeyDown, so only a return after those keys runs
        // this check. If the day changed, EventTimeChange is already posted and no sync starts
        // here, and the flag stays set until a 1010 message clears it. Otherwise the sync service
        // starts and the flag is cleared.
        if (IsFristInApp.FirstInFlag) {
            boolean isChanged = sendMsgUpdateByDate();
            if (!isChanged) {
                synNow();
                IsFristInApp.FirstInFlag = false;
            }
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.w(TAG, "主界面--onResume");
        super.onResume();
        MobclickAgent.onResume(this);
        keyBackClickCount = 0;
    }

    /**
     * 跨天时记录当前时间并发送日期变化事件
     */
    public boolean sendMsgUpdateByDate() {
        // Returns true only when today's yyyy-MM-dd is strictly later than the day of
        // GlobalApp.listenDate. For example, a listenDate stamped at 23:59 and a tick at 00:00 the
        // next day returns true and posts one EventTimeChange, while the 00:01 tick returns false.
        boolean isChanged = false;

        // listenDate is static and starts out null, so the first call after process start compares
        // now with now and returns false.
        if (null == GlobalApp.listenDate) {
            GlobalApp.listenDate = new Date();
        }

        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        String cDate = sf.format(Long.valueOf(new Date().getTime()));
        String mDate = sf.format(Long.valueOf(GlobalApp.listenDate.getTime()));

        if (judgeDate(cDate, mDate)) {// 判定是否跨天
            isChanged = true;
            // Same key that onCreate writes, so LAST_DATE_TIME holds the time of the latest create
            // or detected day change.
            ConfigHelper.setSharePref(this, "setting", "LAST_DATE_TIME", new Date().getTime());
            EventBus.getDefault().post(new EventTimeChange());
        }
        // Stamped on every call, changed or not, so each comparison is against the previous check
        // and a rollover is reported once.
        GlobalApp.listenDate = new Date();
        return isChanged;
    }

    /**
     * @param currentTime
     * @param oldTime
     * @return true:当前日期晚于历史日期;false:当前日期不晚于历史日期
     * @Title: judgeDate
     * @Description: 判断日期大小
     */
    private boolean judgeDate(String currentTime, String oldTime) {
        // Compares year, then month, then day as integers, which gives true only when the first
        // date is strictly later. Equal dates and an earlier current date, as after the clock is
        // set back, both give false. Example: equal years, month 3 against 2 gives true whatever
        // the days are. Both strings must have three dash-separated numeric parts, the form
        // sendMsgUpdateByDate produces.
        boolean result = false;
        String[] currentSubStr = currentTime.split("-");
        String[] oldSubStr = oldTime.split("-");
        // 当前时间
        int curery = Integer.parseInt(currentSubStr[0]);
        int oldyear = Integer.parseInt(oldSubStr[0]);
        int currentm = Integer.parseInt(currentSubStr[1]);
        int oldm = Integer.parseInt(oldSubStr[1]);
        int currentd = Integer.parseInt(currentSubStr[2]);
        int oldd = Integer.parseInt(oldSubStr[2]);
        if (curery > oldyear) {
            result = true;
        } else if (curery == oldyear) {
            if (currentm > oldm) {
                result = true;
            } else if (currentm == oldm) {
                if (currentd > oldd) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        Log.w(TAG, "主界面--onPause");
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void synNow() {
        // Sn is the field read in onCreate, so a device bound after creation is not seen here
        // until the activity is created again.
        if (!TextUtils.isEmpty(Sn)) {// 已绑定设备
            Intent intent = new Intent(getApplicationContext(), SynBlueToothDataService.class);
            Log.d(TAG, "Start  SynBlueData Service");
            startService(intent);
        }
    }

    /**
     * Runs on the main thread. Code 1000 routes through mHandler as 1010, which cancels the
     * loading dialog and clears FirstInFlag. Code 4113 starts a sync when a device is bound. A
     * null message and any other code are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doEventBusMessageMain(EventBusMessage eventBusMessage) {
        if (null != eventBusMessage && eventBusMessage.getCode() == 1000) {
            // 同步成功更新界面
            mHandler.sendEmptyMessage(1010);
            Logger.d(TAG, "restart同步成功的刷新界面");
        } else if (null != eventBusMessage && eventBusMessage.getCode() == 4113) {
            synNow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be paired with the unregister in onDestroy. Registering again on the same instance
        // would make EventBus throw.
        EventBus.getDefault().register(this);
        // 记录当前日历Date
        ConfigHelper.setSharePref(this, "setting", "LAST_DATE_TIME", new Date().getTime());
        // 获取语言并与手机语言同步
        PublicData.setCurrentLang(this);
        PublicData.InitDragListData(getApplicationContext());
        // The returned object is cast to String, so the value stored under this key must be a
        // string.
        Sn = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING);
        // 已绑定设备
        if (null != Sn && !Sn.equals("")) {
            dialog = new Dialog(this, R.style.mystyle);
        }
        Log.w(TAG, "主界面--onCreate" + Sn);

        // Cleared on every create, so the sync service is not left in auto-sync mode when this
        // screen starts.
        SynBlueToothDataService.isInAutoSynMode = false;
        // Guards against adding the same instance twice to the shared AppManager stack.
        if (!AppManager.activityStack.contains(this)) {
            AppManager.activityStack.add(this);
        }
        // 重新启动后台推送服务
        Intent intent = new Intent(this, MyPushMsgService.class);
        // Stopping before starting makes the push service go through a fresh start instead of only
        // receiving another start request on a running instance.
        stopService(intent);
        startService(intent);
        CommonUtil.updateGobalcontext(this);
        // Internal files directory of the app, used by other code through PublicData for saved
        // images.
        PublicData.SAVE_IMG_PATH = getFilesDir().toString();
        setContentView(R.layout.main_view);
        // Created on the main thread, so messages sent from the version-check worker thread are
        // handled on the UI thread, where dialogs can be shown. Returning false lets the Handler's
        // own handleMessage also run.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (1010 == msg.what) {
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    IsFristInApp.FirstInFlag = false;
                } else if (msg.what == HASNEWVERSION && !isFinishing()) {
                    mdDialog = new Dialog(MainActivity.this, R.style.mystyleupapk);
                    View windowView = LayoutInflater.from(MainActivity.this).inflate(R.layout.up_app_dialog, null);
                    ok_up = (Button) windowView.findViewById(R.id.ok_up);
                    ok_reset = (Button) windowView.findViewById(R.id.ok_reset);
                    mdDialog.setContentView(windowView);
                    mdDialog.show();
                    ok_up.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=cn.l28t.portronics.selnorex.pedometer.activity");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            // Both buttons set isCheck, so the check at onCreate is skipped for
                            // the rest of the process's life once the user has answered.
                            IsUpAPK.isCheck = true;
                        }
                    });
                    ok_reset.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mdDialog.cancel();
                            // Cancelling only closes the prompt. No preference is written, so a
                            // new process checks again.
                            IsUpAPK.isCheck = true;
                        }
                    });
                }
                return false;
            }
        });
        //有网络后台静默调用接口查询是否更新版本
        if (!IsUpAPK.isCheck && NetworkUtil.isNetworkConnected(MainActivity.this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String newVersion = GetNewAPKVersion.getNewVersion("");
                        //获取packagemanager的实例
                        PackageManager packageManager = getPackageManager();
                        //getPackageName()是你当前类的包名，0代表是获取版本信息
                        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
                        // A null package info or an empty server reply ends the check silently,
                        // with no prompt and no retry.
                        if (packInfo != null && !TextUtils.isEmpty(newVersion)) {
                            // Only the first three characters of versionName are compared as a
                            // float, so a name beginning 1.25 is read as 1.2; the server value in
                            // newVersion must parse as a float in the same form, else (or with a
                            // shorter name) the check ends without a prompt.
                            String oldversion = packInfo.versionName.substring(0, 3);
                            if (!TextUtils.isEmpty(oldversion) && Float.parseFloat(newVersion) > Float.parseFloat(oldversion)) {
                                // Uses the handler created above on the main thread, so the dialog
                                // work at HASNEWVERSION runs there.
                                if (null != mHandler) {
                                    mHandler.sendEmptyMessage(HASNEWVERSION);
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException | NumberFormatException | IndexOutOfBoundsException e) {

                        e.printStackTrace();
                    }
                }
            }).start();
        }
        PublicData.getCurSystemLang(this);
        tab_rb_a = (RadioButton) findViewById(R.id.tab_rb_a);
        tab_rb_b = (RadioButton) findViewById(R.id.tab_rb_b);
        tab_rb_c = (RadioButton) findViewById(R.id.tab_rb_c);
        Bundle bundle = getIntent().getExtras();
        // 按最长的标签文字调整字号
        int maxlen = 0;
        // The longest of the three labels in the current language sets one size for all of them:
        // more than 14 characters gives 8, 13–14 gives 10, 10–12 gives 13, and anything shorter
        // gives 15. For example, a longest label of 11 characters gives 13.
        if (tab_rb_a.getText().length() > maxlen)
            maxlen = tab_rb_a.getText().length();
        if (tab_rb_b.getText().length() > maxlen)
            maxlen = tab_rb_b.getText().length();
        if (tab_rb_c.getText().length() > maxlen)
            maxlen = tab_rb_c.getText().length();
        if (maxlen > 14) {
            tab_rb_a.setTextSize(8);
            tab_rb_b.setTextSize(8);
            tab_rb_c.setTextSize(8);
        } else if (maxlen > 12) {
            tab_rb_a.setTextSize(10);
            tab_rb_b.setTextSize(10);
            tab_rb_c.setTextSize(10);
        } else if (maxlen > 9) {
            tab_rb_a.setTextSize(13);
            tab_rb_b.setTextSize(13);
            tab_rb_c.setTextSize(13);
        } else {
            tab_rb_a.setTextSize(15);
            tab_rb_b.setTextSize(15);
            tab_rb_c.setTextSize(15);
        }
        // Without extras the page stays the default sports page at slot 0. A missing "dateType"
        // inside present extras gives null, which also matches no key and falls to the default.
        String dateType = "";
        int index = 0;
        if (bundle != null) {
            dateType = bundle.getString("dateType");
            index = bundle.getInt("index", 0);
        }
        // The base list holds only the two tabs that are not at index, so inserting the chosen
        // page at index yields three entries in tab order. For example, index 1 starts as [sports,
        // settings] and becomes [sports, page, settings], while index 2 appends the page after
        // [sports, reminds].
        if (index == 0) {
            fragments.add(new TabRemindsFragment());
            fragments.add(new TabSettingFragment());
        } else if (index == 1) {
            fragments.add(new TabSportsNewFragment());
            fragments.add(new TabSettingFragment());
        } else {
            fragments.add(new TabSportsNewFragment());
            fragments.add(new TabRemindsFragment());
        }

        Log.d(TAG, "=====dateType:" + dateType);
        // Each sport and sleep code highlights the first tab and inserts its detail page at index.
        // The settings keys check tab_rb_c and the remind key checks tab_rb_b.
        if ("1101".equals(dateType)) {
            setSportColor();
            fragments.add(index, new TabSportsNewStepDayActivity());
        } else if ("1102".equals(dateType)) {
            setSportColor();
            fragments.add(index, new TabSportsNewStepWeekActivity());
        } else if ("1103".equals(dateType)) {
            setSportColor();
            fragments.add(index, new TabSportsNewStepMonthActivity());
        } else if ("2201".equals(dateType)) {
            setSportColor();
            fragments.add(index, new TabSportsNewDistanceDayActivity());
        } else if ("2202".equals(dateType)) {
            setSportColor();
            fragments.add(index, new TabSportsNewDistanceWeekActivity());
        } else if ("2203".equals(dateType)) {
            setSportColor();
            fragments.add(index, new TabSportsNewDistanceMonthActivity());
        } else if ("3301".equals(dateType)) {
            setSportColor();
            fragments.add(index, new TabSportsNewCaloriesDayActivity());
        } else if ("3302".equals(dateType)) {
            setSportColor();
            fragments.add(index, new TabSportsNewCaloriesWeekActivity());
        } else if ("3303".equals(dateType)) {
            setSportColor();
            fragments.add(index, new TabSportsNewCaloriesMonthActivity());
        } else if ("4401".equals(dateType)) {
            setSportColor();
            fragments.add(index, new TabSportsNewSleepDayActivity());
        } else if ("440101".equals(dateType)) {
            setSportColor();
            // bundle is non-null here because dateType can only be "440101" when the extras were
            // read. The awake counts come from the same extras.
            fragments.add(index, TabSportsNewSleepDayDetailActivity.getInstance(
                            bundle.getInt("awakeTimes"),
                            bundle.getInt("awakeHours"),
                            bundle.getInt("awakeMin")
                    )
            );
        } else if ("4402".equals(dateType)) {
            setSportColor();
            fragments.add(index, new TabSportsNewSleepWeekActivity());
        } else if ("4403".equals(dateType)) {
            setSportColor();
            fragments.add(index, new TabSportsNewSleepMonthActivity());
        } else if ("settings_item_key".equals(dateType)) {
            fragments.add(index, new TabSettingFragment());
            tab_rb_c.setChecked(true);
            setSettingColor();
        } else if ("settings_my_profile_item_key".equals(dateType)) {
            fragments.add(index, new BaseSettingActivity());
            tab_rb_c.setChecked(true);
            setSettingColor();
        } else if ("settings_timeformat_item_key".equals(dateType)) {
            fragments.add(index, new TimeFormatFragment());
            tab_rb_c.setChecked(true);
            setSettingColor();
        } else if ("settings_advanced_settings_item_key".equals(dateType)) {
            fragments.add(index, new AdvancedFragment());
            tab_rb_c.setChecked(true);
            setSettingColor();
        } else if ("settings_notifi_item_key".equals(dateType)) {
            fragments.add(index, new NotificationFragment());
            tab_rb_c.setChecked(true);
            setSettingColor();
        } else if ("settings_help_item_key".equals(dateType)) {
            fragments.add(index, new HelpActivity());
            tab_rb_c.setChecked(true);
            setSettingColor();
        } else if ("settings_about_us_item_key".equals(dateType)) {
            fragments.add(index, new AboutAppActivity());
            tab_rb_c.setChecked(true);
            setSettingColor();
        } else if ("settings_about_faq_item_key".equals(dateType)) {
            fragments.add(index, new FaqActivity());
            tab_rb_c.setChecked(true);
            setSettingColor();
        } else if ("remind_item_key".equals(dateType)) {
            fragments.add(index, new TabRemindsFragment());
            tab_rb_b.setChecked(true);
            setReminderColor();
        } else if ("settings_goals_item_key".equals(dateType)) {
            fragments.add(index, new TabGoalsFragment());
            tab_rb_c.setChecked(true);
            setSettingColor();
        }  else {
            // The field is null on a fresh instance, so the default page is created once and kept
            // in tabSportsNewFragment as well as in the list.
            if (null == tabSportsNewFragment) {
                tabSportsNewFragment = new TabSportsNewFragment();
            }
            fragments.add(index, tabSportsNewFragment);
            setSportColor();
        }

        rgs = (RadioGroup) findViewById(R.id.tabs_rg);

        // index is passed as the starting tab, so the adapter opens on the page inserted at that
        // slot.
        FragmentTabAdapter tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content, rgs, index);

        tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
            @Override
            public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {
                Logger.i(TAG, "Extra---- " + index + " checked!!! ");
                // Maps the adapter's tab index to label colors. Indexes 2 and 3 both highlight the
                // settings label, and other indexes leave the colors unchanged.
                if (index == 0) {
                    setSportColor();
                } else if (index == 1) {
                    setReminderColor();
                } else if (index == 2) {
                    setSettingColor();
                } else if (index == 3) {
                    setSettingColor();
                }
            }
        });


        // TIME_TICK arrives once a minute and drives the day-rollover check. Locale and timezone
        // changes take the restart path in mReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED); // ：语言变化时发出的广播
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_TICK); // ：分钟变化时发出的广播
        registerReceiver(mReceiver, intentFilter);
        Log.w(TAG, "日期改变，广播已注册");

    }

    /**
     * A minute tick only runs the day check. Any other action in the filter, a locale or timezone
     * change, relaunches the app when it is in the foreground and then kills the process, so
     * in-memory state such as listenDate and IsUpAPK.isCheck starts over.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                sendMsgUpdateByDate();
            } else {// ：语言变化时发出的广播  时区变化
                Log.w(TAG, "----- 收到系统广播，语言|时区|日期 变化，重启APK -----");
                // The launch intent is only started from the foreground, so a change made while
                // the app is in the background kills it without bringing it to the front.
                if (isForeground(context)) {// 在前台启动
                    Intent LaunchIntent = MainActivity.this.getPackageManager().getLaunchIntentForPackage(MainActivity.this.getPackageName());
                    startActivity(LaunchIntent);
                }
                // The process is killed right after startActivity, so the relaunch lands in a new
                // process that picks up the new locale or timezone.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }

    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "<<==onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    // 屏蔽菜单键，返回键回到桌面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Menu and Back are consumed by returning true. Back opens the home screen instead of
        // finishing, so this activity stays alive. Both keys set FirstInFlag, so the next
        // onRestart runs the day check and may start a sync.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.w(TAG, "点击了Menu");
            IsFristInApp.FirstInFlag = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回键
            IsFristInApp.FirstInFlag = true;
            Log.w(TAG, "点击了Back");
            Intent it = new Intent(Intent.ACTION_MAIN);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.addCategory(Intent.CATEGORY_HOME);
            startActivity(it);

        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Callback type that fragments implement to see raw touches before the normal view dispatch.
     */
    public interface MyTouchListener {
        public void onTouchEvent(MotionEvent event);
    }

    /**
     * 提供给Fragment通过getActivity()方法来注册自己的触摸事件的方法
     *
     * @param myTouchListener
     */
    public void registerMyTouchListener(MyTouchListener myTouchListener) {
        // No duplicate check: registering the same listener twice delivers each event twice, and
        // one unregister removes only one of the entries.
        myTouchListeners.add(myTouchListener);
    }

    /**
     * @param myTouchListener
     */
    public void unRegisterMyTouchListener(MyTouchListener myTouchListener) {
        myTouchListeners.remove(myTouchListener);
    }

    /**
     * 分发触摸事件给所有注册了MyTouchListener的接口
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Listeners are notified before super runs and whatever the views do with the event. Their
        // return is ignored, so they cannot consume it.
        for (MyTouchListener listener : myTouchListeners) {
            listener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 从SettingActivity返回到设置
     *
     * @param view
     */
    public void btn_return_clicked(View view) {
        // Starts a new MainActivity showing the settings page at slot 2, then finishes this
        // instance. overridePendingTransition is called after startActivity and finish so the
        // slide animation applies to this switch.
        Intent mIntent = new Intent(MainActivity.this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("dateType", "settings_item_key");
        bundle.putInt("index", 2);
        // 把Bundle塞入Intent裏面
        mIntent.putExtras(bundle);
        startActivity(mIntent);
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    public void btn_return1_clicked(View view) {
        Log.d(TAG, ">>>>>>>>>>>return1");
        // No "index" extra is put, so the new instance uses index 0: the settings page goes into
        // slot 0, tab_rb_c is checked and the adapter starts at tab 0.
        Intent mIntent = new Intent(MainActivity.this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("dateType", "settings_item_key");
        // 把Bundle塞入Intent里面
        mIntent.putExtras(bundle);
        startActivity(mIntent);
        finish();
        // ：通过overridePendingTransition方法来设定上一个Activity的进入的动画和下一个Activity的退出动画：
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * Each color helper highlights one label and dims the other two, using the same two color
     * values throughout.
     */
    private void setSportColor() {
        tab_rb_a.setTextColor(Color.parseColor("#48b947"));
        tab_rb_b.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_c.setTextColor(Color.parseColor("#A6A8AB"));
    }

    /**
     * Dims all three labels, so no tab shows as highlighted.
     */
    private void setGoalColor() {
        tab_rb_a.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_b.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_c.setTextColor(Color.parseColor("#A6A8AB"));
    }

    private void setReminderColor() {
        tab_rb_b.setTextColor(Color.parseColor("#48b947"));
        tab_rb_a.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_c.setTextColor(Color.parseColor("#A6A8AB"));
    }

    private void setSettingColor() {
        tab_rb_c.setTextColor(Color.parseColor("#48b947"));
        tab_rb_a.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_b.setTextColor(Color.parseColor("#A6A8AB"));
    }

    /**
     * 判断当前应用程序处于前台还是后台
     */
    private boolean isForeground(Context context) {
        if (context != null) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                String currentPackageName = cn.getPackageName();
                if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return true;
            }

        } else {
            return false;
        }
    }
}
