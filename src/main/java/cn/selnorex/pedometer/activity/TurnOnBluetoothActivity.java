/*
 * Binds a band to the user's account: the user enters the band's 20-character id, which is stored
 * in the settings before BluetoothLeService is bound and asked to connect. A services-discovered
 * broadcast then sends the binding to the server on a worker thread, and the reply, posted back to
 * the main thread, either opens MainActivity or shows an error and clears the stored id and MAC.
 * An EventBus message saying the band was not found ends the attempt the same way. The receiver
 * and service are set up only on the first attempt and released in onDestroy.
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
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.offlineModel.event.EventBusMessage;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 打开蓝牙并绑定手环
 * <p>
 * The band's 20-character id is kept in CURRENT_BIND_ID_ITEM; BluetoothLeService then scans for
 * the band whose name ends in the id's last five characters, stores its MAC_KEY and connects.
 * Once connected the binding is recorded on the server (server.bind.bind) and the main screen
 * opens. A band not found, or a server refusal, clears both again.
 */
public class TurnOnBluetoothActivity extends Activity {

    /**
     * Request code for the enable-Bluetooth prompt, checked in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;
    private EditText etDeviceId;
    private ProgressDialog mProgressDialog;
    /**
     * True once the receiver is registered and the service bound; later attempts reuse them, and
     * onDestroy releases them only when it is set.
     */
    private boolean mIsBind = false;
    /** Set once the band is connected, so a repeated ready broadcast binds only once. */
    private boolean mConnected = false;
    /**
     * Brings the server result back to the main thread; onDestroy drops its pending posts.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.turn_on_bluetooth_view);
        ((TextView) findViewById(R.id.title)).setText(R.string.bind_title);
        etDeviceId = (EditText) findViewById(R.id.bind_device_id);
        findViewById(R.id.bind_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBind();
            }
        });
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without Bluetooth finishes before EventBus registration, which is why onDestroy
        // checks isRegistered first.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // Nothing starts once Bluetooth is on; the user still has to press the bind button.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refusal only shows a hint; the next bind press asks again if Bluetooth is still off.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK) {
            Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
        }
    }

    private void startBind() {
        // Trimmed and upper-cased; only the length is checked, so 19 or 21 characters are refused.
        String id = etDeviceId.getText().toString().trim().toUpperCase();
        if (id.length() != 20) {
            Toast.makeText(this, R.string.bind_id_length, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }
        // BluetoothLeService.connect("") scans for the id kept here.
        ConfigHelper.setSharePref(this, "setting", "CURRENT_BIND_ID_ITEM", id);
        // The old MAC is cleared, so a MAC found after this point belongs to the new id.
        ConfigHelper.setSharePref(this, "setting", "MAC_KEY", "");
        // Reset so the broadcast and EventBus handlers act on this attempt.
        mConnected = false;
        mProgressDialog = DialogUtil.comProDialog(this, getString(R.string.app_name), getString(R.string.bind_searching));
        // The showing dialog also gates the handlers: broadcasts and not-found messages are
        // ignored once it is dismissed.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
        // With the service already connected it searches again at once; while the first binding is
        // still pending nothing more starts, and onServiceConnected will search for the id just
        // stored.
        if (mIsBind && mBluetoothLeService != null) {
            mBluetoothLeService.connect("");
        } else if (!mIsBind) {
            mIsBind = true;
            // Registered before binding, so the receiver is in place when onServiceConnected calls
            // connect.
            registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
            bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Connects as soon as the service is bound, so the first attempt needs no second
            // press.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.connect("");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the services-discovered action counts, and only while an attempt is in progress
            // and not yet connected.
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction()) && !mConnected
                    && mProgressDialog != null && mProgressDialog.isShowing()) {
                // Set before the thread starts, so repeated broadcasts send only one server
                // request.
                mConnected = true;
                new Thread(bindRunnable).start();
            }
        }
    };

    /**
     * BluetoothLeService posts 1002 when its scan ends without the band.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBandEvent(EventBusMessage message) {
        // A not-found message after connection, or with no attempt showing, is ignored.
        if (message.getCode() == 1002 && !mConnected && mProgressDialog != null && mProgressDialog.isShowing()) {
            failed(R.string.no_found_device);
        }
    }

    /**
     * Records the binding on the server, off the main thread.
     */
    private final Runnable bindRunnable = new Runnable() {
        @Override
        public void run() {
            PropertiesUtil propUtil = new PropertiesUtil();
            // The endpoint comes from the raw server properties, with a built-in fallback when
            // server.bind.bind is missing.
            propUtil.initResRawPropFile(TurnOnBluetoothActivity.this, R.raw.server);
            String url = propUtil.getPropsObj().getProperty("server.bind.bind", "http://app.example/sport/api/device_bind");
            String uid = (String) ConfigHelper.getCommonSharePref(TurnOnBluetoothActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String deviceId = ConfigHelper.GetBind_DN(TurnOnBluetoothActivity.this);
            HttpUtil httpUtil = new HttpUtil(TurnOnBluetoothActivity.this);
            int status = httpUtil.httpReq("post", url, "userId=" + uid + "&watchId=" + deviceId);
            // The handler below treats 0 from commonParse as success, a negative code as a network
            // error and any other code as a refusal.
            final int result = new HttpResDataService(getApplicationContext()).commonParse(status, httpUtil.httpResponseResult, "5");
            // Dialogs and activity changes belong on the main thread, so the result is posted back
            // through mHandler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (result == 0) {
                        bound();
                    } else {
                        failed(result < 0 ? R.string.NetWorkError : R.string.setting_failed);
                    }
                }
            });
        }
    };

    private void bound() {
        closeProgressDialog();
        PublicData.BindingPedometer = true;
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void failed(int message) {
        closeProgressDialog();
        // Clearing both leaves no band recorded after a failure; mConnected is reset by the next
        // startBind.
        ConfigHelper.setSharePref(this, "setting", "CURRENT_BIND_ID_ITEM", "");
        ConfigHelper.setSharePref(this, "setting", "MAC_KEY", "");
        new AlertDialog.Builder(this).setTitle(R.string.tips).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Back returns to device setup.
     */
    public void btn_return_clicked(View view) {
        // Back always goes to SetUpDeviceActivity and closes this screen.
        startActivity(new Intent(this, SetUpDeviceActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Released only if startBind set them up; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if (mIsBind) {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
            mIsBind = false;
        }
        // Drops a server result that was posted but has not run yet.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
