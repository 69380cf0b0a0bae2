/*
 * Shows the device settings screen for clock format, length units and weight units, and pushes a
 * chosen 12- or 24-hour format to a paired pedometer over Bluetooth LE. Unit choices and the
 * current format are read from and written to the "setting" shared preferences, and a format
 * picked through the wired rows is only saved once the device acknowledges it. Each resume makes
 * sure BluetoothLeService is bound and a receiver for its GATT broadcasts is registered.
 * Confirming a format starts an MTimer task whose listener shows a progress dialog, arms a timeout
 * and sends the packet chosen by orderType. Replies go through parseBytesArray, which picks the
 * next packet or posts a result to mhander, the handler that closes the service connection and
 * tells the user.
 */
package cn.selnorex.pedometer.activity;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.Logger;
import apps.utils.MTimer;
import apps.utils.NetworkUtil;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import java.util.Calendar;
import java.util.Random;

/**
 * The whole sync lives in mutable fields used on the main thread: orderType picks the next packet,
 * retValue tracks the step, and Randomcode with isAlreadyReturn decides whether a timeout still
 * counts.
 */
public class TimeFormatFragment extends Fragment {

    private final String TAG = "TimeFormatActvity";
    /**
     * What codes for mhander: success, a failure reported by the device, and a timeout that
     * carries the sync's token in arg1.
     */
    final int SynTimeTypeOK = 0x1221;
    final int SYnTimeTypeError = 0x1222;
    final int SYnTimeTIMEOUT = 0x1223;
    /**
     * Request code for the enable-Bluetooth prompt, matched again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 0x457;
    /**
     * 15 000 ms, the delay after which a posted timeout message is handled if no result came
     * first.
     */
    private static final long MAXSYNTIME = 15 * 1000;
    /**
     * Static, so the last requested format (12 or 24) outlives this fragment; SetTimeFormat writes
     * it and parseBytesArray reads it to pick packet 2 or 3 and the value saved on success.
     */
    private static int ATimeType = 12;

    /**
     * Outcome and running flags, set by ShowProgressDiag when a sync starts and by the handler
     * when it ends.
     */
    private Boolean isSynTimeFormatSuccess = false;
    private Boolean IsSyning = false;
    /**
     * Selects the packet sendOrderToDevice builds: 1 is the time packet, 2 the 12-hour packet, 3
     * the 24-hour packet. It starts at 1 and is set back to 1 after a version reply or a
     * successful sync.
     */
    private int orderType = 1;
    /**
     * 0 until the first time-command reply of a sync, then 1 so later replies to that command move
     * on to the format packet; reset to 0 when services are discovered.
     */
    private int retValue = 0;
    private Handler mhander = null;
    /**
     * Seeded with a fixed 25, so each fragment draws the same sequence; the values only need to
     * tell successive timeouts apart.
     */
    private Random rand = null;
    /**
     * Token of the newest step; a timeout message acts only if its arg1 still equals this value.
     */
    private int Randomcode = 0;

    /**
     * Gate for the GATT receiver. It becomes true when the user confirms a sync and false again on
     * pause, so broadcasts before any sync or while paused are dropped.
     */
    private boolean Needresponse = false;

    /**
     * True from bindLeService until onDestroy; the handler ignores every message while it is
     * false.
     */
    private boolean mIsBind = false;

    private ProgressDialog mProgressDialog = null;
    private AlertDialog.Builder builder = null;
    /**
     * Set when a step starts with the service bound; the next services-discovered broadcast clears
     * it and restarts the sequence from the time packet.
     */
    private boolean isNeedConnect = false;

    private EditText reset_email;

    private TextView tv_title;
    private TextView top_title_time;
    private TextView top_title_battery;
    private ImageButton btn_left1;
    private ScrollView sv_advanced;
    private ScrollView sv_timeformat;
    private ScrollView sv_lengthunits;
    private ScrollView sv_weightunits;
    private RelativeLayout layout_country;
    private RelativeLayout layout_timeformat;
    private RelativeLayout layout_timeformat_12;
    private RelativeLayout layout_timeformat_24;
    private ImageView iv_timeformat_12;
    private ImageView iv_timeformat_24;
    private ImageView iv_lengthunits1;
    private ImageView iv_lengthunits2;
    private ImageView iv_weightunits1;
    private ImageView iv_weightunits2;

    private BluetoothGattService mGattPedometerService;

    private BluetoothLeService mBluetoothLeService;

    /**
     * Set once a success or failure result is handled, so a later timeout for the same sync does
     * nothing; cleared when a new step starts.
     */
    private boolean isAlreadyReturn = false;
    private boolean mConnected = false;
    /**
     * When true, packets 2 and 3 also carry the miles bit if heightunit is "0"; SetTimeFormat
     * leaves it false.
     */
    private boolean needSynUnit = false;

    /**
     * Firmware numbers, filled from a version reply (command byte 9) and also copied into
     * preferences.
     */
    private int firmWareMainVer = 0;
    private int firmWareSubVersion;

    private int fireWareModVer = 0;

    private String mDeviceAddress;

    /**
     * Kept across view re-creation: onCreateView inflates and wires only while this is null, so
     * findView, init, the handler and the listeners run once per fragment instance.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "----------->Create_View");
        // Cleared on every call, also when the cached view is reused.
        GlobalApp.bleConnect = false;
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.time_view, container, false);

            findView();
            init();
            rand = new Random(25);

            // Handles the sync result and timeout messages
            mhander = new Handler() {
                // Runs on the main thread. Each result branch closes the service's device link,
                // ends the sync, dismisses the progress dialog and shows a tip dialog. Messages
                // are dropped once onDestroy has cleared mIsBind.
                public void handleMessage(android.os.Message msg) {
                    if (mIsBind) {
                        switch (msg.what) {
                            case SynTimeTypeOK:

                                if (mhander != null) {
                                    // Removes every pending timeout so none can show a second,
                                    // failure dialog after this success.
                                    mhander.removeMessages(SYnTimeTIMEOUT);
                                }
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.close();
                                }
                                isAlreadyReturn = true;
                                IsSyning = false;
                                isSynTimeFormatSuccess = true;
                                closeProgressDiag();
                                builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.tips);
                                builder.setMessage(R.string.success);
                                builder.setPositiveButton(getString(android.R.string.ok), null);
                                builder.show();
                                break;
                            // The pending timeout stays queued here but is ignored, because
                            // isAlreadyReturn is set below.
                            case SYnTimeTypeError:
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.close();
                                }
                                isAlreadyReturn = true;
                                IsSyning = false;
                                isSynTimeFormatSuccess = false;
                                closeProgressDiag();
                                builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.tips);
                                builder.setMessage(R.string.setting_failed);
                                builder.setPositiveButton(getString(android.R.string.ok), null);
                                builder.show();
                                break;
                            case SYnTimeTIMEOUT:
                                // Only the timeout armed by the latest ShowProgressDiag counts.
                                // For example, if the first step drew 4711 and the next drew 302,
                                // the message carrying 4711 arrives after Randomcode became 302
                                // and is ignored.
                                if (msg.arg1 == Randomcode && !isAlreadyReturn) {
                                    if (mBluetoothLeService != null) {
                                        mBluetoothLeService.close();
                                    }
                                    IsSyning = false;
                                    isSynTimeFormatSuccess = false;
                                    closeProgressDiag();
                                    builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(R.string.tips);
                                    builder.setMessage(R.string.setting_failed);
                                    builder.setPositiveButton(getString(android.R.string.ok), null);
                                    builder.show();
                                }
                                break;
                        }
                    }
                }

                ;
            };
            // Read here and again on service connection, so a MAC saved in between is used for the
            // connect.
            mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
            setListeners();
        }
        return rootView;
    }

    /**
     * Looks up every view used below; it must run before init and setListeners, which dereference
     * these fields.
     */
    private void findView() {
        tv_title = (TextView) rootView.findViewById(R.id.title);
        top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
        top_title_battery = (TextView) rootView.findViewById(R.id.top_title_battery);
        btn_left1 = (ImageButton) rootView.findViewById(R.id.btn_left1);
        sv_advanced = (ScrollView) rootView.findViewById(R.id.sv_advanced);
        sv_timeformat = (ScrollView) rootView.findViewById(R.id.sv_timeformat);
        sv_lengthunits = (ScrollView) rootView.findViewById(R.id.sv_lengthunits);
        sv_weightunits = (ScrollView) rootView.findViewById(R.id.sv_weightunits);
        layout_country = (RelativeLayout) rootView.findViewById(R.id.layout_country);
        layout_timeformat = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat);
        layout_timeformat_12 = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_12);
        layout_timeformat_24 = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_24);
        iv_timeformat_12 = (ImageView) rootView.findViewById(R.id.iv_timeformat_12);
        iv_timeformat_24 = (ImageView) rootView.findViewById(R.id.iv_timeformat_24);
        iv_lengthunits1 = (ImageView) rootView.findViewById(R.id.iv_lengthunits1);
        iv_lengthunits2 = (ImageView) rootView.findViewById(R.id.iv_lengthunits2);
        iv_weightunits1 = (ImageView) rootView.findViewById(R.id.iv_weightunits1);
        iv_weightunits2 = (ImageView) rootView.findViewById(R.id.iv_weightunits2);
    }

    /**
     * Opens on the time format panel and ticks the stored length and weight units. Each pair shows
     * one check mark, the first one when its preference is true.
     */
    private void init() {
        setTimeformat();
        boolean is_cent_kilometers = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "is_cent_kilometers_key", ConfigHelper.DATA_BOOLEAN);
        if (is_cent_kilometers) {
            iv_lengthunits1.setVisibility(View.VISIBLE);
            iv_lengthunits2.setVisibility(View.GONE);
        } else {
            iv_lengthunits1.setVisibility(View.GONE);
            iv_lengthunits2.setVisibility(View.VISIBLE);
        }
        boolean is_kg = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "is_kilograms_key", ConfigHelper.DATA_BOOLEAN);
        if (is_kg) {
            iv_weightunits1.setVisibility(View.VISIBLE);
            iv_weightunits2.setVisibility(View.GONE);
        } else {
            iv_weightunits1.setVisibility(View.GONE);
            iv_weightunits2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One shared listener dispatches on view id; only these five views are wired here.
     */
    public void setListeners() {
        ClickListener listener = new ClickListener();
        btn_left1.setOnClickListener(listener);
        layout_country.setOnClickListener(listener);
        layout_timeformat.setOnClickListener(listener);
        layout_timeformat_12.setOnClickListener(listener);
        layout_timeformat_24.setOnClickListener(listener);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "-------->Start");
        super.onStart();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "-------->Pause");
        // Stops reply handling while paused; only confirming a new sync sets it true again.
        Needresponse = false;
        Log.d(TAG, "--NeedResponse is false");
        super.onPause();
    }

    /**
     * Undoes bindLeService once: it unbinds, unregisters the receiver and closes the device link.
     * It then clears mIsBind so the handler ignores late messages.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "----------->Destroy");
        super.onDestroy();

        if (mIsBind) {
            Log.d(TAG, "STOP bind servcie / unreg recver");
            getActivity().unbindService(mServiceConnection);
            getActivity().unregisterReceiver(mGattUpdateReceiver);

            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }

            mBluetoothLeService = null;
            mIsBind = false;
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "-------->Resume");
        // Called on every resume; bindLeService returns early once already bound.
        bindLeService();
        super.onResume();
    }

    /**
     * Closes the hosting activity outright, whereas the wired back button goes through
     * ClickListener to MainActivity.
     */
    public void btn_back_clicked(View view) {
        Log.d(TAG, ">>>>>>>>>>>return1");
        getActivity().finish();
    }

    /**
     * Returns to the advanced panel. After each of these panel methods exactly one of the four
     * ScrollViews is visible.
     */
    public void btn_return2_clicked(View view) {
        btn_left1.setVisibility(View.VISIBLE);
        sv_advanced.setVisibility(View.VISIBLE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
    }

    public void layout_country_clicked(View view) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), CountryActivity.class);
        startActivity(intent);
    }

    /**
     * Same panel switch as setTimeformat, but it also hides the back button and does not refresh
     * the check marks.
     */
    public void layout_timeformat_clicked(View view) {
        tv_title.setText(getString(R.string.timeformat));
        btn_left1.setVisibility(View.GONE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.VISIBLE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
    }

    public void layout_lengthunits_clicked(View view) {
        btn_left1.setVisibility(View.GONE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.VISIBLE);
        sv_weightunits.setVisibility(View.GONE);
    }

    public void layout_weightunits_clicked(View view) {
        btn_left1.setVisibility(View.GONE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the format locally with no device round trip, unlike the wired 12-hour row, which
     * saves only after the device confirms.
     */
    public void layout_timeformat_12_clicked(View view) {
        Log.d(TAG, "-------------layout_timeformat_12_clicked");
        iv_timeformat_12.setVisibility(View.VISIBLE);
        iv_timeformat_24.setVisibility(View.GONE);
        ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "12");
    }

    public void layout_timeformat_24_clicked(View view) {
        Log.d(TAG, "-------------layout_timeformat_24_clicked");
        iv_timeformat_12.setVisibility(View.GONE);
        iv_timeformat_24.setVisibility(View.VISIBLE);
        ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "24");
    }

    /**
     * Writes three keys together so the two booleans stay opposite and length_unit_key holds the
     * localized label of the chosen unit.
     */
    public void layout_lengthunits1_clicked(View view) {
        Log.d(TAG, "-------------layout_lengthunits1_clicked");
        iv_lengthunits1.setVisibility(View.VISIBLE);
        iv_lengthunits2.setVisibility(View.GONE);
        ConfigHelper.setSharePref(getActivity(), "setting", "is_cent_kilometers_key", true);
        ConfigHelper.setSharePref(getActivity(), "setting", "is_feetmiles_key", false);
        ConfigHelper.setSharePref(getActivity(), "setting", "length_unit_key", getString(R.string.cent_kilometers));
    }

    public void layout_lengthunits2_clicked(View view) {
        Log.d(TAG, "-------------layout_lengthunits2_clicked");
        iv_lengthunits1.setVisibility(View.GONE);
        iv_lengthunits2.setVisibility(View.VISIBLE);
        ConfigHelper.setSharePref(getActivity(), "setting", "is_cent_kilometers_key", false);
        ConfigHelper.setSharePref(getActivity(), "setting", "is_feetmiles_key", true);
        ConfigHelper.setSharePref(getActivity(), "setting", "length_unit_key", getString(R.string.feetmiles));
    }

    /**
     * Same three-key pattern for weight: the kilogram and pound flags stay opposite and
     * weight_unit_key holds the label.
     */
    public void layout_weightunits1_clicked(View view) {
        Log.d(TAG, "-------------layout_weightunits1_clicked");
        iv_weightunits1.setVisibility(View.VISIBLE);
        iv_weightunits2.setVisibility(View.GONE);
        ConfigHelper.setSharePref(getActivity(), "setting", "is_kilograms_key", true);
        ConfigHelper.setSharePref(getActivity(), "setting", "is_pounds_key", false);
        ConfigHelper.setSharePref(getActivity(), "setting", "weight_unit_key", getString(R.string.kilograms));
    }

    public void layout_weightunits2_clicked(View view) {
        Log.d(TAG, "-------------layout_weightunits2_clicked");
        iv_weightunits1.setVisibility(View.GONE);
        iv_weightunits2.setVisibility(View.VISIBLE);
        ConfigHelper.setSharePref(getActivity(), "setting", "is_kilograms_key", false);
        ConfigHelper.setSharePref(getActivity(), "setting", "is_pounds_key", true);
        ConfigHelper.setSharePref(getActivity(), "setting", "weight_unit_key", getString(R.string.pounds));
    }

    private boolean check() {
        boolean valid = false;
        //如果邮箱为空
        if ("".equals(reset_email.getText().toString())) {
            DialogUtil.commonDialog(getActivity(), getString(R.string.app_name), getString(R.string.reg_email_null));
        } else if (!CommonUtil.emailFormat(reset_email.getText().toString())) {
            DialogUtil.commonDialog(getActivity(), getString(R.string.app_name), getString(R.string.reg_email_wrong));
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Shows the time format panel and ticks 12-hour only when the stored value is exactly "12";
     * any other or missing value ticks 24-hour. It also undoes an unconfirmed tick when the user
     * declines the sync.
     */
    public void setTimeformat() {
        tv_title.setText(getString(R.string.timeformat));
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.VISIBLE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
        String time_format = (String) ConfigHelper.getSharePref(getActivity(), "setting", "time_format_key", ConfigHelper.DATA_STRING);
        if ("12".equals(time_format)) {
            iv_timeformat_12.setVisibility(View.VISIBLE);
            iv_timeformat_24.setVisibility(View.GONE);
        } else {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "STOP...................");
        super.onStop();
    }

    public void bindLeService() {
        // Set before binding so onDestroy knows to unbind and unregister. onResume calls this on
        // every resume; only the first binds and registers, as onDestroy undoes them once.
        if (mIsBind) {
            return;
        }
        mIsBind = true;
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed, and the filter comes from the service
        // itself so the action names below match what it broadcasts.
        getActivity().bindService(gattServiceIntent, mServiceConnection, getActivity().BIND_AUTO_CREATE);
        getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    // Code to manage Service lifecycle.
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast holds only for the in-process LocalBinder that BluetoothLeService returns.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.NeedSynTime = true;
            // Without a saved MAC no connection is attempted, so no replies will arrive.
            if (!TextUtils.isEmpty(mDeviceAddress)) {
                mBluetoothLeService.connect(mDeviceAddress);
            }
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so sendOrderToDevice and ShowProgressDiag skip the service until it is bound
            // again.
            mBluetoothLeService = null;
            Log.i(TAG, "DISCONNECT...");
        }
    };
    /**
     * Receives the service's broadcasts on the main thread and only handles them while
     * Needresponse is true.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Needresponse) {
                Log.d(TAG, "--Not Need Response");
                return;
            }
            String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            // Connection state is only updated for broadcasts seen while Needresponse is true.
            if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "Connected......................");
                mConnected = true;
            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "DisConnected......................");
                mConnected = false;
            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "DISCOVERD......................");
                // Only the first discovery after a step starts resets the step state, so the
                // sequence begins again with the time packet and its first reply counts as new.
                if (isNeedConnect) {
                    isNeedConnect = false;
                    retValue = 0;
                    orderType = 1;
                }
            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] bytes = intent.getByteArrayExtra("cn.l28t.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(bytes));
                parseBytesArray(bytes);
            }
        }
    };

    /**
     * Passed to MTimer.startTask for every step: onPreEvent shows the dialog and arms a fresh
     * timeout, and onStartEvent sends the packet for the orderType current when it runs.
     */
    MTimer.OnTaskEventListener listener = new MTimer.OnTaskEventListener() {

        @Override
        public void onStartEvent() {
            sendOrderToDevice(orderType);
        }

        @Override
        public void onPreEvent() {
            ShowProgressDiag();
        }
    };

    /**
     * 构建一个向智能手环同步时间的字节数组
     */
    private byte[] SynTimeToZefit() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Layout: header 110, 1, command 21, year as two bytes low then high, month shifted from
        // Calendar's zero-based value, day, 24-hour hour, minute, second, then 0x8F. For example,
        // a year value of 0x0123 becomes 0x23, 0x01, and Calendar.MONTH 0 becomes 1.
        return new byte[]{110, 1, 21, (byte) year, (byte) (year >> 8), (byte) (calendar.get(Calendar.MONTH) + 1), (byte) (calendar.get(Calendar.DAY_OF_MONTH)), (byte) (calendar.get(Calendar.HOUR_OF_DAY)), (byte) (calendar.get(Calendar.MINUTE)), (byte) (calendar.get(Calendar.SECOND)), (byte) (0x8f)};
    }

    /**
     * Builds one frame, five bytes or eleven for the time packet, and hands it to the service;
     * nothing is sent while the service is unbound.
     */
    private void sendOrderToDevice(int orderType) {
        if (!(mBluetoothLeService == null)) {
            byte[] bytes = null;
            // Only consulted for packets 2 and 3 while needSynUnit is true; "0" selects miles, as
            // in getTimeorderBytes.
            String unit = (String) ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", ConfigHelper.DATA_STRING);
            Log.d(TAG, "unit,needsys:" + unit + "," + needSynUnit);
            switch (orderType) {
                case 0:
                    bytes = new byte[]{110, 1, 3, 3, -113};
                    break;
                case 1: // 同步时间数据包
                    bytes = SynTimeToZefit();
                    break;
                case 2:// 12-hour format
                    // Payload uses getTimeorderBytes's bits, 0x01 for 12-hour and 0x02 for miles,
                    // so 3 is 12-hour with miles and 1 is 12-hour with km.
                    if (needSynUnit && "0".equals(unit)) {
                        bytes = new byte[]{110, 1, 52, 3, -113};
                    } else {
                        bytes = new byte[]{110, 1, 52, 1, -113};
                    }
                    break;
                case 3:// 24-hour format
                    // 2 is 24-hour with miles (0x02 alone), and 0 is 24-hour with km.
                    if (needSynUnit && "0".equals(unit)) {
                        bytes = new byte[]{110, 1, 52, 2, -113};
                    } else {
                        bytes = new byte[]{110, 1, 52, 0, -113};
                    }
                    break;
                default:
                    break;
            }
            mBluetoothLeService.sendDataToPedometer(bytes);
            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes));

        }
    }

    /**
     * Acts only on six-byte replies, with bytes[3] echoing the command and bytes[4] its status.
     * Branch order matters: a reply that passes the first test never reaches the failure or
     * version tests. A sync runs: the time packet is sent, its first ack (retValue 0) sends the
     * time packet again, a later ack of 21 with status 0 sends the format packet, and an ack of 52
     * with status 0 saves the format and posts success.
     */
    private void parseBytesArray(byte[] bytes) {
        if (bytes.length == 6 && bytes[0] == 110 && bytes[2] == 1) {// 成功设置
            // The first ack of command 21 sets retValue to 1 whatever its status, so only the
            // following ones reach the format step.
            if ((retValue == 0) && (bytes[3] == 21)) {// 同步时间
                retValue = 1;
                orderType = 1;
                MTimer.startTask(listener);
            } else if ((bytes[4] == 0) && (bytes[3] == 21))// time format
            {
                if (ATimeType == 12) {
                    orderType = 2;
                } else {
                    orderType = 3;
                }
                MTimer.startTask(listener);
            } else if ((bytes[4] == 0) && (bytes[3] == 52)) {// success
                if (ATimeType == 12) {
                    ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "12");
                } else {
                    ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "24");
                }
                orderType = 1;
                mhander.sendEmptyMessage(SynTimeTypeOK);
            }
        } else if (bytes.length == 6 && bytes[4] == 1 && bytes[3] == 52) {// 设置失败
            mhander.sendEmptyMessage(SYnTimeTypeError);
        } else if (bytes.length == 6 && bytes[0] == 110 && bytes[2] == 9 && bytes[5] == -113) {
            firmWareSubVersion = bytes[4];
            firmWareMainVer = bytes[3];

            ConfigHelper.setSharePref(getActivity(), "setting", "CURRENT_VER_MAJOR_ITEM", (int) bytes[3]);
            ConfigHelper.setSharePref(getActivity(), "setting", "CURRENT_VER_MINOR_ITEM", (int) bytes[4]);
            ConfigHelper.setSharePref(getActivity(), "setting", "CURRENT_MOD_MINOR_ITEM", -1);
            orderType = 1;
            MTimer.startTask(listener);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "ONActivityReslutrequestcode:" + requestCode);
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == getActivity().RESULT_CANCELED) {
            Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Dismisses but keeps the dialog object, so ShowProgressDiag can show the same one again.
     */
    private void closeProgressDiag() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Creates the dialog once as cancelable, so Back can close it while outside touches cannot.
     * Each call posts a new timeout. A fresh token is drawn only while the service is bound;
     * otherwise the message reuses the previous token.
     */
    private void ShowProgressDiag() {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata), true, true);
        } else {
            mProgressDialog.show();
        }
        mProgressDialog.setCanceledOnTouchOutside(false);
        if (mBluetoothLeService != null) {
            isSynTimeFormatSuccess = false;
            isNeedConnect = true;
            isAlreadyReturn = false;
            IsSyning = true;
            // A value from 0 to 9999, stored before the message is built so the field and the
            // message's arg1 agree.
            Randomcode = rand.nextInt(10000);
        }
        Message msg = Message.obtain();
        msg.arg1 = Randomcode;
        msg.what = SYnTimeTIMEOUT;
        mhander.sendMessageDelayed(msg, MAXSYNTIME);

    }

    /**
     * Remembers the requested format and asks the user to confirm a device sync. The minor-version
     * test sets needSynUnit, but the assignment after it makes the flag false for every version,
     * so packets 2 and 3 carry 1 or 0 here.
     */
    private void SetTimeFormat(int TimeType) {
        int MinorVer = 0;
        ATimeType = TimeType;
        MinorVer = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT);
        Log.d(TAG, "MinorVer:" + MinorVer);
        if (MinorVer < 12) {
            needSynUnit = false;
        } else {
            needSynUnit = true;
        }
        needSynUnit = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Re-evaluated on each confirmation; without a bound pedometer the dialog closes
                // and nothing is sent.
                PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 3);
                if (PublicData.BindingPedometer) {
                    // Set before the Bluetooth checks, so replies are accepted even when the
                    // method returns early below.
                    Needresponse = true;
                    final BluetoothManager bluetoothManager =
                            (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                    // Ensures Bluetooth is available on the device and it is enabled. If not,
                    // displays a dialog requesting user permission to enable Bluetooth.
                    if (mBluetoothAdapter == null) {
                        Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Returns without starting the sync; onActivityResult only reports a
                        // refusal.
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        return;
                    }
                    // Starts the first step with orderType as the last sync or version reply left
                    // it, normally 1.
                    MTimer.startTask(listener);
                }
            }
        });
        builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Declining restores the check marks from the stored format, undoing the tick
                // ClickListener set before the dialog.
                setTimeformat();
            }
        });
        builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
        builder.create().show();
    }

    /**
     * Handles the five views wired in setListeners.
     */
    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_left1:
                    Log.d(TAG, "---------onclick return1");
                    // Goes back to MainActivity with the extras dateType and index, finishes this
                    // activity and plays a slide animation.
                    Intent mIntent=new Intent(getActivity(),MainActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("dateType", "settings_item_key");
                    bundle.putInt("index", 2);
                    mIntent.putExtras(bundle);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    break;
                case R.id.layout_country:
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), CountryActivity.class);
                    startActivity(intent);
                    break;
                case R.id.layout_timeformat:
                    setTimeformat();
                    break;
                case R.id.layout_timeformat_12:
                    // A network connection is required before anything changes. The tick is then
                    // shown at once, ahead of the device result.
                    if(!NetworkUtil.isNetworkConnected(GlobalApp.getAppContext())){
                        DialogUtil.commonDialog(getActivity(), getActivity().getString(R.string.app_name), getActivity().getString(R.string.not_network));
                        return;
                    }
                    iv_timeformat_12.setVisibility(View.VISIBLE);
                    iv_timeformat_24.setVisibility(View.GONE);
                    SetTimeFormat(12);
                    break;
                case R.id.layout_timeformat_24:
                    // Same network check as the 12-hour row, then the 24-hour tick and the
                    // confirmation dialog.
                    if(!NetworkUtil.isNetworkConnected(GlobalApp.getAppContext())){
                        DialogUtil.commonDialog(getActivity(), getActivity().getString(R.string.app_name), getActivity().getString(R.string.not_network));
                        return;
                    }
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.VISIBLE);
                    SetTimeFormat(24);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a command-52 frame from display options, taking km or miles from the heightunit
     * preference: "0" means miles, and any other value, null or empty means km. Example: 12-hour,
     * miles, date shown, no battery and dateType 2 give 0x01|0x02|0x04|0x10 = 0x17, so the frame
     * is {110, 1, 52, 0x17, -113}.
     */
    public static byte[] getTimeorderBytes(Context context, boolean is24H,
                                           boolean isShowDate, boolean isShowBattery, int dateType) {
        String unit = (String) ConfigHelper.getSharePref(context, "setting", "heightunit", ConfigHelper.DATA_STRING);
        boolean isKm = true;// km
        if (unit != null && unit.length() > 0) {
            if ("0".equals(unit))// 0:mi
            {
                isKm = false;// mi
            } else {
                isKm = true;// km
            }
        }
        byte formatBits = 0;
        if (!is24H) {
            formatBits = 0x01;
        }
        if (!isKm) {
            formatBits = (byte) (formatBits | 0x02);
        }
        if (isShowDate) {
            formatBits = (byte) (formatBits | 0x04);
        }
        if (isShowBattery) {
            formatBits = (byte) (formatBits | 0x20);
        }
        // Only one case runs, so the 0x08 and 0x10 bits are never both set; other dateType values
        // add no date bit.
        switch (dateType) {
            case 1:
                formatBits = (byte) (formatBits | 0x08);
                break;
            case 2:
                formatBits = (byte) (formatBits | 0x10);
                break;
            default:
                break;
        }
        return new byte[]{110, 1, 52, formatBits, -113};
    }
    /**
     * Same bit layout as getTimeorderBytes, but the unit comes from isKm and the context is not
     * read. Example: 24-hour, km, battery shown and dateType 1 give 0x20|0x08 = 0x28.
     */
    public static byte[] getTimeorderBytesWithUnit(Context context, boolean is24H,
                                           boolean isShowDate, boolean isShowBattery, int dateType,boolean isKm) {
    	byte formatBits = 0;
        if (!is24H) {
            formatBits = 0x01;
        }
        if (!isKm) {
            formatBits = (byte) (formatBits | 0x02);
        }
        if (isShowDate) {
            formatBits = (byte) (formatBits | 0x04);
        }
        if (isShowBattery) {
            formatBits = (byte) (formatBits | 0x20);
        }
        switch (dateType) {
            case 1:
                formatBits = (byte) (formatBits | 0x08);
                break;
            case 2:
                formatBits = (byte) (formatBits | 0x10);
                break;
            default:
                break;
        }
        return new byte[]{110, 1, 52, formatBits, -113};
    }

}
