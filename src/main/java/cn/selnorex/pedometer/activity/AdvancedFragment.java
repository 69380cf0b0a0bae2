/*
 * Runs two band requests under one scheme. A request sets orderType, shows the progress dialog and
 * starts an MTimer task. onPreEvent arms a Handler timeout, and onStartEvent posts the sync event
 * or writes the switch frame. The request ends when EventBus code 1000 arrives (sync), when the
 * GATT receiver sees the acknowledgement (switch), or when the timeout fires. Each of these clears
 * orderType and closes the dialog. The receiver and the service binding exist only between
 * onResume and onPause.
 */
package cn.selnorex.pedometer.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.MTimer;
import apps.utils.PublicData;

import cn.selnorex.pedometer.offlineModel.event.EventBusMessage;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 高级设置：与手环同步、自动睡眠开关、保持连接、重置手环、设备绑定
 * <p>
 * Row clicks go to AdvancedRowClickListener, whose confirm dialogs hand back through
 * SyncDialogListener (orderType 9, a sync) and SleepSwitchDialogListener (setAutoSleepSw). The
 * auto-sleep switch goes to the band as 6E 01 35 on/off 8F and is kept once the band acknowledges
 * it (6E 01 01 35 00 8F), the way NotificationFragment keeps its switches.
 */
public class AdvancedFragment extends Fragment {

    /**
     * Handler message ids, kept separate so ending one request does not cancel the other's
     * timeout.
     */
    private static final int SYNC_TIMEOUT = 4120;
    private static final int SLEEP_SW_TIMEOUT = 4121;
    /**
     * Time limits in milliseconds: 60 s for a sync and 15 s for the switch.
     */
    private static final int MAXSYNTIME = 60000;
    private static final int MAXSETTIME = 15000;

    private View rootView;
    private ProgressDialog mProgressDialog;
    /** 9: sync the band's data (SyncDialogListener); 10: the auto-sleep switch. */
    int orderType = 0;
    /**
     * Package-visible because AdvancedRowClickListener reads its checked state to word the dialog.
     */
    CheckBox cbxSleepSW;
    /**
     * The state asked of the band, held until the acknowledgement so the receiver can store it.
     */
    private boolean sleepSwOn;
    private BluetoothLeService mBluetoothLeService;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clearing orderType makes a late reply fall through the checks in onSyncEvent and the
            // receiver.
            if (msg.what == SYNC_TIMEOUT || msg.what == SLEEP_SW_TIMEOUT) {
                orderType = 0;
                closeProgressDiag();
                Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * onPreEvent arms the timeout; onStartEvent carries out the current orderType.
     */
    MTimer.OnTaskEventListener listener = new MTimer.OnTaskEventListener() {
        @Override
        public void onPreEvent() {
            // Any orderType other than 9 uses the switch timeout; the earlier message is removed
            // first so only one is pending.
            int timeout = orderType == 9 ? SYNC_TIMEOUT : SLEEP_SW_TIMEOUT;
            mHandler.removeMessages(timeout);
            mHandler.sendEmptyMessageDelayed(timeout, orderType == 9 ? MAXSYNTIME : MAXSETTIME);
        }

        @Override
        public void onStartEvent() {
            if (orderType == 9) {
                // MainActivity starts SynBlueToothDataService on 4113; it posts 1000 when done.
                SynBlueToothDataService.isNeedSynSleepData = true; // the user asks for the records too
                EventBus.getDefault().post(new EventBusMessage(4113));
            } else if (orderType == 10 && mBluetoothLeService != null) {
                mBluetoothLeService.sendDataToPedometer(new byte[]{0x6E, 0x01, 0x35, (byte) (sleepSwOn ? 1 : 0), (byte) 0x8F});
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and returned again on later calls, so the EventBus registration
        // is made only once and is undone in onDestroy.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.advanced_view, container, false);
            ((TextView) rootView.findViewById(R.id.title)).setText(R.string.advanced_setting1);
            cbxSleepSW = (CheckBox) rootView.findViewById(R.id.advanced_auto_sleep);
            // Boolean.TRUE.equals treats a missing or non-boolean value as unchecked.
            cbxSleepSW.setChecked(Boolean.TRUE.equals(ConfigHelper.getSharePref(getActivity(), "setting", "AUTO_SLEEP_KEY", ConfigHelper.DATA_BOOLEAN)));
            CheckBox alwaysOn = (CheckBox) rootView.findViewById(R.id.advanced_always_on);
            alwaysOn.setChecked(Boolean.TRUE.equals(ConfigHelper.getSharePref(getActivity(), "setting", "ALWAYS_ON_KEY", ConfigHelper.DATA_BOOLEAN)));
            // MyPushMsgService syncs on its timer while ALWAYS_ON_KEY is set and a band is bound.
            alwaysOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stored as soon as it is toggled, with no exchange with the band.
                    ConfigHelper.setSharePref(getActivity(), "setting", "ALWAYS_ON_KEY", isChecked);
                }
            });
            AdvancedRowClickListener rowClick = new AdvancedRowClickListener(this);
            int[] rows = {R.id.advanced_sync, R.id.advanced_auto_sleep_row, R.id.advanced_reset, R.id.advanced_device};
            // One listener serves all four rows and tells them apart by view id.
            for (int id : rows) {
                rootView.findViewById(id).setOnClickListener(rowClick);
            }
            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A reply that arrives while the page is paused goes unseen, and its request then ends
        // with the timeout.
        getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
        getActivity().bindService(new Intent(getActivity(), BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mGattUpdateReceiver);
        getActivity().unbindService(mServiceConnection);
        // Cleared so that onStartEvent skips the write instead of using an unbound service.
        mBluetoothLeService = null;
        super.onPause();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The service connects only when a MAC is saved; a missing or empty one leaves it
            // unconnected.
            String mac = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
            if (mac != null && mac.length() > 0) {
                mBluetoothLeService.connect(mac);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /** The band's acknowledgement of the auto-sleep frame keeps the new state. */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] b = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
            // Only a 6-byte frame with 01 35 at indexes 2 and 3, received while the switch is
            // pending, counts; for example 6E 01 01 35 00 8F passes and reaches the b[4] check.
            if (orderType != 10 || b == null || b.length != 6 || b[2] != 0x01 || b[3] != 0x35) {
                return;
            }
            orderType = 0;
            mHandler.removeMessages(SLEEP_SW_TIMEOUT);
            closeProgressDiag();
            // A status of 0 keeps the new state; any other value leaves the preference and the
            // checkbox as they were.
            if (b[4] == 0x00) {
                ConfigHelper.setSharePref(getActivity(), "setting", "AUTO_SLEEP_KEY", sleepSwOn);
                // The checkbox changes only here, so it shows what the band accepted.
                cbxSleepSW.setChecked(sleepSwOn);
                Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Passing null drops every pending timeout, so no toast runs after the fragment is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncEvent(EventBusMessage message) {
        // A 1000 that arrives with no sync pending, for example after a timeout, is ignored.
        if (message.getCode() == 1000 && orderType == 9) {
            orderType = 0;
            mHandler.removeMessages(SYNC_TIMEOUT);
            closeProgressDiag();
            Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog is created once and reused; nothing is shown when the fragment is detached.
     */
    void showProressDiag() {
        if (getActivity() == null) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = DialogUtil.comProDialog(getActivity(), getString(R.string.app_name), getString(R.string.syndata));
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.show();
    }

    private void closeProgressDiag() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Sends the auto-sleep choice to the bound band; the switch and AUTO_SLEEP_KEY change when the
     * band acknowledges it.
     */
    void setAutoSleepSw(boolean on) {
        // When no band is bound, nothing is sent and nothing changes.
        if (!PublicData.isBindingPedometer(getActivity(), 3)) {
            return;
        }
        // Set before startTask because the timer listener reads both sleepSwOn and orderType.
        sleepSwOn = on;
        orderType = 10;
        showProressDiag();
        MTimer.startTask(listener);
    }
}
