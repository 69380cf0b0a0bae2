/*
 * Shows seven on/off notification switches for the bound band, restores them from the "setting"
 * preferences, and pushes each change to the band over the BLE service and then to the server. A
 * toggle goes to the checked-change listener, which updates the matching flag and curSynType and
 * starts an MTimer task. That task arms a 15-second timeout message and writes a bitmask command
 * to the band. The band's reply arrives through the GATT broadcast receiver; a zero status starts
 * an HTTP upload of the switch string, and the main-thread handler ends the round with success or
 * failure. Pending messages carry Randomcode, and the handler acts only on the latest code and
 * only once per round, so stale timeouts are dropped. A timeout flips the box back through
 * setCheckBoxStatus, a success writes the flag to preferences, and the service is bound in
 * onResume and released in onPause.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.MTimer;
import apps.utils.NotificationServiceUtil;
import apps.utils.NumberUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import java.util.List;
import java.util.Random;

public class NotificationFragment extends Fragment {

    private final String TAG = "NotificationFragment";


    private TextView top_title_time, top_title_battery;

    private CheckBox noti_call_btn, noti_missed_btn,  noti_sms_btn;
    private CheckBox noti_email_btn, noti_soc_btn, noti_cal_btn, noti_anti_btn;
    /**
     * Mirror of each checkbox's state: set by the listener, read by getNotiSwBytes and
     * getNofiSwstatus, and written to preferences only after a successful round.
     */
    private boolean is_call_on = false;
    private boolean is_miscall_on = false;
    private boolean is_sms_on = false;
    private boolean is_email_on = false;
    private boolean is_soc_on = false;
    private boolean is_cal_on = false;
    private boolean is_antilost_on = false;


    private TextView tv_title;
    private ImageButton btn_left1, btn_left2;
    private ScrollView sv_timeformat, sv_dateformat;
    private ScrollView sv_lengthunits, sv_weightunits, sv_scrollpushView;
    private ScrollView sv_advanced;


    private View rootView;
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private BluetoothGattService mGattPedometerService;
    private boolean isSetPush = false;
    private EditText reset_email;

    /**
     * Which switch the current round concerns, 0x01 to 0x07 in the order call, missed call, SMS,
     * email, social, calendar, anti-lost; 0 matches no case, so setCheckBoxStatus does nothing.
     * Static, so it is shared by every instance of this fragment, and it is reset when the view is
     * first built.
     */
    private static int curSynType = 0x00;
    final int SynTimeTypeOK = 0x1221;        //同步时间类型：OK
    final int SYnTimeTypeError = 0x1222;    //同步时间：ERROR
    final int SYnTimeTIMEOUT = 0x1223;         //同步时间：timeout
    final int SynPushTypeOK = 0X1224;        //同步推送类型：OK
    final int SynPushTypeERROR = 0X1225;    //同步推送类型：ERROR
    /**
     * Message codes handled by mhander; both carry the round's Randomcode in arg1.
     */
    final int SynNotiSW_TIMEOUT = 0x3226;    //同步通知开关：TIMEOUT
    final int SynNotiSW_OK = 0x3227;            //同步通知开关：OK

    /**
     * Request code compared in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 0x457;
    /**
     * Delay in milliseconds (15 000) before the timeout message posted in onPreEvent is delivered.
     */
    private static final long MAXSYNTIME = 15 * 1000;


    /**
     * Cleared while setCheckBoxStatus flips a box in code, so the listener call that flip causes
     * neither starts a new round nor flips the box back again.
     */
    private boolean needHandler = true;//根据checkd状态判断，是被手机调用，还是人手调用
    private Boolean isSynTimeFormatSuccess = false;
    private Boolean isSynPushData = false;    //是否正在推送数据
    private Boolean IsSyning = false; //是否正在同步数据

    private int orderType = 0x01;
    private int retValue = 0x00;

    private Handler mhander = null;
    private Random rand = null;
    /**
     * Token of the latest round message, drawn from 0 to 9999; the handler ignores any message
     * whose arg1 differs. Each new timeout or result message draws a fresh value, which makes
     * earlier delayed timeouts stale.
     */
    private int Randomcode = 0x00;
    /**
     * Gate for the GATT receiver: set when a round starts and cleared in onPause; while it is
     * false, every broadcast is dropped.
     */
    private boolean Needresponse = false;
    /**
     * True from bindLeService until onPause; while false, the handler discards every message and
     * onPause skips unbinding.
     */
    private boolean mIsBind = false;

    private ProgressDialog mProgressDialog = null;
    private AlertDialog.Builder builder = null;
    private boolean isNeedConnect = false;
    /**
     * Set once a round has been answered, or on resume, so a later timeout or result for the same
     * round is not acted on twice.
     */
    private boolean isAlreadyReturn = false;
    private boolean isNeedGetVersion = true;

    private HttpUtil httpUtil = null;
    /**
     * True while the no-network dialog is open; it stops a second dialog from stacking and lets
     * the revert flip pass through the listener.
     */
    private boolean isNoNetWorkTipShow = false;


    /**
     * Callbacks run by MTimer.startTask: onPreEvent arms the timeout with a new token, and
     * onStartEvent writes the command for orderType to the band.
     */
    MTimer.OnTaskEventListener listener = new MTimer.OnTaskEventListener() {

        @Override
        public void onPreEvent() {
            // Picks the token the handler will require. A reply message draws a new token, so this
            // delayed timeout then no longer matches and is ignored.
            Randomcode = rand.nextInt(10000);
            Message msg = Message.obtain();
            msg.arg1 = Randomcode;
            msg.what = SynNotiSW_TIMEOUT;
            mhander.sendMessageDelayed(msg, MAXSYNTIME);
        }

        @Override
        public void onStartEvent() {
            sendOrderToDevice(orderType);
        }

    };

    /**
     * One shared instance serves all seven boxes, which it tells apart by view id.
     */
    private mOnChencListener checkedChangeListener = new mOnChencListener();

    /**
     * Builds the view only on the first call; later calls return the cached rootView, so
     * preferences, listeners and the handler are set up once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "----------->Create_View");
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.notifications, container, false);
            httpUtil = new HttpUtil(PublicData.appContext2);
            curSynType = 0x00;
            findView();
            init();
            // Fixed seed 25, so the token sequence is the same each time the view is built.
            rand = new Random(25);
            checkPermission();

            // Created in onCreateView, so it runs on that thread's looper; the background threads
            // below post here to touch dialogs and checkboxes.
            mhander = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // After onPause nothing is handled, including results that arrive late.
                    if (!mIsBind) {
                        return;

                    }
                    switch (msg.what) {
                        case SynNotiSW_TIMEOUT:
                            // Acts only on the current token and only if the round has not already
                            // ended. The box is flipped back because its new state never reached
                            // the preferences.
                            if (msg.arg1 == Randomcode && isAlreadyReturn == false) {
                                isAlreadyReturn = true;
                                IsSyning = false;
                                isSynTimeFormatSuccess = false;

                                closeProgressDiag();
                                setCheckBoxStatus(curSynType);
                                builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.tips);
                                builder.setMessage(R.string.setting_failed);
                                builder.setPositiveButton(getString(android.R.string.ok), null);
                                builder.show();
                            }
                            break;
                        case SynNotiSW_OK:
                            if (mhander != null) {
                                // Removes every pending timeout, whatever its token, before the
                                // token check.
                                mhander.removeMessages(SynNotiSW_TIMEOUT);
                            }
                            if (msg.arg1 == Randomcode && isAlreadyReturn == false) {
                                if (mBluetoothLeService != null) {
                                    // The server has accepted the status at this point, so the BLE
                                    // connection held for the round is closed.
                                    mBluetoothLeService.close();
                                }

                                isAlreadyReturn = true;
                                IsSyning = false;
                                isSynTimeFormatSuccess = true;
                                closeProgressDiag();


                                // Only the switch named by curSynType is saved; for example,
                                // curSynType 0x03 stores is_sms_on under NOTI_SMSSW_ITEM_KEY.
                                switch (curSynType) {
                                    case 0x01:
                                        ConfigHelper.setSharePref(getActivity(),
                                                "setting", "NOTI_CALLSW_ITEM_KEY", is_call_on);
                                        break;
                                    case 0x02:
                                        ConfigHelper.setSharePref(getActivity(),
                                                "setting", "NOTI_MISCALLSW_ITEM_KEY", is_miscall_on);
                                        break;
                                    case 0x03:
                                        ConfigHelper.setSharePref(getActivity(),
                                                "setting", "NOTI_SMSSW_ITEM_KEY", is_sms_on);
                                        break;
                                    case 0x04:
                                        ConfigHelper.setSharePref(getActivity(),
                                                "setting", "NOTI_EMAILSW_ITEM_KEY", is_email_on);
                                        break;
                                    case 0x05:
                                        ConfigHelper.setSharePref(getActivity(),
                                                "setting", "NOTI_SOCSW_ITEM_KEY", is_soc_on);
                                        break;
                                    case 0x06:
                                        ConfigHelper.setSharePref(getActivity(),
                                                "setting", "NOTI_CALSW_ITEM_KEY", is_cal_on);
                                        break;
                                    case 0x07:
                                        ConfigHelper.setSharePref(getActivity(),
                                                "setting", "NOTI_ANTILOST_SW_ITEM_KEY", is_antilost_on);
                                        break;
                                }

                                builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.tips);
                                builder.setMessage(R.string.success);
                                builder.setPositiveButton(getString(android.R.string.ok), null);
                                builder.show();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);

            setListeners();
        }
        return rootView;
    }

    /**
     * Opens the system notification-listener settings when NotificationServiceUtil reports the
     * listener as not valid. The queryIntentActivities check skips startActivity when no activity
     * handles that action, which would otherwise throw ActivityNotFoundException.
     */
    private void checkPermission(){

        if (!NotificationServiceUtil.CheckNotifiServiceValid(GlobalApp.getAppContext())) {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                startActivity(intent);
            }
        }

    }

    /**
     * Flips the box for the given type; for example, 0x02 toggles noti_missed_btn. setChecked
     * calls the listener synchronously, so needHandler is false during that call and the listener
     * only updates the flag, which then matches the restored box again. Unknown types, including
     * 0, change nothing.
     */
    public void setCheckBoxStatus(int curSynType) {
        switch (curSynType) {

            case 0x01:

                needHandler = false;
                noti_call_btn.setChecked(!noti_call_btn.isChecked());
                needHandler = true;
                break;

            case 0x02:

                needHandler = false;
                noti_missed_btn.setChecked(!noti_missed_btn.isChecked());
                needHandler = true;
                break;
            case 0x03:

                needHandler = false;
                noti_sms_btn.setChecked(!noti_sms_btn.isChecked());
                needHandler = true;
                break;

            case 0x04:
                needHandler = false;
                noti_email_btn.setChecked(!noti_email_btn.isChecked());
                needHandler = true;
                break;

            case 0x05:

                needHandler = false;
                noti_soc_btn.setChecked(!noti_soc_btn.isChecked());
                needHandler = true;
                break;

            case 0x06:
                needHandler = false;
                noti_cal_btn.setChecked(!noti_cal_btn.isChecked());
                needHandler = true;
                break;

            case 0x07:
                needHandler = false;
                noti_anti_btn.setChecked(!noti_anti_btn.isChecked());
                needHandler = true;
                break;
        }
    }

    private void findView() {
        tv_title = (TextView) rootView.findViewById(R.id.title);
        top_title_time = (TextView) rootView
                .findViewById(R.id.top_title_time);
        top_title_battery = (TextView) rootView
                .findViewById(R.id.top_title_battery);
        btn_left1 = (ImageButton) rootView.findViewById(R.id.btn_left1);
        btn_left2 = (ImageButton) rootView.findViewById(R.id.btn_left2);
        noti_missed_btn = (CheckBox) rootView.findViewById(R.id.noti_missed_btn);
        noti_call_btn = (CheckBox) rootView.findViewById(R.id.noti_call_btn);
        // The SMS switch uses the view id btn_sleepsw, which the listener also matches for type
        // 0x03.
        noti_sms_btn = (CheckBox) rootView.findViewById(R.id.btn_sleepsw);
        noti_email_btn = (CheckBox) rootView.findViewById(R.id.noti_email_btn);
        noti_soc_btn = (CheckBox) rootView.findViewById(R.id.noti_social_btn);
        noti_cal_btn = (CheckBox) rootView.findViewById(R.id.noti_cal_btn);
        noti_anti_btn = (CheckBox) rootView.findViewById(R.id.noti_anti_btn);

    }

    private void init() {

        tv_title.setText(getString(R.string.notice_title));
        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);

        // Each flag is read from the "setting" preferences under the same key the handler writes
        // on success.
        is_call_on = (boolean) ConfigHelper.getSharePref(getActivity(),
                "setting", "NOTI_CALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_miscall_on = (boolean) ConfigHelper.getSharePref(getActivity(),
                "setting", "NOTI_MISCALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_sms_on = (boolean) ConfigHelper.getSharePref(getActivity(),
                "setting", "NOTI_SMSSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_email_on = (boolean) ConfigHelper.getSharePref(getActivity(),
                "setting", "NOTI_EMAILSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_soc_on = (boolean) ConfigHelper.getSharePref(getActivity(),
                "setting", "NOTI_SOCSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_cal_on = (boolean) ConfigHelper.getSharePref(getActivity(),
                "setting", "NOTI_CALSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_antilost_on = (boolean) ConfigHelper.getSharePref(getActivity(),
                "setting", "NOTI_ANTILOST_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);

        // The boxes are set before setListeners runs at the end of init, so restoring them does
        // not start a sync round.
        noti_call_btn.setChecked(is_call_on);
        noti_missed_btn.setChecked(is_miscall_on);
        noti_sms_btn.setChecked(is_sms_on);
        noti_email_btn.setChecked(is_email_on);
        noti_soc_btn.setChecked(is_soc_on);
        noti_cal_btn.setChecked(is_cal_on);
        noti_anti_btn.setChecked(is_antilost_on);
        setListeners();
    }

    public void setListeners() {
        btn_left1.setOnClickListener(new ClickListener());
        btn_left2.setOnClickListener(new ClickListener());

        noti_call_btn.setOnCheckedChangeListener(checkedChangeListener);
        noti_missed_btn.setOnCheckedChangeListener(checkedChangeListener);
        noti_sms_btn.setOnCheckedChangeListener(checkedChangeListener);
        noti_email_btn.setOnCheckedChangeListener(checkedChangeListener);
        noti_soc_btn.setOnCheckedChangeListener(checkedChangeListener);
        noti_cal_btn.setOnCheckedChangeListener(checkedChangeListener);
        noti_anti_btn.setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "-------->Start");
        super.onStart();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "-------->Pause");

        // Cleared first so that broadcasts arriving during teardown are dropped.
        Needresponse = false;
        Log.d(TAG, "--NeedResponse is false");
        // Unbinds and unregisters only if bindLeService ran; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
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

        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "----------->Destroy");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "-------->Resume");

        // Binding here pairs with the release in onPause.
        bindLeService();

        closeProgressDiag();
        // Marks any round that was in flight as finished, so its late timeout or result is ignored
        // after the fragment comes back.
        isAlreadyReturn = true;
        IsSyning = false; //是否正在同步数据
        super.onResume();
    }

    ;

    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // btn_left1 opens MainActivity with dateType "settings_item_key" and index 2 in the
            // extras, then finishes the host activity with a slide animation.
            switch (v.getId()) {
                case R.id.btn_left1:
                    Log.d(TAG, "---------onclick return1");

                    Intent mIntent = new Intent(getActivity(), MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("dateType", "settings_item_key");
                    bundle.putInt("index", 2);
                    mIntent.putExtras(bundle);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(
                            R.anim.slide_left_in, R.anim.slide_right_out);


                    break;
                case R.id.btn_left2:
                    btn_left1.setVisibility(View.VISIBLE);
                    btn_left2.setVisibility(View.GONE);
                    tv_title.setText(getString(R.string.advanced_setting1));
                    sv_advanced.setVisibility(View.VISIBLE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_scrollpushView.setVisibility(View.GONE);
                    sv_dateformat.setVisibility(View.GONE);
                    break;
            }
        }

    }

    /**
     * Checked-change listener for the notification switches.
     */
    private class mOnChencListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Records which switch changed and its new state. It then either rejects the change by
         * flipping the box back (no network, no bound band or no service) or starts a sync round
         * on a background thread.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "on checked.." + isChecked);

            switch (buttonView.getId()) {
                case R.id.noti_call_btn:
                    curSynType = 0x01;
                    if (isChecked) {
                        is_call_on = true;
                    } else {
                        is_call_on = false;
                    }
                    break;

                case R.id.noti_missed_btn:
                    curSynType = 0x02;
                    if (isChecked) {
                        is_miscall_on = true;
                    } else {
                        is_miscall_on = false;
                    }
                    break;

                case R.id.btn_sleepsw:
                    curSynType = 0x03;
                    if (isChecked) {
                        is_sms_on = true;
                    } else {
                        is_sms_on = false;
                    }
                    break;

                case R.id.noti_email_btn:
                    curSynType = 0x04;
                    if (isChecked) {
                        is_email_on = true;
                    } else {
                        is_email_on = false;
                    }
                    break;

                case R.id.noti_social_btn:
                    curSynType = 0X05;
                    if (isChecked) {
                        is_soc_on = true;
                    } else {
                        is_soc_on = false;
                    }
                    break;

                case R.id.noti_cal_btn:
                    curSynType = 0x06;
                    if (isChecked) {
                        is_cal_on = true;
                    } else {
                        is_cal_on = false;
                    }
                    break;

                case R.id.noti_anti_btn:
                    curSynType = 0X07;
                    if (isChecked) {
                        is_antilost_on = true;
                    } else {
                        is_antilost_on = false;
                    }
                    break;

            }

            // With no network, a non-cancelable dialog is shown and the box is flipped back on OK.
            // isNoNetWorkTipShow stays true until after that flip, so the listener call the flip
            // causes does not open a second dialog.
            if (!httpUtil.isNetworkConnected() && !isNoNetWorkTipShow) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.NetWorkError);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setCheckBoxStatus(curSynType);
                        isNoNetWorkTipShow = false;
                    }
                });
                builder.setCancelable(false);
                builder.show();
                isNoNetWorkTipShow = true;
                return;
            }


            // The band command is sent only when a band is bound and the service is connected;
            // otherwise the box is flipped back (not again when that flip itself lands here).
            PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 3);
            if (PublicData.BindingPedometer && mBluetoothLeService != null) {

                // A flip made by setCheckBoxStatus reaches here with needHandler false and must
                // not start a round.
                if (!needHandler) {
                    Log.d(TAG, "No need deal with this..");
                    return;
                }

                // Creates the dialog with the loading text on first use; the call inside the
                // thread reuses it, because showProgressDiag sets the text only when it creates
                // the dialog.
                showProgressDiag(getActivity().getString(R.string.loading));
                new Thread() {

                    @Override
                    public void run() {
                        // Arms the round: Needresponse lets the receiver pass the band's reply,
                        // and isAlreadyReturn false lets the handler act on it. MTimer then runs
                        // listener.
                        orderType = 0x01;
                        Needresponse = true;
                        isAlreadyReturn = false;
                        showProgressDiag(getString(R.string.syndata));
                        retValue = 0;
                        Log.d(TAG, "<<<==orderType:" + orderType);
                        MTimer.startTask(listener);
                    }

                    ;
                }.start();
            } else if (needHandler) {
                setCheckBoxStatus(curSynType);
                return;
            }

        }

    }

    /**
     * Uploads the full switch state to the server after the band has confirmed it, then reports to
     * mhander. It sends SynNotiSW_OK when commonParse returns 0, and SynNotiSW_TIMEOUT for any
     * other result or an exception. It runs on its own thread because the HTTP call blocks.
     */
    Runnable SetNotiSwRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "--Set NotiSwRunable---");
            PropertiesUtil propertiesUtil = new PropertiesUtil();
            propertiesUtil.initResRawPropFile(getActivity(), R.raw.server);
            // The URL comes from the server.set_notisw key of the raw server properties, with the
            // literal used as the fallback.
            String url = propertiesUtil.getPropsObj().getProperty("server.set_notisw", "http://server.example/api/sport-info/target/");

            Log.d(TAG, "请求地址：" + url);

            String uid = (String) ConfigHelper.getCommonSharePref(getActivity(), "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String watchId = ConfigHelper.GetBind_DN(getActivity());
            String status = getNofiSwstatus();

            // Form-encoded body; status is the seven-character string from getNofiSwstatus.
            String params = "userId=" + uid + "&watchId=" + watchId + "&status=" + status;

            Log.d(TAG, "请求Params：" + params);

            int respondStatus = httpUtil.httpReq("POST", url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService service = new HttpResDataService(getActivity());

            try {

                // commonParse is given "200" as the expected code; only a result of 0 counts as
                // success here.
                int parseResult = service.commonParse(respondStatus, respondBody, "200");
                Log.i(TAG, "------------->>>:" + parseResult);
                switch (parseResult) {
                    case 0:
                        Log.d(TAG, "upload setnoti successful  !  " + respondBody);
                        Message msg = Message.obtain();
                        // A fresh token makes this result the only message the handler accepts for
                        // the round.
                        Randomcode = rand.nextInt(10000);
                        msg.what = SynNotiSW_OK;
                        msg.arg1 = Randomcode;
                        mhander.sendMessage(msg);
                        return;
                    default:
                        break;
                }
            } catch (Exception e) {}


            // Reached on a non-zero parse result or an exception. It is reported as a timeout, so
            // the handler flips the box back and shows the failure dialog at once.
            Message msg = Message.obtain();
            Randomcode = rand.nextInt(10000);
            msg.what = SynNotiSW_TIMEOUT;
            msg.arg1 = Randomcode;
            mhander.sendMessage(msg);
        }

        // One character per switch, '1' for on and '0' for off, in the fixed order call, missed
        // call, SMS, email, social, calendar, anti-lost; for example, only call and anti-lost on
        // gives "1000001".
        private String getNofiSwstatus() {
            StringBuilder notiSw = new StringBuilder();

            if (is_call_on) notiSw.append("1");
            else notiSw.append("0");

            if (is_miscall_on) notiSw.append("1");
            else notiSw.append("0");

            if (is_sms_on) notiSw.append("1");
            else notiSw.append("0");

            if (is_email_on) notiSw.append("1");
            else notiSw.append("0");

            if (is_soc_on) notiSw.append("1");
            else notiSw.append("0");

            if (is_cal_on) notiSw.append("1");
            else notiSw.append("0");

            if (is_antilost_on) notiSw.append("1");
            else notiSw.append("0");


            return notiSw.toString();
        }
    };

    public void btn_return1_clicked(View view) {// return

        Log.d(TAG, ">>>>>>>>>>>return1");
        getActivity().finish();
    }

    public void btn_return2_clicked(View view) {// return
        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);

    }

    @Override
    public void onStop() {
        Log.d(TAG, "STOP...................");
        super.onStop();
    }

    /**
     * Code to manage Service lifecycle.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        // Stores the bound service, rereads the band MAC from preferences, clears NeedSynTime and
        // asks the service to connect to that address.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
            mBluetoothLeService.NeedSynTime = false;
            mBluetoothLeService.connect(mDeviceAddress);
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the listener reject toggles until the service is bound
            // again.
            mBluetoothLeService = null;
            Log.i(TAG, "DISCONNECT...");
        }
    };


    /**
     * Binds the le service.
     */
    public void bindLeService() {
        // Set before binding so that onPause unbinds and unregisters even if the connection has
        // not completed yet.
        mIsBind = true;
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);

        getActivity().bindService(gattServiceIntent, mServiceConnection, getActivity().BIND_AUTO_CREATE);

        // Registered with the service's own GATT intent filter; onPause unregisters it.
        getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    /* Receives GATT events from the BLE service.
     * */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Outside a round, every broadcast is ignored.
            if (!Needresponse) {
                Log.d(TAG, "--Not Need Response");
                return;
            }
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);

            // Connect, disconnect and discovery events are only logged; only DATA_AVAILABLE
            // carries the band's reply.
            if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "Connected......................");

            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "DisConnected......................");

            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "DISCOVERD......................");
                Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {

                byte[] recvBytes = intent.getByteArrayExtra("cn.l28t.selnorex.pedometer.service.EXTRA_DATA");

                Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(recvBytes));

                parseBytesArray(recvBytes);
            }
        }
    };

    /**
     * 解析返回的数据包
     */
    private void parseBytesArray(byte[] recvBytes) {
        // Accepts only a 6-byte reply whose first four bytes are 6E 01 01 B4; anything else is
        // ignored and the round is left to its timeout. The (byte) cast is needed because 0xB4 is
        // 180, above the byte range, and is compared as -76. Byte 4 is the status: 0x00 starts the
        // server upload, and any other value fails the round at once.
        if (recvBytes.length == 6 && recvBytes[0] == 0x6E && recvBytes[1] == 0x01 && recvBytes[2] == 0x01 && recvBytes[3] == (byte) 0xB4) {

            if (recvBytes[4] == 0x00) {

                new Thread(SetNotiSwRunnable).start();

            } else {//手表回复出错
                Message msg = Message.obtain();
                Randomcode = rand.nextInt(10000);
                msg.what = SynNotiSW_TIMEOUT;
                msg.arg1 = Randomcode;
                mhander.sendMessage(msg);
            }
        }
    }


    /**
     * 向手环发送命令.
     *
     * @param orderType the order type
     */
    private void sendOrderToDevice(int orderType) {
        // Only orderType 0x01 has a command here; nothing is sent when the service is not bound.
        if (mBluetoothLeService != null) {
            byte[] bytes = null;
            switch (orderType) {
                case 0x01:
                    bytes = getNotiSwBytes();
                    break;
            }
            mBluetoothLeService.sendDataToPedometer(bytes);
            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes));
        }
    }

    /**
     * 通知开关的字节数组
     */
    private byte[] getNotiSwBytes() {
        // Eight-byte template: byte 3 is replaced below by the switch bitmask, and the other bytes
        // are sent as written.
        byte[] cmdBytes = {0x6E, 0x01, (byte) 0xB4,
                0x41, 0x00, 0x00, 0x00, (byte) 0x8F};

        Log.d(TAG, "getNOtiBytes  original data :" + is_call_on + is_miscall_on + is_sms_on + is_email_on + is_soc_on + is_cal_on + is_antilost_on);
        // Bits from low to high: is_call_on 0x01, is_miscall_on 0x02, is_sms_on 0x04, is_email_on
        // 0x08, is_soc_on 0x10, is_cal_on 0x20, is_antilost_on 0x40; bit 7 is never set. For
        // example, call, SMS and anti-lost on gives 0x01|0x04|0x40 = 0x45.
        byte data = 0x00;
        if (is_call_on) {
            data |= 0x01;
        }
        if (is_miscall_on) {
            data |= 0x02;
        }
        if (is_sms_on) {
            data |= 0x04;
        }
        if (is_email_on) {
            data |= 0x08;
        }
        if (is_soc_on) {
            data |= 0x10;
        }
        if (is_cal_on) {
            data |= 0x20;
        }
        if (is_antilost_on) {
            data |= 0x40;
        }

        cmdBytes[3] = data;

        return cmdBytes;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "ONActivityReslutrequestcode:" + requestCode);
        // Shows a toast when the request with REQUEST_ENABLE_BT comes back cancelled; every other
        // result goes to the superclass.
        if ((requestCode == REQUEST_ENABLE_BT) && (resultCode == Activity.RESULT_CANCELED)) {
            Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Dismisses the dialog but keeps the instance, so showProgressDiag can reuse it.
     */
    private void closeProgressDiag() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    /**
     * The dialog is created once, indeterminate and cancelable with back. Later calls reshow the
     * same dialog and leave its first message unchanged.
     */
    private void showProgressDiag(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(getActivity(), null, message, true, true);
        } else {
            mProgressDialog.show();
        }
        mProgressDialog.setCanceledOnTouchOutside(false);
    }
}
