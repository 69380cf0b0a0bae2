package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.greenrobot.eventbus.EventBus;

import cn.selnorex.pedometer.offlineModel.event.EventBusMessage;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * 睡眠模式：开启时 isInSleepMode 为真，结束后回到睡眠天界面
 */
public class StartSleepActivity extends Activity {

    /**
     * True while the sleep mode screen is on; the sleep pages clear it when built.
     */
    public static boolean isInSleepMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_sleep_view);
        isInSleepMode = true;
        findViewById(R.id.sleep_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSleep();
            }
        });
    }

    private void stopSleep() {
        isInSleepMode = false;
        // The band is asked for the night just ended: a sync that pulls the sleep records,
        // started by the main screen below when a band is bound.
        SynBlueToothDataService.isNeedSynSleepData = true;
        EventBus.getDefault().post(new EventBusMessage(4113));
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("dateType", "4401");
        // Replaces the main screen below, which still shows the page sleep mode was started from.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }
}
