/*
 * Pushes the user's profile to a band over BluetoothLeService and reports the outcome as an
 * activity result. onCreate first sets the failure result, registers the GATT receiver, binds the
 * service and arms a 15 second timeout. The service connection then connects to the mac extra.
 * After services are discovered, the receiver sends the personal-info frame. Once that is
 * acknowledged, it sends the format frame and waits for its acknowledgement. The step field keeps
 * the two frames in order. Success is the only path that replaces the failure result, so the
 * timeout, the back key and any other finish report 1112.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;

import apps.utils.ConfigHelper;
import apps.utils.NumberUtils;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * 同步个人信息到手环
 * <p>
 * Started for a result by the profile page with the extras mac, sex, height (cm), weight (kg),
 * year, month, day and unit. Sends the personal-info frame 0x0C and then the unit in the format
 * frame 0x34; both acknowledged gives result 333, anything else 1112.
 */
public class SynBaseInfoActivity extends Activity {

    private static final int RESULT_DATA_LOADED = 333;
    private static final int RESULT_FAILED = 1112;
    /**
     * Timeout in milliseconds; when it fires, finish() leaves the failure result in place.
     */
    private static final int TIMEOUT = 15000;

    private BluetoothLeService mBluetoothLeService;
    /** 1 while waiting for the 0x0C ack, 2 for the 0x34 ack. */
    private int step = 0;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syn_base_info_view);
        // Set before anything is sent, so every exit other than the final acknowledgement reports
        // failure.
        setResult(RESULT_FAILED);
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, TIMEOUT);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // An already connected band only repeats the ready broadcast.
            mBluetoothLeService.connect(getIntent().getStringExtra("mac"));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Parses through float and truncates toward zero, so "170.9" gives 170. A null or non-numeric
     * extra falls back to def, because both parse failures land in the catch.
     */
    private static int intExtra(String s, int def) {
        try {
            return (int) Float.parseFloat(s);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 0x6E 0x01 0x0C sex yearLo yearHi month day height(cm) weightLo weightHi 0x8F, the weight in
     * hundredths of a kg.
     */
    private byte[] personalInfo() {
        Intent in = getIntent();
        int year = intExtra(in.getStringExtra("year"), 1982);
        int weight;
        try {
            // The weight is converted to hundredths of a kilogram and rounded: "72.5" gives 7250.
            // A missing or bad extra gives 7500, that is 75 kg.
            weight = (int) Math.round(Double.parseDouble(in.getStringExtra("weight")) * 100);
        } catch (Exception e) {
            weight = 7500;
        }
        // Sex is 1 only for the exact string "1"; null or anything else sends 0. Month, day and
        // height default to 1, 1 and 170. The cast keeps the low eight bits, so a height of 170 is
        // sent as 0xAA.
        return new byte[]{0x6E, 0x01, 0x0C, (byte) ("1".equals(in.getStringExtra("sex")) ? 1 : 0),
                NumberUtils.intToByteArray(year)[3], NumberUtils.intToByteArray(year)[2],
                (byte) intExtra(in.getStringExtra("month"), 1), (byte) intExtra(in.getStringExtra("day"), 1),
                (byte) intExtra(in.getStringExtra("height"), 170),
                NumberUtils.intToByteArray(weight)[3], NumberUtils.intToByteArray(weight)[2], (byte) 0x8F};
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // step == 0 means the first services-discovered broadcast only triggers a send. The
            // null check covers a broadcast that arrives before binding completes, because the
            // receiver is registered first.
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action) && step == 0 && mBluetoothLeService != null) {
                step = 1;
                mBluetoothLeService.sendDataToPedometer(personalInfo());
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                byte[] b = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                // Only 6-byte replies with 0x01 at index 2 and status 0x00 at index 4 count as
                // acknowledgements. A nonzero status is ignored, so that attempt ends at the
                // timeout with failure.
                if (b == null || b.length != 6 || b[2] != 0x01 || b[4] != 0x00) {
                    return;
                }
                // Matching both the step and the echoed command at index 3 keeps the order. A 0x34
                // acknowledgement that arrives while still at step 1 is ignored.
                if (step == 1 && b[3] == 0x0C) {
                    step = 2;
                    // Any value other than "12", including an unset preference, means 24-hour
                    // format.
                    boolean is24H = !"12".equals(ConfigHelper.getSharePref(SynBaseInfoActivity.this, "setting", "time_format_key", ConfigHelper.DATA_STRING));
                    // The last argument is true only when the unit extra is 1, which is also its
                    // default when absent.
                    mBluetoothLeService.sendDataToPedometer(TimeFormatFragment.getTimeorderBytesWithUnit(
                            SynBaseInfoActivity.this, is24H, false, false, 0, getIntent().getIntExtra("unit", 1) == 1));
                } else if (step == 2 && b[3] == 0x34) {
                    // Qualified because BroadcastReceiver declares its own setResult methods,
                    // which hide the activity's ones inside this inner class.
                    SynBaseInfoActivity.this.setResult(RESULT_DATA_LOADED);
                    finish();
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending timeout so it cannot call finish after destruction. The receiver and
        // service bound in onCreate are released here in turn.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
    }
}
