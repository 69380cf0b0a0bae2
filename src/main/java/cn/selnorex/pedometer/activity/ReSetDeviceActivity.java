/*
 * Lets the user reset the paired pedometer band over Bluetooth LE and, when the band reports
 * success, clears today's local sport and sleep records and several cached settings. Each onResume
 * binds BluetoothLeService, which then connects to the MAC stored under "setting"/"MAC_KEY", and
 * registers a GATT broadcast receiver; onStop undoes both and closes the service. A confirmation
 * dialog and a Bluetooth-enabled check lead to ReSetDevice, which sends the reset frame and posts
 * a timeout. The receiver turns the band's reply into RESET_OK or RESET_ERROR for the handler.
 * IsSyning, isAlreadyReturn and Randomcode are shared by the send path and the handler, so a late
 * timeout from an answered attempt shows nothing.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;

import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.offlineModel.DateUtil;
import cn.selnorex.pedometer.offlineModel.SleepDataOfflineHelper;
import cn.selnorex.pedometer.offlineModel.SportDataOfflineHelper;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class ReSetDeviceActivity extends Activity {
    private static final String TAG = "ReSetDeviceActivity";
    private Button btn_reset = null;
    private String mDeviceAddress;
    //控制指令类型
    private int orderType = 0;
    private static final int REQUEST_ENABLE_BT = 3111;
    private BluetoothLeService mBluetoothLeService;
    private boolean mIsBind = false;
    /**
     * Message codes the handler switches on. The receiver posts OK and ERROR; ReSetDevice posts
     * the delayed TIMEOUT.
     */
    private final int RESET_OK = 0x3221;
    private final int RESET_ERROR = 0x3222;
    private final int RESET_TIMEOUT = 0x3223;
    /**
     * 20 * 1000 ms, so the timeout fires 20 seconds after the command is sent.
     */
    private final static long MAXSYNTIME = 20 * 1000;
    /**
     * True from a sent command until an outcome reaches the handler, so ReSetDevice ignores
     * presses in between.
     */
    private Boolean IsSyning = false;
    private int retValue = 0;
    /**
     * Seeded with the fixed value 25 in onCreate, so every new instance of this activity produces
     * the same sequence of codes.
     */
    private Random rand = null;
    /**
     * Tags each timeout message, so the handler can tell whether a timeout belongs to the current
     * attempt.
     */
    private int Randomcode = 0;

    private ProgressDialog mProgressDialog = null;
    private AlertDialog.Builder builder = null;

    private boolean isNeedConnect = false;
    /**
     * Set when the band's reply is handled, so the timeout for that attempt does nothing.
     */
    private boolean isAlreadyReturn = false;

    private Handler mhander = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Messages that arrive after onDestroy are dropped, so no dialog opens on a gone
            // screen; while it is only stopped they still end the reset.
            if (!isDestroyed()) {
                switch (msg.what) {

                    case RESET_ERROR:
                        isAlreadyReturn = true;
                        IsSyning = false;
                        closeProgressDiag();
                        builder = new AlertDialog.Builder(ReSetDeviceActivity.this);
                        builder.setTitle(R.string.tips);
                        builder.setMessage(R.string.setting_failed);
                        builder.setPositiveButton(getString(android.R.string.ok), null);
                        builder.show();
                        break;
                    case RESET_OK:
                        // Local data is cleared only on a success reply, before the dialog is
                        // shown.
                        delLocalData();
                        isAlreadyReturn = true;
                        IsSyning = false;
                        closeProgressDiag();
                        builder = new AlertDialog.Builder(ReSetDeviceActivity.this);
                        builder.setTitle(R.string.tips);
                        builder.setMessage(R.string.success);
                        builder.setPositiveButton(getString(android.R.string.ok), null);
                        builder.show();
                        break;
                    case RESET_TIMEOUT:
                        // Example: an attempt tagged 4321 is answered, and a new attempt draws
                        // 812. The old timeout still carries 4321, does not match 812, and is
                        // dropped.
                        if (msg.arg1 == Randomcode && !isAlreadyReturn) {
                            IsSyning = false;
                            closeProgressDiag();
                            builder = new AlertDialog.Builder(ReSetDeviceActivity.this);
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

    /**
     * Dismisses the dialog but keeps the instance, so ShowProgressDiag can show it again.
     */
    private void closeProgressDiag() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    // 连接蓝牙触发的函数
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The reset frame can only be sent once this has set mBluetoothLeService. The MAC is
            // read again here, at connect time.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mDeviceAddress = (String) ConfigHelper.getSharePref(ReSetDeviceActivity.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    public void onStop() {
        // The flag pairs this teardown with bindLeService, so unbind and unregister run once per
        // bind. Unregistering a receiver that is not registered would throw
        // IllegalArgumentException.
        if (mIsBind) {

            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null) {
                // Closing the service drops the band connection whenever the screen is left.
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }
        super.onStop();
    }


    /**
     * Removes today's data only. Sport rows are deleted by the two "day 00:00:00"/"day 23:59:59"
     * strings, and sleep rows by the same bounds converted to epoch milliseconds.
     */
    private void delLocalData() {
        Calendar start = Calendar.getInstance();
        String startTimeStr = DateUtil.dateToDay(start.getTime()) + " 00:00:00";
        String endTimeStr   = DateUtil.dateToDay(start.getTime()) + " 23:59:59";

        Date startDate      = DateUtil.secToDate(startTimeStr);
        Date endDate 		= DateUtil.secToDate(endTimeStr);

        SportDataOfflineHelper.delSportData(startTimeStr, endTimeStr);
        SleepDataOfflineHelper.delSleepData(startDate.getTime(), endDate.getTime());
      /*清空保存在sharedPref里面的缓存数据*/
        ConfigHelper.setSharePref(GlobalApp.getAppContext(),"setting", "TEMP_DAYSTEP", 0);
        // Resets the cached daily totals to zero and the cached sleep string to empty, sets
        // SCREEN_RAISE to false and SCREEN_BRIGHTNESS to 1.
        ConfigHelper.setSharePref(GlobalApp.getAppContext(), "setting", "TEMP_DAYDIS", 0f);
        ConfigHelper.setSharePref(GlobalApp.getAppContext(),"setting", "TEMP_DAYCAL", 0);
        ConfigHelper.setSharePref(GlobalApp.getAppContext(), "setting", "TEMP_DAYSLEEP", "");
        ConfigHelper.setSharePref(GlobalApp.getAppContext(),"setting", "SCREEN_RAISE",false);
        ConfigHelper.setSharePref(GlobalApp.getAppContext(),"setting", "SCREEN_BRIGHTNESS",1);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_device_view);
        initView();
        rand = new Random(25);
        mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);

    }

    private void ShowProgressDiag() {
        if (mProgressDialog == null) {
            // The dialog is cancelable, so the back key can close it. IsSyning stays true until a
            // reply or the timeout arrives.
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.syndata), true, true);
        } else {
            mProgressDialog.show();
        }
        // Touches outside the dialog do not close it; only back, a reply or the timeout do.
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Starts a reset unless one is already running. The band's reply posts RESET_OK, on which the
     * handler clears today's local data, or RESET_ERROR. A 20 s timeout tagged with the current
     * Randomcode is posted too. If the service is not bound yet, the flags and Randomcode keep
     * their old values and sendOrderToDevice sends nothing.
     */
    private void ReSetDevice() {//发出重置命令，等待设备回复
        if (!IsSyning) {//未在同步中
            ShowProgressDiag();
            if (mBluetoothLeService != null) {
                isNeedConnect = true;
                isAlreadyReturn = false;
                IsSyning = true;
                Randomcode = rand.nextInt(10000);
            }
            // retValue and orderType are set on every press, whether or not the service is bound.
            retValue = 0;
            orderType = 1;
            sendOrderToDevice(orderType);
            // The timeout is posted even when unbound. On a first press before binding, Randomcode
            // is still 0 and isAlreadyReturn is false, so this message matches and shows the
            // failure dialog after 20 s.
            Message msg = Message.obtain();
            msg.arg1 = Randomcode;
            msg.what = RESET_TIMEOUT;
            mhander.sendMessageDelayed(msg, MAXSYNTIME);
        }
    }

    private void initView() {
        ((TextView) findViewById(R.id.title)).setText(R.string.app_name);
        btn_reset = (Button) findViewById(R.id.bt_rest);
        btn_reset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reset runs only after the user confirms; "no" just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(ReSetDeviceActivity.this);
                builder.setTitle(R.string.reset_hint);
                builder.setMessage(R.string.reset_warning);
                builder.setNegativeButton(getString(android.R.string.no), null);
                builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        // A null adapter means the device has no Bluetooth, so the flow stops with
                        // a toast.
                        if (mBluetoothAdapter == null) {
                            Toast.makeText(ReSetDeviceActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!mBluetoothAdapter.isEnabled()) {
                            //打开蓝牙设备
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // With Bluetooth off, the system is asked to enable it. The reset then
                            // resumes in onActivityResult, only if the user agrees.
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                            return;
                        }
                        ReSetDevice();
                    }
                });
                builder.show();
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // Binding is redone on every resume because onStop always releases the service and the
        // receiver.
        bindLeService();
        MobclickAgent.onResume(this);
    }

    ;

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void btn_return_clicked(View view) {
        finish();
    }

    public void onDestroy() {
        Logger.w(TAG, "onDestroy()-->");
        super.onDestroy();
    }

    ;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A refusal shows a hint and returns before super. Acceptance starts the reset, and other
        // request codes go straight to super.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
            return;
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            //蓝牙已打开，执行重置
            ReSetDevice();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    ;

    public void bindLeService() {
        mIsBind = true;
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection,
                BIND_AUTO_CREATE);
        // The filter comes from the service, so this receiver hears exactly the actions that
        // service lists.
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            // These action strings must equal the ones BluetoothLeService broadcasts, or the
            // branches never match.
            if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "Connected......................");
            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "DisConnected......................");
            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "DISCOVERD......................");
                // The connection broadcasts here are only logged. The reset result comes from the
                // band's reply below.
                if (SynBlueToothDataService.isInAutoSynMode) {
                }

            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                // The raw notification bytes the service forwards from the band.
                byte[] buffer = intent.getByteArrayExtra("cn.l28t.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(buffer));
                // The band answers the reset with 6E 01 01 11 status 8F; status 0 means done.
                if (buffer.length == 6 && buffer[2] == 1 && buffer[3] == 17) {
                    // A status byte of 0 gives RESET_OK; any other value gives RESET_ERROR.
                    mhander.sendEmptyMessage(buffer[4] == 0 ? RESET_OK : RESET_ERROR);
                }
            }
        }
    };

    //发送命令到蓝牙
    private void sendOrderToDevice(int orderType) {
        // Nothing is sent while unbound; the caller's timeout still ends the attempt.
        if (mBluetoothLeService != null) {
            Logger.i(TAG, "b================b>>>orderType:" + orderType);
            byte[] order = null;
            // Only orderType 1 has a frame in this switch.
            switch (orderType) {
                case 1://重置
                    order = new byte[]{110, 1, 17, 1, -113};
                    break;
            }
            // The send returns without a result. The answer arrives later as ACTION_DATA_AVAILABLE
            // in mGattUpdateReceiver.
            mBluetoothLeService.sendDataToPedometer(order);
            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(order));
        }
    }
}
