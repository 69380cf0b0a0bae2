/*
 * Shows and edits five daily goals (steps, distance, active minutes, calories, sleep) and syncs
 * them to a Bluetooth LE pedometer and to a web server. ReadGoalData loads the goals from the
 * "setting" preferences into labels, edit boxes and wheel indices. Edits come either from text
 * boxes, which are saved straight to preferences, or from wheel pop-ups, which start a sync. A
 * sync first asks the device for its firmware version, then sends the step, calorie and distance
 * commands chosen by synGoalMode, each one after the device acknowledges the one before, and
 * finally posts all goals to the server on a worker thread; the sleep goal skips the device and is
 * posted alone. The GATT broadcast receiver, the MTimer listener and mHandler share orderType,
 * retValue, synGoalMode, Needresponse and isSyning, and mHandler reports success, failure or
 * timeout and stores the synced goals.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.MTimer;
import apps.utils.NetworkUtil;
import apps.utils.NumberUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.UI.SelectWheelPopupWindow;
import cn.selnorex.pedometer.UI.SelectWheelPopupWindow2;
import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class TabGoalsFragment extends Fragment {

    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult matches it to show a
     * toast when the user declines.
     */
    private static final int REQUEST_ENABLE_BT = 5111;
    private static final long SCAN_PERIOD = 20000;
    /**
     * 数据上次相关
     */
    private ImageButton btn_syn = null;
    private ImageButton btn_notes_edit;
    private ImageButton btn_notes_edit_ok;
    private TextView dis_unit;

    private LinearLayout rl_step;
    private LinearLayout rl_distance;
    private LinearLayout rl_minutes;
    private LinearLayout rl_calories;
    private LinearLayout rl_sleep;

    public static boolean is_showupdatefirm = false;
    /**
     * Cleared just before the enable-Bluetooth prompt, so the onResume that follows skips
     * ReadGoalData and keeps wheel choices that are not yet saved to preferences; onResume sets it
     * back to true afterwards.
     */
    private boolean CanReLoadData = true;

    private TextView top_title_battery;
    private TextView top_title_time;

    private TextView tv_goal_bar_step_val;
    private TextView tv_goal_bar_distance_val;
    private TextView tv_goal_bar_active_minutes_val;
    private TextView tv_goal_bar_calories_val;
    private TextView tv_goal_bar_sleep_val;

    private EditText et_goal_bar_step_val;
    private EditText et_goal_bar_distance_val;
    private EditText et_goal_bar_active_minutes_val;
    private EditText et_goal_bar_calories_val;
    private EditText et_goal_bar_sleep_val;

    private SelectWheelPopupWindow2 wheelWindowStep;
    private SelectWheelPopupWindow2 wheelWindowDistance;
    private SelectWheelPopupWindow2 wheelWindowCalories;
    private SelectWheelPopupWindow2 wheelWindowSleep;

    private SelectWheelPopupWindow wheelWindowMinutes;

    /**
     * Wheel labels built in initView. The current_*_item indices point into these arrays, and both
     * the device commands and the server request read goal values as arrX[current_X_item].
     */
    private String[] arrStep;
    private String[] arrDistance;
    private String[] arrMinutes;
    private String[] arrCalories;
    private String[] arrSleep;

    /**
     * Goal values as ReadGoalData read them from preferences, or its defaults; the edit-OK handler
     * falls back to them when a text box is left empty.
     */
    private int targetSteps;
    private int targetDistance;
    private int targetActiveMinutes;
    private int targetCalories;
    private int targetSleep;

    /**
     * Wheel index per goal, set by ReadGoalData and by the wheel pop-ups; these are boxed and stay
     * null until ReadGoalData first runs from initView.
     */
    private Integer current_step_item;
    private Integer current_distance_item;
    private Integer current_minutes_item;
    private Integer current_calories_item;
    private Integer current_sleep_item;

    private View rootView;

    /**
     * http请求
     */
    private HttpUtil mHttpUtil;

    /**
     * Which goals a sync sends to the device: 0 steps, then calories, then distance; 1 steps only;
     * 2 calories only; 3 distance only. It is set before SynClick fires and is read in
     * parseBytesArray.
     */
    private int synGoalMode = 0;
    /**
     * Gate for mGattUpdateReceiver: set when a sync starts, cleared when the device part is done
     * and the upload begins, and cleared on pause, so device broadcasts outside a sync are
     * ignored.
     */
    private boolean Needresponse = false;
    private Boolean isSynTimeFormatSuccess = false;
    private Boolean IsSyning = false;
    private int reCount = 0;
    /**
     * Command that sendOrderToDevice builds next: 0 firmware version query, 1 step goal, 2 calorie
     * goal, 3 distance goal. parseBytesArray moves it forward on each reply, and a GATT timeout
     * resends the current one.
     */
    private int orderType = 0;
    /**
     * While 0, the next acknowledgement only restarts the chain with a version query; SynClick
     * sets it to 1 so acknowledgements advance through the goal commands.
     */
    private int retValue = 0;
    /**
     * Version bytes taken from the device's version reply and also written to preferences;
     * parseBytesArray compares them to set IsNeedSynCalDis.
     */
    private int firmWareSubVersion = 0;
    private int firmWareMainVersion = 0;
    private boolean mConnected = false;
    private boolean needConnect = false;

    private ProgressDialog mProgressDialog = null;
    AlertDialog.Builder builder = null;

    /**
     * log打印的Tag
     */
    private static final String TAG = "TabGoalsFragment";

    /**
     * what codes posted to mHandler. SYNGOAL_TIMEOUT carries RandCode in arg2 so it can be matched
     * to the connect attempt that posted it.
     */
    private final int SYNGOAL_TIMEOUT = 5601;
    private final int SYNGOAL_SUCCESS = 5602;
    private final int SYNGOAL_FAIL = 5603;
    private final int SEND_DATA_TIMEOUT = 5604;
    private final int SYNSLEEPGOAL_SUCCESS = 5608;

    private final int CLOUD_SET_SUCCESS = 5606;
    private final int CLOUD_SET_FAIL = 5607;
    private boolean IsSynsuccessed = false;
    private boolean IsTimeOut = false;

    private BluetoothLeService mBluetoothLeService = null;
    private String mDeviceAddress;
    private BluetoothGattService mGattPedometerService;
    /**
     * Set true once a sync has ended (success, failure, send timeout) or the fragment resumes; the
     * connect timeout in mHandler reports failure only while it is still false.
     */
    private boolean AlreadyReturn = false;

    /**
     * Fixed seed, so the sequence of tags repeats between runs. RandCode holds the tag of the
     * newest SYNGOAL_TIMEOUT message, and mHandler ignores timeouts whose arg2 differs.
     */
    private Random rand = new Random(25);
    private int RandCode = 0;


    /**
     * Set from the firmware version when a step acknowledgement arrives in mode 0.
     */
    private boolean IsNeedSynCalDis = false;

    List<Map<String, Object>> list = null;

    /**
     * Lower-case flag used by the timer listener and mHandler. It is true from the first timer
     * start of a sync until success, failure or timeout, and it decides whether SEND_DATA_TIMEOUT
     * still has anything to end.
     */
    private boolean isSyning = false;

    /**
     * Asks the user to confirm, then starts the device part of a sync for the current synGoalMode.
     * Wheel Save buttons and dismiss listeners call it with a null view, and it does not use its
     * View argument.
     */
    private View.OnClickListener SynClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Without a network the upload at the end could not run, so the sync is
                    // refused before Bluetooth is touched.
                    if (!NetworkUtil.isNetworkConnected(GlobalApp.getAppContext())){
                        DialogUtil.commonDialog(getActivity(), getActivity().getString(R.string.app_name),
                                getActivity().getString(R.string.not_network));
                    }else {
                        // PublicData decides whether a pedometer is bound; when none is, the
                        // dialog closes with no sync and no message.
                        PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 3);
                        if (PublicData.BindingPedometer) {
                            // The broadcast gate opens before any command goes out, so the first
                            // reply is not dropped.
                            Needresponse = true;
                            final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

                            if (mBluetoothAdapter == null) {
                                Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                            } else if (!mBluetoothAdapter.isEnabled()) {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                CanReLoadData = false;
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                            } else {
                                ShowProgressDiag();
                                // retValue 1 lets acknowledgements advance through the goal
                                // commands; orderType 0 makes the first command the firmware
                                // version query, whose reply then picks the goal command from
                                // synGoalMode.
                                retValue = 1;
                                orderType = 0;
                                // MTimer drives listener: its onPreEvent arms the 15 s send
                                // timeout and its onStartEvent sends orderType. The later steps
                                // run from device replies in parseBytesArray.
                                MTimer.startTask(listener);
                            }
                        }
                    }


                }
            });
            builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
            builder.create().show();
        }
    };

    /**
     * Holds the BluetoothLeService bound in onCreate; as soon as the binding connects, the
     * fragment asks the service to connect to the stored device address.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder, which works for an in-process bind
            // such as the one made in bindLeService.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            connectDevice();
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            // Connection state is copied from PublicData rather than tracked here; the receiver
            // makes the same copy on connect, disconnect and discovery broadcasts.
            isDeviceConnected = PublicData.isConnectBle;
            Log.i(TAG, "SERVICE DISCONNECT...");
        }

    };

    /**
     * Counts connect calls the service accepted; it is reset when services are discovered and in
     * onDestroy.
     */
    private int connectDeviceCount = 0;
    private boolean isDeviceConnected = PublicData.isConnectBle;

    /**
     * Receives GATT events from BluetoothLeService and turns them into sync steps: service
     * discovery starts sending, data replies go to parseBytesArray, and a GATT timeout resends the
     * command in orderType.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (!Needresponse)
                return;

            // While SynBlueToothDataService.isInAutoSynMode is set, every broadcast is ignored
            // here, even during a sync started from this screen.
            if (!SynBlueToothDataService.isInAutoSynMode) {
                final String action = intent.getAction();
                Logger.i(TAG, "BroadcastReceiver.action=" + action);
                // Connect and disconnect only record state; sending waits until the services are
                // discovered.
                if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                    Log.d(TAG, "Connected......................");
                    mConnected = true;
                    isDeviceConnected = PublicData.isConnectBle;
                } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                    Log.d(TAG, "DisConnected......................");
                    isDeviceConnected = PublicData.isConnectBle;
                    mConnected = false;
                } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { //发现的service
                    Log.d(TAG, "DISCOVERD......................");
                    Log.w("H_TAG", "已经连接上");
                    isDeviceConnected = PublicData.isConnectBle;
                    // A completed discovery restarts the connect counter and starts the timer, so
                    // the pending orderType is sent over the link.
                    connectDeviceCount = 0;
                    if (needConnect) {
                        needConnect = false;
                    }
                    if (needConnect) {
                        retValue = 0;
                        orderType = 0;
                    }
                    MTimer.startTask(listener);// 启动定时器发送命令
                } else if ("cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                    byte[] bytes = intent.getByteArrayExtra("cn.l28t.selnorex.pedometer.service.EXTRA_DATA");
                    Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(bytes) + "ordertype:" + orderType);
                    // The extra goes on as is; parseBytesArray reads its length and indexes into
                    // it, so it expects a non-null array.
                    parseBytesArray(bytes);
                } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action)) {
                    Log.w("H_TAG", "GATT 服务超时," + "正要发送的命令： " + orderType);
                    // On a GATT timeout the same command is sent again at once, with no attempt
                    // count; the 15 s SEND_DATA_TIMEOUT is what ends a sync that never gets its
                    // reply.
                    sendOrderToDevice(orderType);
                }
            }
        }
    };

    /**
     * Callbacks that MTimer.startTask runs. onStartEvent sends whatever orderType holds at that
     * moment, so orderType must be set before startTask is called.
     */
    MTimer.OnTaskEventListener listener = new MTimer.OnTaskEventListener() {
        @Override
        public void onPreEvent() {
            // Only the first start of a sync arms the timeout. In a mode-0 sync the version, step,
            // calorie and distance starts all share one 15 s window, counted from the first.
            if (!isSyning && mHandler != null) {
                isSyning = true;
                mHandler.sendEmptyMessageDelayed(SEND_DATA_TIMEOUT, 15000);
            }
        }

        @Override
        public void onStartEvent() {
            sendOrderToDevice(orderType);

        }
    };

    /**
     * Writes the battery percent and the clock to the title bar on each battery-change broadcast;
     * it only writes to views, so it needs the layout already inflated.
     */
    public BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);// 获得当前电量
                int total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);// 获得总电量
                // Integer maths scales the level to a percent: level 45 of scale 100 gives 45, and
                // level 3 of scale 4 gives 75. A missing scale defaults to 100.
                int percent = current * 100 / total;
                Log.d(TAG, "===电量：" + percent + "%");
                top_title_battery.setText(percent + "%");

                // The clock is refreshed here too, so it changes only when a battery broadcast
                // arrives.
                SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
                String date = sDateFormat.format(new Date());
                top_title_time.setText(date);
            }

        }

    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired once and then reused on later calls, so fields, listeners
        // and pop-ups survive view recreation and initView does not run again.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.goals_view, container, false);
            this.initView();

            // Created once with the view. Both upload runnables share it and read its
            // httpResponseResult after each request.
            mHttpUtil = new HttpUtil(getActivity());

        }
        return rootView;
    }

    private void initView() {
        ((TextView) this.rootView.findViewById(R.id.title)).setText(R.string.goals_title);

        dis_unit = (TextView) this.rootView.findViewById(R.id.dis_unit);
        // heightunit "0" selects the feet/miles label and other values the km label;
        // sendOrderToDevice reads the same preference to convert the distance goal.
        String hUnit = (String) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "heightunit", ConfigHelper.DATA_STRING);
        if ("0".equals(hUnit)) {
            dis_unit.setText(getResources().getString(R.string.feetmiles));
        } else {
            dis_unit.setText(getResources().getString(R.string.km));
        }

        top_title_time = (TextView) this.rootView.findViewById(R.id.top_title_time);
        top_title_battery = (TextView) this.rootView.findViewById(R.id.top_title_battery);

        btn_notes_edit = (ImageButton) this.rootView.findViewById(R.id.btn_notes_edit);
        btn_notes_edit_ok = (ImageButton) this.rootView.findViewById(R.id.btn_notes_edit_ok);

        rl_step = (LinearLayout) this.rootView.findViewById(R.id.rl_step);
        rl_distance = (LinearLayout) this.rootView.findViewById(R.id.rl_distance);
        rl_minutes = (LinearLayout) this.rootView.findViewById(R.id.rl_minutes);
        rl_calories = (LinearLayout) this.rootView.findViewById(R.id.rl_calories);
        rl_sleep = (LinearLayout) this.rootView.findViewById(R.id.rl_sleep);

        tv_goal_bar_step_val = (TextView) this.rootView.findViewById(R.id.goal_bar_step_val);
        tv_goal_bar_distance_val = (TextView) this.rootView.findViewById(R.id.goal_bar_distance_val);
        tv_goal_bar_active_minutes_val = (TextView) this.rootView.findViewById(R.id.goal_bar_active_minutes_val);
        tv_goal_bar_calories_val = (TextView) this.rootView.findViewById(R.id.goal_bar_calories_val);
        tv_goal_bar_sleep_val = (TextView) this.rootView.findViewById(R.id.goal_bar_sleep_val);

        et_goal_bar_step_val = (EditText) this.rootView.findViewById(R.id.et_goal_bar_step_val);
        et_goal_bar_distance_val = (EditText) this.rootView.findViewById(R.id.et_goal_bar_distance_val);
        et_goal_bar_active_minutes_val = (EditText) this.rootView.findViewById(R.id.et_goal_bar_active_minutes_val);
        et_goal_bar_calories_val = (EditText) this.rootView.findViewById(R.id.et_goal_bar_calories_val);
        et_goal_bar_sleep_val = (EditText) this.rootView.findViewById(R.id.et_goal_bar_sleep_val);

        btn_syn = (ImageButton) this.rootView.findViewById(R.id.btn_right_bluetooth);

        // The title-bar Bluetooth button starts a full sync in mode 0: version, steps, calories,
        // distance, then upload.
        btn_syn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NetworkUtil.isNetworkConnected(GlobalApp.getAppContext())){
                    DialogUtil.commonDialog(getActivity(), getActivity().getString(R.string.app_name),
                            getActivity().getString(R.string.not_network));
                }else {
                        synGoalMode = 0;
                        SynClick.onClick(null);
                }
            }
        });

        btn_notes_edit.setOnClickListener(clickListener);
        btn_notes_edit_ok.setOnClickListener(clickListener);
        rl_step.setOnClickListener(clickListener);
        rl_distance.setOnClickListener(clickListener);
        rl_minutes.setOnClickListener(clickListener);
        rl_calories.setOnClickListener(clickListener);
        rl_sleep.setOnClickListener(clickListener);
        // ReadGoalData only sets texts and indices and does no array lookups, so it can run before
        // the wheel arrays below are built.
        ReadGoalData();

        // Steps wheel: 100 entries from 1000 to 100000 in steps of 1000, so index i holds (i + 1)
        // * 1000, e.g. index 6 is 7000.
        arrStep = new String[100];
        int steps = 1000;
        for (int i = 0; i < arrStep.length; ++i)
            arrStep[i] = (steps * i + steps) + "";

        // Distance wheel: 500 entries 1..500 in the unit chosen by heightunit, so index i holds i
        // + 1.
        arrDistance = new String[500];
        int distances = 1;
        for (int i = 0; i < arrDistance.length; ++i)
            arrDistance[i] = (distances * i + distances) + "";

        // Active-minutes wheel: 34 entries from 15 to 510, so index i holds (i + 1) * 15, e.g.
        // index 3 is 60.
        arrMinutes = new String[34];
        int minutes = 15;
        for (int i = 0; i < arrMinutes.length; ++i)
            arrMinutes[i] = (minutes * i + minutes) + "";

        // Calories wheel: 100 entries from 50 to 5000 in steps of 50, e.g. index 6 is 350.
        arrCalories = new String[100];
        int calories = 50;
        for (int i = 0; i < arrCalories.length; ++i)
            arrCalories[i] = (calories * i + calories) + "";

        // Sleep wheel: 24 entries 1..24, index i holds i + 1.
        arrSleep = new String[24];
        int sleeps = 1;
        for (int i = 0; i < arrSleep.length; ++i)
            arrSleep[i] = (sleeps * i + sleeps) + "";
    }

    /**
     * Loads the five goals from preferences, with defaults of 7000 steps, 5 distance, 60 minutes,
     * 350 calories and 8 sleep. Each goal is mapped to its wheel index, clamped to the wheel's
     * range, and written to both its label and its edit box. The label shows the stored value even
     * when the index had to be clamped: a stored 150000 steps shows 150000 while the wheel and any
     * sync use index 99, which is 100000.
     */
    private void ReadGoalData() {
        targetSteps = 7000;
        int total_step = (int) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_steps_key",
                ConfigHelper.DATA_INT);
        // Values of 0 or less keep the default and index 6. A stored value that is not a multiple
        // of 1000 is truncated onto the wheel, e.g. 7500 gives index 6, 7000, which is what a
        // later sync sends.
        if (total_step > 0) {
            targetSteps = total_step;
            // The stored value maps to a wheel index as value / 1000 - 1, e.g. 7000 -> 6. The
            // index is used directly with arrStep, so it is kept within the wheel's 100 entries
            // (1000..100000).
            current_step_item = (total_step / 1000 - 1);
            if (current_step_item < 0) {
                current_step_item = 0;
            } else if (current_step_item > 99) {
                current_step_item = 99;
            }
        } else {
            current_step_item = 6;
        }

        targetDistance = 5;
        int shpDistance = (int) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_distance_key",
                ConfigHelper.DATA_INT);
        if (shpDistance > 0) {
            targetDistance = shpDistance;
            // Distance index is value - 1, e.g. 5 becomes 4; values above 500 clamp to 499.
            current_distance_item = shpDistance - 1;
            if (current_distance_item < 0) {
                current_distance_item = 0;
            } else if (current_distance_item > 499) {
                current_distance_item = 499;
            }
        } else {
            current_distance_item = 4;
        }

        targetActiveMinutes = 60;
        int shpActiveMinutes = (int) ConfigHelper.getSharePref(getActivity(), "setting",
                "total_target_active_minutes_key", ConfigHelper.DATA_INT);
        // Only values above 15 are read. A stored 15 or less keeps the default 60 and index 3,
        // although 15 is the wheel's first entry.
        if (shpActiveMinutes > 15) {
            targetActiveMinutes = shpActiveMinutes;
            // e.g. 90 gives 90 / 15 - 1 = 5; 100 truncates to 100 / 15 - 1 = 5 as well, which is
            // 90 on the wheel.
            current_minutes_item = shpActiveMinutes / 15 - 1;
            if (current_minutes_item < 0) {
                current_minutes_item = 0;
            } else if (current_minutes_item > 33) {
                current_minutes_item = 33;
            }
        } else {
            current_minutes_item = 3;
        }

        targetCalories = 350;
        int shpCalories = (int) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_calories_key",
                ConfigHelper.DATA_INT);
        if (shpCalories > 0) {
            targetCalories = shpCalories;
            // 350 -> 350 / 50 - 1 = 6, the same index as the default. Values below 50 are clamped
            // to index 0, values above 5000 to the last index.
            current_calories_item = shpCalories / 50 - 1;
            if (current_calories_item < 0) {
                current_calories_item = 0;
            } else if (current_calories_item > 99) {
                current_calories_item = 99;
            }
        } else {
            current_calories_item = 6;
        }

        targetSleep = 8;
        int shpSleep = (int) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key", ConfigHelper.DATA_INT);
        if (shpSleep > 0) {
            targetSleep = shpSleep;
            // Sleep index is value - 1, e.g. 8 becomes 7, clamped to 0..23.
            current_sleep_item = shpSleep - 1;
            if (current_sleep_item < 0) {
                current_sleep_item = 0;
            } else if (current_sleep_item > 23) {
                current_sleep_item = 23;
            }
        } else {
            current_sleep_item = 7;
        }

        // Labels and edit boxes get the same text, so edit mode starts from the current goals.
        tv_goal_bar_step_val.setText(targetSteps + "");
        tv_goal_bar_distance_val.setText(targetDistance + "");
        tv_goal_bar_active_minutes_val.setText(targetActiveMinutes + "");
        tv_goal_bar_calories_val.setText(targetCalories + "");
        tv_goal_bar_sleep_val.setText(targetSleep + "");

        et_goal_bar_step_val.setText(targetSteps + "");
        et_goal_bar_distance_val.setText(targetDistance + "");
        et_goal_bar_active_minutes_val.setText(targetActiveMinutes + "");
        et_goal_bar_calories_val.setText(targetCalories + "");
        et_goal_bar_sleep_val.setText(targetSleep + "");
    }

    /**
     * Binds BluetoothLeService, creating it if needed, and registers the GATT receiver with the
     * service's own intent filter. It is called from onCreate and paired with the unbind and
     * unregister in onDestroy.
     */
    public void bindLeService() {
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());

    }

    /**
     * Reads the stored device address into a local that shadows the mDeviceAddress field, then
     * asks the service to connect; connectDeviceCount grows only when the service accepts the
     * request.
     */
    private void connectDevice() {
        String mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
        if (mBluetoothLeService.connect(mDeviceAddress)) {
            connectDeviceCount++;
        }
    }

    /**
     * Builds a time-set frame: header 0x6E 0x01 0x15, the year as low byte then high byte, then
     * month, day, hour, minute and second, and 0x8F as the last byte.
     */
    private byte[] SynTimeToZefit() { // get current time
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to send months as 1..12.
        byte synTime[] = {0x6E, 0x01, 0x15, (byte) year, (byte) (year >> 8), (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.SECOND), (byte) 0x8F};
        return synTime;

    }

    /**
     * Builds the frame for one command type and hands it to the service. Goal values come from the
     * wheel arrays at the current indices, not from the target fields or the labels.
     */
    private void sendOrderToDevice(int orderType) {
        Log.w("H_TAG", "正要发送的数据类型是: " + orderType);
        if (mBluetoothLeService != null) {
            byte[] bytes = null;
            switch (orderType) {
                case 0:// 获取固件版本号；
                    // Fixed 5-byte frame that asks for the firmware version; parseBytesArray
                    // handles the 7-byte reply.
                    bytes = new byte[]{0x6E, 0x01, 0x03, 0x03, (byte) 0x8f};
                    break;
                case 1:// 设置步数
                    // Anything above 99000 is sent as 99999: wheel value 100000 becomes 99999,
                    // while 99000 goes out unchanged.
                    int mSteps = Integer.valueOf(arrStep[current_step_item]);
                    if (mSteps > 99000)
                        mSteps = 99999;
                    bytes = GetStepsBytes(mSteps);
                    break;
                case 2:// 设置卡路里
                    bytes = GetCalorieBytes(Integer.valueOf(arrCalories[current_calories_item]));
                    break;
                case 3:// 设置里程
                    // heightunit "0" means the distance wheel is in miles, converted to metres
                    // with 1609.344; other values mean kilometres, multiplied by 1000.
                    String unit = (String) ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", ConfigHelper.DATA_STRING);
                    // e.g. 5 miles gives 8046.72, which is truncated to 8046; 5 km gives 5000.
                    double mileage = Integer.valueOf(arrDistance[current_distance_item]) * 1609.344;
                    if (unit.equals("0")) {
                        bytes = GetDistanceBytes((int) mileage);
                    } else {
                        mileage = Integer.valueOf(arrDistance[current_distance_item]) * 1000;
                        bytes = GetDistanceBytes((int) mileage);
                    }
                    break;
            }
            if (mBluetoothLeService != null) {
                mBluetoothLeService.sendDataToPedometer(bytes);
                Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes));
            }
        }
    }

    // 设置里程的命令
    public static byte[] GetDistanceBytes(int Distance) {
        // Distance goal frame: 0x6E 0x01 0xA2 with sub-type 0x02, then the four bytes of
        // NumberUtils.intToByteArray(Distance) in reverse index order 3, 2, 1, 0, then 0x8F. The
        // device acknowledges it with type byte 0xA2, the same as calories, so parseBytesArray
        // tells the two apart by orderType.
        byte[] CommandBytes = new byte[]{0x6E, 0x01, (byte) 0xA2, 0x02, 0, 0, 0, 0, (byte) 0x8F};
        CommandBytes[4] = NumberUtils.intToByteArray(Distance)[3]; // 里程
        CommandBytes[5] = NumberUtils.intToByteArray(Distance)[2]; // 里程
        CommandBytes[6] = NumberUtils.intToByteArray(Distance)[1]; // 里程
        CommandBytes[7] = NumberUtils.intToByteArray(Distance)[0]; // 里程
        return CommandBytes;
    }

    // 设置卡路里的命令
    public static byte[] GetCalorieBytes(int Calories) {
        // Calorie goal frame: the same layout as the distance frame but with sub-type 0x01; value
        // bytes come from intToByteArray at indices 3 down to 0.
        byte[] CommandBytes = new byte[]{0x6E, 0x01, (byte) 0xA2, 0x01, 0, 0, 0, 0, (byte) 0x8F};
        CommandBytes[4] = NumberUtils.intToByteArray(Calories)[3];
        CommandBytes[5] = NumberUtils.intToByteArray(Calories)[2];
        CommandBytes[6] = NumberUtils.intToByteArray(Calories)[1];
        CommandBytes[7] = NumberUtils.intToByteArray(Calories)[0];
        return CommandBytes;
    }

    // 设置步数的命令
    public static byte[] GetStepsBytes(int Steps) {
        // Step goal frame: 8 bytes with header 0x6E 0x01 0x0D and no sub-type byte, so the value
        // fills bytes 3..6 instead of 4..7; the device's acknowledgement carries 0x0D in byte 3.
        byte[] CommandBytes = new byte[]{0x6E, 0x01, 0x0D, 0, 0, 0, 0, (byte) 0x8F};
        CommandBytes[3] = NumberUtils.intToByteArray(Steps)[3]; // 步数
        CommandBytes[4] = NumberUtils.intToByteArray(Steps)[2]; // 步数
        CommandBytes[5] = NumberUtils.intToByteArray(Steps)[1]; // 步数
        CommandBytes[6] = NumberUtils.intToByteArray(Steps)[0]; // 步数
        return CommandBytes;
    }


    /**
     * Drives the sync from device replies. A 7-byte version reply picks the first goal command
     * from synGoalMode. A 6-byte acknowledgement either starts over with the version query, while
     * retValue is 0, or moves on to the next goal command; when the last command for the mode is
     * acknowledged, it closes the broadcast gate and starts the upload. Replies of any other shape
     * change nothing, which leaves the timeouts to end the sync.
     */
    private void parseBytesArray(byte[] bytes) {
        Log.d(TAG, "广播收到返回蓝牙的响应值" + NumberUtils.bytes2HexString(bytes));
        // 6-byte frames with 0x6E first and 0x01 in byte 2 are acknowledgements; byte 3 echoes the
        // command type and byte 4 must be 0x00 before the chain advances.
        if (bytes.length == 6 && bytes[0] == 0x6E && bytes[2] == 0x01) { // 命令执行成功
            if (retValue == 0) {
                retValue = 1;
                orderType = 0;
                MTimer.startTask(listener);
            } else {
                // Step acknowledgement: mode 1 ends the device part here, while mode 0 goes on to
                // calories.
                if (bytes[4] == 0x00 && bytes[3] == 0x0D) { // 步数
                    if (synGoalMode == 1) {
                        Log.d(TAG, "start A new Thread ......");
                        Log.w("H_TAG", "手环端返回了步数的反馈: ");
                        Needresponse = false;
                        new Thread(SetGoalRunnable).start();
                    } else {
                        // Both version parts must be under their limits to clear the flag, e.g.
                        // 1.5 gives false, while 1.7 and 2.3 give true.
                        if (firmWareMainVersion < 2 && firmWareSubVersion < 6) {
                            IsNeedSynCalDis = false;
                        } else {
                            IsNeedSynCalDis = true;
                        }
                        orderType = 2;
                        MTimer.startTask(listener);
                    }
                    Log.d(TAG, "step2");
                } else if (bytes[4] == 0x00 && bytes[3] == (byte) 0xA2) { // 卡路里和距离
                    // Calorie and distance acknowledgements look alike, so orderType, the command
                    // last sent, decides which one arrived.
                    if (orderType == 2) { // 卡路里
                        Log.d("H_TAG", "手环端返回了卡路里的反馈");
                        if (synGoalMode == 2) {
                            Needresponse = false;
                            new Thread(SetGoalRunnable).start();
                        } else {
                            orderType = 3;
                            MTimer.startTask(listener);
                        }
                    } else if (orderType == 3) { // 距离
                        // Distance is the last command in both mode 0 and mode 3, so its
                        // acknowledgement starts the upload with no mode check.
                        Log.d("H_TAG", "手环端返回了距离的反馈");
                        Log.d(TAG, "start A new Thread ......");
                        Needresponse = false;
                        new Thread(SetGoalRunnable).start();
                    }

                } else if (bytes[4] == 0x01) {// 运动类型

                }
            }
        } else if (bytes.length == 7 && bytes[0] == 0x6E && bytes[2] == 0x09 && bytes[6] == (byte) 0x8F) { // 获取手环软件版本
            // Version reply: 7 bytes with 0x09 in byte 2 and 0x8F last; bytes 3 and 4 hold the
            // major and minor version.
            Log.d("H_TAG", "手环端返回了软件版本");
            firmWareMainVersion = bytes[3];
            firmWareSubVersion = bytes[4];
            ConfigHelper.setSharePref(getActivity(), "setting", "CURRENT_VER_MAJOR_ITEM", (int) bytes[3]);
            ConfigHelper.setSharePref(getActivity(), "setting", "CURRENT_VER_MINOR_ITEM", (int) bytes[4]);
            // The first goal command follows synGoalMode: modes 0 and 1 start with steps, 2 with
            // calories, 3 with distance, and any other mode falls back to steps.
            switch (synGoalMode) {
                case 0:
                case 1:
                    orderType = 1;
                    break;
                case 2:
                    orderType = 2;
                    break;
                case 3:
                    orderType = 3;
                    break;
                default:
                    orderType = 1;
            }
            MTimer.startTask(listener);
        }
    }

    @Override
    public void onPause() {
        // Stops reacting to device replies while the screen is paused; a sync still running is
        // then left to the timeout messages in mHandler.
        Needresponse = false;
        Log.d(TAG, "===onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "STOP...................");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.w(TAG, "onDestroy()-->");
        Log.d(TAG, "STOP bind servcie / unreg recver");
        // Undoes bindLeService: unbinds, unregisters the GATT receiver and closes the service's
        // connection, then resets the local connection state.
        getActivity().unbindService(mServiceConnection);
        getActivity().unregisterReceiver(mGattUpdateReceiver);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
        mBluetoothLeService = null;
        connectDeviceCount = 0;
        isDeviceConnected = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending send timeout, so it cannot raise a failure dialog after the view is
        // destroyed.
        mHandler.removeMessages(SEND_DATA_TIMEOUT);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "===onCreate()");
        // Binding here and not in onCreateView keeps one binding and one receiver registration per
        // fragment instance, which onDestroy releases.
        GlobalApp.bleConnect = false;
        bindLeService();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "===onResume()");
        // Goals are reloaded from preferences on each resume, except the one right after the
        // enable-Bluetooth prompt.
        if (CanReLoadData) {
            ReadGoalData();
        }
        CanReLoadData = true;
        // A sync's progress dialog is closed on resume, and AlreadyReturn true keeps a pending
        // connect timeout from reporting failure.
        this.CloseProgressDiag();
        AlreadyReturn = true;
        super.onResume();
    }

    /**
     * Opens the step wheel. Whichever of this method and clickListener first creates
     * wheelWindowStep decides its behaviour: this version commits the index as each scroll stops
     * and, through lsStep, starts a step-only sync on any dismissal, while the clickListener
     * version commits only on Save.
     */
    public void step_clicked(View view) {//click button choose
        if (wheelWindowStep == null) {
            wheelWindowStep = new SelectWheelPopupWindow2(getActivity(), arrStep, 8, current_step_item,
                    new OnWheelScrollListener() {

                        @Override
                        public void onScrollingStarted(WheelView wheel) {
                        }

                        @Override
                        public void onScrollingFinished(WheelView wheel) {
                            current_step_item = wheel.getCurrentItem();
                        }
                    }, lsStep, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        wheelWindowStep.showAtLocation((View) getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Handles the edit and OK buttons and the five goal rows. Each row opens a wheel pop-up that
     * is built once and reused. For steps, distance, calories and sleep the choice waits in
     * mCurrentItem until Save, while active minutes are committed as the wheel stops and never
     * synced on their own.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        // Pending wheel choice shared by the row wheels; each row click except active minutes
        // seeds it with that goal's current index, so a Save without scrolling keeps the goal
        // unchanged.
        int mCurrentItem = 0;

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.btn_notes_edit:
                    // Edit mode swaps every label for its edit box; the boxes already hold the
                    // current goals from ReadGoalData.
                    btn_notes_edit.setVisibility(View.GONE);
                    btn_notes_edit_ok.setVisibility(View.VISIBLE);

                    tv_goal_bar_step_val.setVisibility(View.GONE);
                    tv_goal_bar_distance_val.setVisibility(View.GONE);
                    tv_goal_bar_active_minutes_val.setVisibility(View.GONE);
                    tv_goal_bar_calories_val.setVisibility(View.GONE);
                    tv_goal_bar_sleep_val.setVisibility(View.GONE);

                    et_goal_bar_step_val.setVisibility(View.VISIBLE);
                    et_goal_bar_distance_val.setVisibility(View.VISIBLE);
                    et_goal_bar_active_minutes_val.setVisibility(View.VISIBLE);
                    et_goal_bar_calories_val.setVisibility(View.VISIBLE);
                    et_goal_bar_sleep_val.setVisibility(View.VISIBLE);
                    break;

                case R.id.btn_notes_edit_ok:
                    btn_notes_edit.setVisibility(View.VISIBLE);
                    btn_notes_edit_ok.setVisibility(View.GONE);

                    // Edited values are saved to preferences but not sent to the device; ReadGoalData
                    // then shows them and moves the wheel indices to them, so the next sync sends
                    // them. An empty box keeps its goal.
                    tv_goal_bar_step_val.setText(et_goal_bar_step_val.getText().toString());
                    tv_goal_bar_distance_val.setText(et_goal_bar_distance_val.getText().toString());
                    tv_goal_bar_active_minutes_val.setText(et_goal_bar_active_minutes_val.getText().toString());
                    tv_goal_bar_calories_val.setText(et_goal_bar_calories_val.getText().toString());
                    tv_goal_bar_sleep_val.setText(et_goal_bar_sleep_val.getText().toString());

                    // Integer.valueOf parses the box text, e.g. "12000" is stored as 12000, and
                    // the ReadGoalData call below maps it to step index 11.
                    ConfigHelper.setSharePref(getActivity(), "setting", "total_target_steps_key",
                            (et_goal_bar_step_val.length() == 0 ? targetSteps : Integer.valueOf(et_goal_bar_step_val.getText().toString())));
                    ConfigHelper.setSharePref(getActivity(), "setting", "total_target_distance_key",
                            (et_goal_bar_distance_val.length() == 0 ? targetDistance : Integer.valueOf(et_goal_bar_distance_val.getText().toString())));
                    ConfigHelper.setSharePref(getActivity(), "setting", "total_target_active_minutes_key",
                            (et_goal_bar_active_minutes_val.length() == 0 ? targetActiveMinutes : Integer.valueOf(et_goal_bar_active_minutes_val.getText().toString())));
                    ConfigHelper.setSharePref(getActivity(), "setting", "total_target_calories_key",
                            (et_goal_bar_calories_val.length() == 0 ? targetCalories : Integer.valueOf(et_goal_bar_calories_val.getText().toString())));
                    ConfigHelper.setSharePref(getActivity(), "setting", "total_target_sleep_key",
                            (et_goal_bar_sleep_val.length() == 0 ? targetSleep : Integer.valueOf(et_goal_bar_sleep_val.getText().toString())));
                    ReadGoalData();

                    tv_goal_bar_step_val.setVisibility(View.VISIBLE);
                    tv_goal_bar_distance_val.setVisibility(View.VISIBLE);
                    tv_goal_bar_active_minutes_val.setVisibility(View.VISIBLE);
                    tv_goal_bar_calories_val.setVisibility(View.VISIBLE);
                    tv_goal_bar_sleep_val.setVisibility(View.VISIBLE);

                    et_goal_bar_step_val.setVisibility(View.GONE);
                    et_goal_bar_distance_val.setVisibility(View.GONE);
                    et_goal_bar_active_minutes_val.setVisibility(View.GONE);
                    et_goal_bar_calories_val.setVisibility(View.GONE);
                    et_goal_bar_sleep_val.setVisibility(View.GONE);
                    break;

                case R.id.rl_step:
                    mCurrentItem = current_step_item;

                    // The pop-up and its callbacks are created on first use only, so the starting
                    // index passed here is the one at that time; later opens rely on Cancel
                    // resetting the wheel to current_step_item.
                    if (wheelWindowStep == null) {
                        wheelWindowStep = new SelectWheelPopupWindow2(getActivity(), arrStep, 8, current_step_item,
                                new OnWheelScrollListener() {

                                    @Override
                                    public void onScrollingStarted(WheelView wheel) {
                                    }

                                    @Override
                                    public void onScrollingFinished(WheelView wheel) {
                                        mCurrentItem = wheel.getCurrentItem();
                                    }
                                }, null, new View.OnClickListener() {
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.WheelCancel:
                                        // Cancel rolls the wheel back to the committed index, so
                                        // the next open does not show the abandoned choice.
                                        wheelWindowStep.setWheelCurrentItem(current_step_item);
                                        wheelWindowStep.dismiss();
                                        break;
                                    case R.id.WheelSave:
                                        // Save commits the pending index, shows its value and
                                        // starts a step-only sync; preferences are written only
                                        // when the whole sync succeeds in mHandler.
                                        current_step_item = mCurrentItem;
                                        tv_goal_bar_step_val.setText(arrStep[current_step_item]);
                                        
                                        wheelWindowStep.dismiss();
                                        synGoalMode = 1;
                                        SynClick.onClick(null);
                                        break;
                                }
                            }
                        });
                    }
                    wheelWindowStep.showAtLocation((View) getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;

                case R.id.rl_distance:
                    mCurrentItem = current_distance_item;

                    if (wheelWindowDistance == null) {
                        wheelWindowDistance = new SelectWheelPopupWindow2(getActivity(), arrDistance, 8,
                                current_distance_item, new OnWheelScrollListener() {

                            @Override
                            public void onScrollingStarted(WheelView wheel) {
                            }

                            @Override
                            public void onScrollingFinished(WheelView wheel) {
                                mCurrentItem = wheel.getCurrentItem();
                            }
                        }, null, new View.OnClickListener() {
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.WheelCancel:
                                        wheelWindowDistance.setWheelCurrentItem(current_distance_item);
                                        wheelWindowDistance.dismiss();
                                        break;
                                    case R.id.WheelSave:
                                        // Distance Save uses mode 3: version query, distance
                                        // command, then upload.
                                        current_distance_item = mCurrentItem;
                                        tv_goal_bar_distance_val.setText(arrDistance[current_distance_item]);
                                        
                                        wheelWindowDistance.dismiss();
                                        synGoalMode = 3;
                                        SynClick.onClick(null);
                                        break;
                                }
                            }
                        });
                    }
                    wheelWindowDistance.showAtLocation((View) getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;

                case R.id.rl_minutes:
                    // Active minutes use the other pop-up class, which has no Save or Cancel here:
                    // each stopped scroll commits the index and the label directly.
                    if (wheelWindowMinutes == null) {
                        wheelWindowMinutes = new SelectWheelPopupWindow(getActivity(), arrMinutes, 8,
                                current_minutes_item, new OnWheelScrollListener() {

                            @Override
                            public void onScrollingStarted(WheelView wheel) {
                            }

                            @Override
                            public void onScrollingFinished(WheelView wheel) {
                                current_minutes_item = wheel.getCurrentItem();
                                // This value is not sent to the device; it reaches the server with
                                // the next goal upload and is stored in preferences when that
                                // upload succeeds.
                                tv_goal_bar_active_minutes_val.setText(arrMinutes[current_minutes_item]);
                            }

                        });
                    }
                    wheelWindowMinutes.showAtLocation((View) getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;

                case R.id.rl_calories:
                    mCurrentItem = current_calories_item;
                    if (wheelWindowCalories == null) {
                        wheelWindowCalories = new SelectWheelPopupWindow2(getActivity(), arrCalories, 8,
                                current_calories_item, new OnWheelScrollListener() {

                            @Override
                            public void onScrollingStarted(WheelView wheel) {
                            }

                            @Override
                            public void onScrollingFinished(WheelView wheel) {
                                mCurrentItem = wheel.getCurrentItem();
                            }
                        }, null, new View.OnClickListener() {
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.WheelCancel:
                                        wheelWindowCalories.setWheelCurrentItem(current_calories_item);
                                        wheelWindowCalories.dismiss();
                                        break;
                                    case R.id.WheelSave:
                                        // Calorie Save uses mode 2: version query, calorie
                                        // command, then upload.
                                        current_calories_item = mCurrentItem;
                                        tv_goal_bar_calories_val.setText(arrCalories[current_calories_item]);
                                        
                                        wheelWindowCalories.dismiss();
                                        synGoalMode = 2;
                                        SynClick.onClick(null);
                                        break;
                                }
                            }
                        });
                    }
                    wheelWindowCalories.showAtLocation((View) getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;

                case R.id.rl_sleep:
                    mCurrentItem = current_sleep_item;
                    if (wheelWindowSleep == null) {
                        wheelWindowSleep = new SelectWheelPopupWindow2(getActivity(), arrSleep, 8, current_sleep_item,
                                new OnWheelScrollListener() {

                                    @Override
                                    public void onScrollingStarted(WheelView wheel) {
                                    }

                                    @Override
                                    public void onScrollingFinished(WheelView wheel) {
                                        mCurrentItem = wheel.getCurrentItem();
                                    }
                                }, null, new View.OnClickListener() {
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.WheelCancel:
                                        wheelWindowSleep.setWheelCurrentItem(current_sleep_item);
                                        wheelWindowSleep.dismiss();
                                        break;
                                    case R.id.WheelSave:
                                        current_sleep_item = mCurrentItem;
                                        tv_goal_bar_sleep_val.setText(arrSleep[current_sleep_item]);
                                        
                                        wheelWindowSleep.dismiss();
                                        // Sleep is not sent to the pedometer; after a network
                                        // check it is posted straight to the server on a worker
                                        // thread.
                                        if (!NetworkUtil.isNetworkConnected(GlobalApp.getAppContext())) {
                                            DialogUtil.commonDialog(getActivity(), getActivity().getString(R.string.app_name),
                                                    getActivity().getString(R.string.not_network));
                                        } else {
                                            ShowProgressDiag();
                                            new Thread(SetSleepGoalRunnable).start();
                                        }
                                        break;
                                }
                            }
                        });
                    }
                    wheelWindowSleep.showAtLocation((View) getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
            }
        }
    };

    /**
     * Dismiss listener that runs the sync confirmation again with whatever synGoalMode is
     * currently set.
     */
    private PopupWindow.OnDismissListener lsSyn = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            SynClick.onClick(null);
        }
    };

    /**
     * Used by step_clicked: any dismissal of that step wheel starts a step-only sync.
     */
    private PopupWindow.OnDismissListener lsStep = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            synGoalMode = 1;
            SynClick.onClick(null);
        }
    };

    private PopupWindow.OnDismissListener lsCal = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Calorie-only sync, the same mode as the calorie wheel's Save button.
            synGoalMode = 2;
            SynClick.onClick(null);
        }
    };

    private PopupWindow.OnDismissListener lsDis = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            synGoalMode = 3;
            SynClick.onClick(null);
        }
    };

    private PopupWindow.OnDismissListener lsSleep = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Sleep dismissal posts the sleep goal without the network check that the sleep Save
            // button makes.
            ShowProgressDiag();
            new Thread(SetSleepGoalRunnable).start();
        }
    };

    /**
     * Connects to the stored device from a worker thread and arms a 20 s connect timeout.
     * needConnect, AlreadyReturn and IsSynsuccessed are reset first, so the timeout can report
     * failure if nothing ends the sync before it fires.
     */
    private void connectBluetooth() {
        ShowProgressDiag();

        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // 自动连接

                    IsSynsuccessed = false;
                    AlreadyReturn = false;
                    needConnect = true;
                    mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting",
                            "MAC_KEY", ConfigHelper.DATA_STRING);
                    Log.d(TAG,"maddr is :"+mDeviceAddress);
                    // The timer is started before the connect call, with whatever orderType is set
                    // at that moment.
                    MTimer.startTask(listener);
                    // 然后开始连接蓝牙
                    boolean result = mBluetoothLeService.connect(mDeviceAddress);
                    Log.d(TAG, "mBluetoothLeService.connect(mDeviceAddress)--》clicked--》" + result);
                    // Each attempt gets a new tag, and SYNGOAL_TIMEOUT compares msg.arg2 with
                    // RandCode, so a timeout left from an earlier attempt returns early.
                    RandCode = rand.nextInt(10000);
                    Message msg = Message.obtain();
                    msg.arg2 = RandCode;
                    msg.what = SYNGOAL_TIMEOUT;
                    IsTimeOut = false;
                    mHandler.sendMessageDelayed(msg, 20000);
                } catch (Exception e) {
                }
            }
        }.start();
    }


    /**
     * Uses the looper of the thread that created the fragment, since the no-argument Handler
     * constructor binds to it; worker-thread results reach views and dialogs through here. The
     * end-of-sync cases close the progress dialog, clear isSyning and show a result dialog.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "MSG is " + msg.what);
            // Messages that arrive after the fragment has left its activity are dropped, so late
            // upload results change neither preferences nor the screen.
            if (getActivity() == null) {// 页面已离开
                return;
            }
            switch (msg.what) {
                case SYNGOAL_TIMEOUT:
                    // This removal runs before the tag check, so even a stale connect timeout
                    // cancels the pending send timeout.
                    if (mHandler != null) {
                        mHandler.removeMessages(SEND_DATA_TIMEOUT);
                    }
                    if (RandCode != msg.arg2) {
                        return;
                    }
                    // Failure is reported only for a connect attempt that nothing else has ended
                    // yet; the BLE link is closed first.
                    if (!AlreadyReturn && !IsSynsuccessed) {
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.close();
                        }
                        IsSynsuccessed = false;
                        isSyning = false;
                        CloseProgressDiag();
                        {
                            DialogUtil.commonDialog(getActivity(), getString(R.string.app_name),
                                    getString(R.string.setting_failed));
                        }

                    }
                    break;

                case SYNGOAL_SUCCESS:
                    if (mHandler != null) {
                        mHandler.removeMessages(SEND_DATA_TIMEOUT);
                    }
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.close();
                    }
                    AlreadyReturn = true;
                    IsSynsuccessed = true;
                    isSyning = false;
                    // Preferences take all five values from the wheels at once, e.g. step index 6
                    // stores 7000; the active-minutes value is stored too, although it was never
                    // sent to the device.
                    ConfigHelper.setSharePref(getActivity(), "setting", "total_target_steps_key",
                            Integer.valueOf(arrStep[current_step_item]));
                    ConfigHelper.setSharePref(getActivity(), "setting", "total_target_distance_key",
                            Integer.valueOf(arrDistance[current_distance_item]));
                    ConfigHelper.setSharePref(getActivity(), "setting", "total_target_calories_key",
                            Integer.valueOf(arrCalories[current_calories_item]));
                    ConfigHelper.setSharePref(getActivity(), "setting", "total_target_sleep_key",
                            Integer.valueOf(arrSleep[current_sleep_item]));
                    ConfigHelper.setSharePref(getActivity(), "setting", "total_target_active_minutes_key",
                            Integer.valueOf(arrMinutes[current_minutes_item]));
                    CloseProgressDiag();
                    {
                        DialogUtil.commonDialog(getActivity(), getString(R.string.app_name),
                                getString(R.string.success));
                    }
                    break;
                // SEND_DATA_TIMEOUT is removed here as on success, so it cannot end a sync the
                // user starts again within its 15 s.
                case SYNGOAL_FAIL:
                    if (mHandler != null) {
                        mHandler.removeMessages(SEND_DATA_TIMEOUT);
                    }
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.close();
                    }
                    AlreadyReturn = true;
                    IsSynsuccessed = false;
                    isSyning = false;
                    CloseProgressDiag();
                    {
                        DialogUtil.commonDialog(getActivity(), getString(R.string.app_name),
                                getString(R.string.setting_failed));
                    }

                    break;
                case SEND_DATA_TIMEOUT:
                    // A send timeout that outlives its sync, after success or failure has cleared
                    // isSyning, does nothing.
                    if (!isSyning) return;
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.close();
                    }
                    AlreadyReturn = true;
                    IsSynsuccessed = false;
                    isSyning = false;
                    CloseProgressDiag();
                    {
                        DialogUtil.commonDialog(getActivity(), getString(R.string.app_name),
                                getString(R.string.setting_failed));
                    }
                    break;

                // Sleep-only result: no BLE link was opened for it, so only the sleep preference
                // is written and nothing is closed.
                case SYNSLEEPGOAL_SUCCESS:
                    if (mHandler != null) {
                        mHandler.removeMessages(SEND_DATA_TIMEOUT);
                    }
                    AlreadyReturn = true;
                    IsSynsuccessed = true;
                    isSyning = false;

                    ConfigHelper.setSharePref(getActivity(), "setting",
                            "total_target_sleep_key", Integer.valueOf(arrSleep[current_sleep_item]));

                    CloseProgressDiag();
                    {
                        DialogUtil.commonDialog(getActivity(), getString(R.string.app_name),
                                getString(R.string.success));
                    }
                    break;
            }

        }

    };

    /**
     * Uploads all five goals on a worker thread once the device part of a sync is done. It reads
     * the server URL from the raw server properties, with a built-in fallback, appends the user id
     * and posts the five wheel values as a form body. HttpResDataService turns the status and body
     * into a code: 0 posts SYNGOAL_SUCCESS, anything else SYNGOAL_FAIL.
     */
    Runnable SetGoalRunnable = new Runnable() {

        @Override
        public void run() {

            Log.d(TAG, "--SetGoalRunable---");
            Context context = getActivity().getApplicationContext();// 离开页面后getActivity()为null
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(getActivity(), R.raw.server);
            String url = pu.getPropsObj().getProperty("server.goal.set",
                    "http://goals.example/api/sport-info/target/set");
            String method = "post";
            String uid = (String) ConfigHelper.getCommonSharePref(getActivity(), "setting",
                    "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);

            url = url + "/" + uid;
            Log.d(TAG, "请求地址：" + url);

            // e.g. with indices 6, 4, 3, 6 and 7 the body carries stepsTarget=7000,
            // distanceTarget=5, activeTimeTarget=60, caloriesTarget=350 and sleepTarget=8.
            String params = "personId=" + uid + "&stepsTarget=" + arrStep[current_step_item] + "&distanceTarget="
                    + arrDistance[current_distance_item] + "&activeTimeTarget=" + arrMinutes[current_minutes_item]
                    + "&caloriesTarget=" + arrCalories[current_calories_item] + "&sleepTarget="
                    + arrSleep[current_sleep_item];

            Log.d(TAG, "请求Params：" + params);

            // httpReq blocks this worker thread; the response body is not returned but read from
            // the same HttpUtil object afterwards.
            int respondStatus = mHttpUtil.httpReq(method, url, params);
            String respondBody = mHttpUtil.httpResponseResult;
            int parseResult = new HttpResDataService(context).commonParse(respondStatus, respondBody,"7");

            Log.i(TAG, "------------->>>:" + parseResult);
            switch (parseResult) {
                case 0:
                    mHandler.obtainMessage(SYNGOAL_SUCCESS, "BingOK!").sendToTarget();
                    break;
                default:
                    mHandler.obtainMessage(SYNGOAL_FAIL, "BingNO!").sendToTarget();
            }

        }

    };

    /**
     * Sleep-only upload: the same URL handling under its own property key, a body of personId and
     * target, and SYNSLEEPGOAL_SUCCESS or SYNGOAL_FAIL as the result.
     */
    Runnable SetSleepGoalRunnable = new Runnable() {

        @Override
        public void run() {

            Log.d(TAG, "--SetSleepGoalRunable---");
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(getActivity(), R.raw.server);
            String url = pu.getPropsObj().getProperty("server.upload_sleepgoal",
                    "http://goals.example/api/sport-info/target/set");
            String method = "post";
            String uid = (String) ConfigHelper.getCommonSharePref(getActivity(), "setting",
                    "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);

            url = url + "/" + uid;
            Log.d(TAG, "请求地址：" + url);

            String params = "personId=" + uid + "&target=" + arrSleep[current_sleep_item];

            Log.d(TAG, "请求Params：" + params);

            int respondStatus = mHttpUtil.httpReq(method, url, params);
            String respondBody = mHttpUtil.httpResponseResult;
            // getActivity() is called again here after the request returns, so this path needs the
            // fragment to be attached at that point.
            int parseResult = new HttpResDataService(getActivity().getApplicationContext()).commonParse(respondStatus, respondBody,"200");

            Log.i(TAG, "------------->>>:" + parseResult);
            switch (parseResult) {
                case 0:
                    mHandler.obtainMessage(SYNSLEEPGOAL_SUCCESS, "BingOK!").sendToTarget();
                    break;
                default:
                    mHandler.obtainMessage(SYNGOAL_FAIL, "BingNO!").sendToTarget();
            }

        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a declined enable request is handled here; when Bluetooth is turned on, the sync is
        // not resumed and the user has to confirm it again.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void GetCloudGoals() {
        ShowProgressDiag();
    }

    /**
     * Reuses one dialog instance. Created as cancelable, it can be closed with Back but not by
     * touching outside; closing it hides the dialog only and does not stop a running sync.
     */
    private void ShowProgressDiag() {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata), true, true);
        } else {
            mProgressDialog.show();
        }
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Does nothing before the first ShowProgressDiag, when no dialog has been created yet.
     */
    private void CloseProgressDiag() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
