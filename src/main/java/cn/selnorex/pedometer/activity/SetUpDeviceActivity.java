/*
 * Shows the device settings screen, where the user starts binding a pedometer or unbinds the
 * current one. Unbinding goes from a confirm dialog to a progress dialog, then a worker thread
 * that posts to the server, then a message to mHandler; on the main thread that message clears
 * local data and stored binding keys, refreshes the buttons and reports the outcome. A second
 * worker, started in onCreate when a network is up, compares the latest version with the installed
 * one and asks mHandler to offer an update. The shared flag PublicData.BindingPedometer decides
 * which of the bind and unbind buttons is visible.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.GetNewAPKVersion;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NetworkUtil;
import apps.utils.NumberUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.offlineModel.DateUtil;
import cn.selnorex.pedometer.offlineModel.SleepDataOfflineHelper;
import cn.selnorex.pedometer.offlineModel.SportDataOfflineHelper;
import cn.selnorex.pedometer.offlineModel.event.EventBusMessage;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Worker threads reach the views only through mHandler. The Bluetooth service reference and the
 * GATT broadcasts feed sendOrderToDevice, which builds a command frame for each order type.
 */
public class SetUpDeviceActivity extends Activity {


    private static final String TAG = "SetUpDeviceActivity";

    /**
     * Message codes for mHandler. Each case in handleMessage matches one of these what values, so
     * they must stay distinct from each other and from SYnTimeTIMEOUT.
     */
    private static final int HASNEWVERSION = 4888;
    private static final int UnbindingSuccess = 4820;
    private static final int UnbindingFail = 4821;
    private static final int NetWorkError = 4822;

    private Button btn_bind = null;
    private Button btn_unbind = null;


    /**
     * Message code whose only effect is to close the progress dialog.
     */
    private final int SYnTimeTIMEOUT = 4097;

    /**
     * It is built in onCreate on the main thread, so handleMessage runs there and may update views
     * and show dialogs for results posted from worker threads.
     */
    private Handler mHandler;

    private RelativeLayout layout_set_up_deveice;

    private TextView top_title_time;
    private TextView top_title_battery;

    /**
     * The update prompt is rebuilt each time HASNEWVERSION arrives, and ok_reset cancels whichever
     * instance was last stored here.
     */
    private Dialog mdDialog;
    private Button ok_up;
    private Button ok_reset;

    //蓝牙相关
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;


    private BluetoothGattService mGattPedometerService;
    private BluetoothGattCharacteristic mGattPedometerCharacteristic_1;
    private BluetoothGattCharacteristic mGattPedometerCharacteristic_2;

    /**
     * Holds the last order code chosen for sendOrderToDevice; getGattServiceAndSendData sets it to
     * 11.
     */
    private int orderType = 0;


    /**
     * mIsBind becomes true in bindLeService; mConnected follows the GATT connected and
     * disconnected broadcasts.
     */
    private boolean mIsBind = false;
    private boolean mConnected = false;

    //网络
    private HttpUtil mHttpUtil = null;

    /**
     * Reused by each handler outcome to build its result dialog.
     */
    AlertDialog.Builder builder = null;

    /**
     * Stays null until showProgressDialog first runs, which is why closeProgressDialog checks it.
     */
    private ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_up_device_view);
        initView();

        // The version lookup runs on its own worker thread and only when NetworkUtil reports a
        // connection.
        if (NetworkUtil.isNetworkConnected(this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String newVersion = "";
                    try {
                        newVersion = GetNewAPKVersion.getNewVersion("");//获取最新的版本号
                        PackageManager packageManager = getPackageManager();
                        PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);

                        // An empty latest version or missing package info skips the comparison.
                        if (packageInfo != null && !TextUtils.isEmpty(newVersion)) {
                            // Only the first three characters of versionName are compared. For
                            // example, "2.1.5" gives "2.1", read as 2.1f, and a latest version of
                            // "2.3" is greater, so the prompt is requested. A versionName shorter
                            // than three characters throws IndexOutOfBoundsException, and a
                            // non-numeric part throws NumberFormatException.
                            String oldversion = packageInfo.versionName.substring(0, 3);
                            if (!TextUtils.isEmpty(oldversion)) {
                                if (Float.parseFloat(newVersion) > Float.parseFloat(oldversion)) {
                                    // mHandler is set later in onCreate and cleared in onDestroy.
                                    if (null != mHandler) {
                                        mHandler.sendEmptyMessage(HASNEWVERSION);
                                    }
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException | NumberFormatException | IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        //网络请求工具
        mHttpUtil = new HttpUtil(this);

        // Every case except HASNEWVERSION and default starts by closing the progress dialog shown
        // for the unbind request.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SYnTimeTIMEOUT:
                        closeProgressDialog();
                        break;
                    case HASNEWVERSION:
                        mdDialog = new Dialog(SetUpDeviceActivity.this, R.style.mystyleupapk);
                        View view = LayoutInflater.from(SetUpDeviceActivity.this).inflate(R.layout.up_app_dialog, null);
                        ok_up = (Button) view.findViewById(R.id.ok_up);
                        ok_reset = (Button) view.findViewById(R.id.ok_reset);
                        mdDialog.setContentView(view);

                        mdDialog.show();
                        ok_up.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Opens the app's store page through ACTION_VIEW; the update
                                // dialog is not dismissed here.
                                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=cn.l28t.portronics.selnorex.pedometer.activity");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        });
                        ok_reset.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mdDialog.cancel();
                            }
                        });
                        break;
                    case UnbindingSuccess:
                        closeProgressDialog();
                        // Today's local sport and sleep records are removed before the Bluetooth
                        // link is closed and the binding state is cleared.
                        delLocalData();
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.close();
                        }
                        // The flag is cleared before testBinding runs, so testBinding shows the
                        // bind button and hides unbind.
                        PublicData.BindingPedometer = false;
                        testBinding();
                        // Empties the stored device id that UnBindRunnable sends as watchId, and
                        // the stored MAC key.
                        ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_BIND_ID_ITEM", "");
                        ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "MAC_KEY", "");
                        PublicData.isUnPair = true;
                        //解绑发送更新设备信息广播
                        EventBus.getDefault().post(new EventBusMessage(1001));
                        builder = new AlertDialog.Builder(SetUpDeviceActivity.this);
                        builder.setTitle(R.string.tips);
                        builder.setMessage(R.string.success);
                        builder.setPositiveButton(SetUpDeviceActivity.this.getString(android.R.string.ok), null);
                        builder.show();
                        break;
                    case UnbindingFail:
                        closeProgressDialog();
                        // On failure the Bluetooth link is still closed, but local data and the
                        // stored binding keys are kept.
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.close();
                        }
                        builder = new AlertDialog.Builder(SetUpDeviceActivity.this);
                        builder.setTitle(R.string.tips);
                        builder.setMessage(R.string.setting_failed);
                        builder.setPositiveButton(SetUpDeviceActivity.this.getString(android.R.string.ok), null);
                        builder.show();
                        break;
                    // A network error is handled like a failure, with only the message text
                    // changed.
                    case NetWorkError:
                        closeProgressDialog();
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.close();
                        }
                        builder = new AlertDialog.Builder(SetUpDeviceActivity.this);
                        builder.setTitle(R.string.tips);
                        builder.setMessage(R.string.NetWorkError);
                        builder.setPositiveButton(SetUpDeviceActivity.this.getString(android.R.string.ok), null);
                        builder.show();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Shown while the unbind request runs. Tapping outside does not dismiss it;
     * closeProgressDialog closes it when an outcome message arrives.
     */
    public void showProgressDialog() {
        String title = getString(R.string.app_name);
        String meg = getString(R.string.login_loading);
        mProgressDialog = DialogUtil.comProDialog(this, title, meg);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Does nothing before the first showProgressDialog, while mProgressDialog is still null.
     */
    public void closeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Deletes today's sport and sleep records and resets two screen settings. The range runs from
     * 00:00:00 to 23:59:59 of the current day. Sport data is deleted by these strings, and sleep
     * data by the same bounds converted through secToDate to milliseconds. Screen raise goes back
     * to false and brightness to 1, stored under the application context.
     */
    private void delLocalData() {
        Calendar calendar = Calendar.getInstance();
        String startTime = DateUtil.dateToDay(calendar.getTime())
                + " 00:00:00";
        String endTime = DateUtil.dateToDay(calendar.getTime())
                + " 23:59:59";
        Date start = DateUtil.secToDate(startTime);
        Date end = DateUtil.secToDate(endTime);
        SportDataOfflineHelper.delSportData(startTime, endTime);
        SleepDataOfflineHelper.delSleepData(start.getTime(), end.getTime());
        ConfigHelper.setSharePref(GlobalApp.getAppContext(),
                "setting", "SCREEN_RAISE", false);
        ConfigHelper.setSharePref(GlobalApp.getAppContext(),
                "setting", "SCREEN_BRIGHTNESS", 1);
    }

    /**
     * Binds the views, sets the title, wires both buttons and loads the binding flag. The title is
     * blanked for one value of server.customer, read from the raw server properties file.
     */
    private void initView() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.app_name);
        PropertiesUtil propUtil = new PropertiesUtil();
        propUtil.initResRawPropFile(
                this, R.raw.server);
        String customer = propUtil.getPropsObj().getProperty("server.customer", "");
        if ("hengbao".equals(customer)) {
            title.setText("");
        }
        btn_bind = (Button) findViewById(R.id.bt_bind);
        btn_unbind = (Button) findViewById(R.id.bt_remove);
        top_title_time = (TextView) findViewById(R.id.top_title_time);
        top_title_battery = (TextView) findViewById(R.id.top_title_battery);



        btn_bind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Binding continues in TurnOnBluetoothActivity. This screen finishes so it is not
                // left on the back stack.
                Intent mIntent = new Intent(SetUpDeviceActivity.this, TurnOnBluetoothActivity.class);
                startActivity(mIntent);
                SetUpDeviceActivity.this.finish();
            }
        });

        // Loads the stored binding state before any button is shown; testBinding, called from
        // onResume, then picks the visible button.
        PublicData.BindingPedometer = PublicData.isBindingPedometer(this, false);
        btn_unbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Unbinding needs confirmation; the negative button only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(SetUpDeviceActivity.this);
                builder.setTitle(R.string.remove_hint);
                builder.setPositiveButton(SetUpDeviceActivity.this.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();
                        // The HTTP request runs on a new thread, which keeps the main thread free
                        // to show the progress dialog.
                        new Thread(UnBindRunnable).start();
                    }
                });
                builder.setNegativeButton(SetUpDeviceActivity.this.getString(android.R.string.no), null);
                builder.show();
            }
        });
    }

    /**
     * Posts the unbind request and turns the parsed reply into one handler message. The URL comes
     * from server.bind.unbind in the raw server properties, with a built-in default when the key
     * is absent.
     */
    Runnable UnBindRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "---BindRunnable---");
            PropertiesUtil propUtil = new PropertiesUtil();
            propUtil.initResRawPropFile(SetUpDeviceActivity.this, R.raw.server);
            String bindurl = propUtil.getPropsObj().getProperty("server.bind.unbind", "http://app.example/sport/api/device_unbind");
            Log.d(TAG, "请求地址：" + bindurl);
            String bindmethod = "post";
            // Both ids come from the "setting" preferences: the user id through getCommonSharePref
            // and the device id through getSharePref. For example, user 42 and device A1 give
            // userId=42&watchId=A1.
            String uid = (String) ConfigHelper.getCommonSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String DeviceID = (String) ConfigHelper.getSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING);
            String param = "userId=" + uid + "&watchId=" + DeviceID;
            // The response body is read from mHttpUtil after httpReq returns, so these two calls
            // must stay in this order.
            int respondStatus = mHttpUtil.httpReq(bindmethod, bindurl, param);
            String respondBody = mHttpUtil.httpResponseResult;
            HttpResDataService resDataS = new HttpResDataService(SetUpDeviceActivity.this.getApplicationContext());
            int result = resDataS.commonParse(respondStatus, respondBody, "5");
            Log.i(TAG, "------------->>>:" + result);
            // commonParse result 0 means unbound. 1 and 7784 are reported as a server-side
            // failure, and every other value is shown as a network error. Nothing is reported
            // once onDestroy has cleared mHandler.
            Handler handler = mHandler;
            if (handler == null) {
                return;
            }
            switch (result) {
                case 0:
                    handler.obtainMessage(UnbindingSuccess, "UnBingOK!").sendToTarget();
                    break;
                case 1:
                case 7784:
                    handler.obtainMessage(UnbindingFail, "UnBindFail!").sendToTarget();
                    break;
                default:
                    handler.obtainMessage(NetWorkError, "UnBindFail!").sendToTarget();
                    break;
            }
        }
    };

    //电量变化广播
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        // Refreshes the battery percent and the clock on each battery-changed broadcast; other
        // actions are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Integer division truncates: level 45 of scale 60 gives 4500 / 60 = 75%. When the
                // extras are missing, level defaults to 0 and scale to 100, which gives 0%.
                int percent = level * 100 / scale;
                Log.d(TAG, "===电量：" + percent + "%");
                top_title_battery.setText(percent + "%");
                // The clock text is updated together with the battery, formatted as HH:mm.
                SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
                String date = sDateFormat.format(new Date());
                top_title_time.setText(date);
            }
        }
    };

    /**
     * Chooses which of the bind and unbind buttons is visible, and exactly one is shown. A
     * "result" extra of "REG" in the launching intent forces the bind button whatever
     * PublicData.BindingPedometer says. Otherwise the flag decides, and true shows unbind.
     */
    private void testBinding() {
        Bundle bundle = getIntent().getExtras();
        String rslt = "";
        if (bundle != null) {
            rslt = bundle.getString("result");
        }
        Log.d(TAG, "=========BindingPedometer flag:" + PublicData.BindingPedometer);
        Log.d(TAG, "=========result flag:" + rslt);
        if ("REG".equals(rslt)) {
            btn_unbind.setVisibility(View.GONE);
            btn_bind.setVisibility(View.VISIBLE);

        } else {
            if (!PublicData.BindingPedometer) {
                btn_unbind.setVisibility(View.GONE);
                btn_bind.setVisibility(View.VISIBLE);
            } else {
                btn_unbind.setVisibility(View.VISIBLE);
                btn_bind.setVisibility(View.GONE);

            }
        }
    }

    @Override
    protected void onResume() {
        // The state is reloaded from storage each time the screen returns, so a binding changed
        // elsewhere is reflected before the buttons are chosen.
        PublicData.BindingPedometer = PublicData.isBindingPedometer(this, false);
        Log.d(TAG, "bindeing =" + PublicData.BindingPedometer);
        testBinding();
        super.onResume();
        // Analytics session calls are paired: onResume here and onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    //返回按钮处理事件
    public void btn_return_clicked(View view) {
        // Returns to MainActivity with a tab index chosen from PublicData.Is2ActivityIndex. A
        // value of 3 opens index 2 with the settings key, and 2 opens index 1 with the remind key.
        // Any other value opens index 0 with an empty key and resets the shared value to 1. This
        // screen then finishes.
        Intent mIntent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        if (PublicData.Is2ActivityIndex == 3) {
            bundle.putString("dateType", "settings_item_key");
            bundle.putInt("index", 2);  //底部按钮点击的位置
            PublicData.Is2ActivityIndex = 3;
        } else if (PublicData.Is2ActivityIndex == 2) {
            bundle.putString("dateType", "remind_item_key");
            bundle.putInt("index", 1);  //底部按钮点击的位置
            PublicData.Is2ActivityIndex = 2;
        } else {
            bundle.putString("dateType", "");
            bundle.putInt("index", 0);  //底部按钮点击的位置
            PublicData.Is2ActivityIndex = 1;
        }
        mIntent.putExtras(bundle);
        startActivity(mIntent);
        finish();
    }

    @Override
    public void onDestroy() {
        Logger.w(TAG, "onDestroy()-->");
        // Pending messages are dropped and the handler is cleared, so a late result from a worker
        // thread neither posts nor shows dialogs on a destroyed activity.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Sets mIsBind, binds BluetoothLeService (creating it if needed) and registers
     * mGattUpdateReceiver for its GATT broadcasts. mBluetoothLeService stays null until
     * onServiceConnected runs.
     */
    public void bindLeService() {
        mIsBind = true;
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    //绑定到服务
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder, which works for a service running
            // in this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The handler cases and sendOrderToDevice check this field for null before using it.
            mBluetoothLeService = null;
        }
    };

    //处理各种Action的广播
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched as literal strings. Services-discovered leads to the first
            // command, and data-available hands the EXTRA_DATA bytes to parseBytesArray.
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action))    //连接Gatt
            {
                mConnected = true;
            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action))  //断开Gatt
            {
                mConnected = false;
            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action))   //有服务
            {
                getGattServiceAndSendData();

            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) //获取到设备发送的数据
            {
                byte[] buffer = intent.getByteArrayExtra("cn.l28t.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(buffer));

                parseBytesArray(buffer);    //解析数据
            }
        }
    };

    /**
     * Logs the frame's length and hex form, then matches 5-byte and 6-byte frames on their first
     * and third bytes.
     */
    private void parseBytesArray(byte[] bytes) {
        Logger.d(TAG, "===>>parseBytesArray");
        Logger.d(TAG, "===>>bytes.length:" + bytes.length);
        Logger.d(TAG, "===>>获取到的bytes:" + NumberUtils.bytes2HexString(bytes));

        if (bytes.length == 5) {
            if (bytes[0] == 0x6E) {
                if (bytes[2] == 0x00) {

                    if (bytes[4] == (byte) 0x8F) {
                    }
                }
            }
        }


        if (bytes.length == 6) {
            if (bytes[0] == 0x6E) {
                if (bytes[2] == 0x01) {
                }
            }
        }
    }


    /**
     * Runs after GATT services are discovered: it fetches the pedometer GATT service from
     * BluetoothLeService and sends order 11.
     */
    private void getGattServiceAndSendData() {
        mGattPedometerService = mBluetoothLeService.getPedometerGattService();

        Logger.i(TAG, "mGattPedometerService=" + mGattPedometerService
                + " Ch_1=" + mGattPedometerCharacteristic_1
                + " Ch_2=" + mGattPedometerCharacteristic_2);
        orderType = 11;
        sendOrderToDevice(orderType);
    }

    /**
     * Builds a command frame for orderType and hands it to BluetoothLeService. Nothing is sent
     * unless the service and both characteristics are set. Orders 1, 2, 18 and 11 are fixed
     * five-byte arrays, and orders 15 and 19 embed the date from one Calendar read at entry.
     */
    private void sendOrderToDevice(int orderType) {
        if (mBluetoothLeService != null && mGattPedometerCharacteristic_1 != null && mGattPedometerCharacteristic_2 != null) {
            Logger.i(TAG, "b================b>>>orderType:" + orderType);

            byte[] sendData = null;
            Calendar calendar = Calendar.getInstance();

            switch (orderType) {

                case 1:
                    sendData = new byte[]{
                            (byte) 0x6E,
                            (byte) 0x01,
                            (byte) 0x0F,
                            (byte) 0x01,
                            (byte) 0x8F
                    };
                    break;

                case 2:
                    sendData = new byte[]{
                            (byte) 0x6E,
                            (byte) 0x01,
                            (byte) 0x1B,
                            (byte) 0x01,
                            (byte) 0x8F
                    };
                    break;
                case 18:
                    sendData = new byte[]{
                            (byte) 0x6E,
                            (byte) 0x01,
                            (byte) 0x18,
                            (byte) 0x01,
                            (byte) 0x8F
                    };
                    break;

                // An eleven-byte frame: three leading bytes, then the year as two bytes (indexes 3
                // then 2 of intToByteArray), then month, day, hour, minute and second as one byte
                // each, then the final byte. Calendar months start at 0, hence the +1.
                case 15:           //同步时间
                    sendData = new byte[]{
                            (byte) 0x6E,
                            (byte) 0x01,
                            (byte) 0x15,
                            NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3],    //年
                            NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
                            NumberUtils.intToByteArray(calendar.get(Calendar.MONTH) + 1)[3],    //月
                            NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],    //天
                            NumberUtils.intToByteArray(calendar.get(Calendar.HOUR_OF_DAY))[3],    //时
                            NumberUtils.intToByteArray(calendar.get(Calendar.MINUTE))[3],    //分
                            NumberUtils.intToByteArray(calendar.get(Calendar.SECOND))[3],    //秒
                            (byte) 0x8F
                    };

                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Logger.i(TAG, "当前时间=" + s.format(calendar.getTime()));

                    break;


                // A twelve-byte frame: four leading bytes, then year, month and day encoded as in
                // order 15, then three fixed bytes and the final byte; no time of day is included.
                case 19:
                    sendData = new byte[]{
                            (byte) 0x6E,
                            (byte) 0x01,
                            (byte) 0x0B,
                            (byte) 0x00,
                            NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3],    //年
                            NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
                            NumberUtils.intToByteArray(calendar.get(Calendar.MONTH) + 1)[3],    //月
                            NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],    //天
                            NumberUtils.intToByteArray(0xAA)[3],
                            NumberUtils.intToByteArray(0x32)[3],
                            NumberUtils.intToByteArray(0x32)[3],
                            (byte) 0x8F
                    };
                    break;

                // This is the order that getGattServiceAndSendData sends.
                case 11:
                    sendData = new byte[]{
                            (byte) 0x6E,
                            (byte) 0x01,
                            (byte) 0x04,
                            (byte) 0x01,
                            (byte) 0x8F
                    };
                    break;

                default:
                    break;
            }
            mBluetoothLeService.sendDataToPedometer(sendData);

            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(sendData));
        }

    }


}
