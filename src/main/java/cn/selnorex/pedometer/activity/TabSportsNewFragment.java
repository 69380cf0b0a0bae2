/*
 * Shows today's totals against the user's goals, all read from the "setting" shared preferences by
 * showToday. The view is inflated and registered with EventBus once. It is refreshed on each
 * resume, on sync-ended and unbind messages, and on time-change events. It is unregistered in
 * onDestroy. The step, distance, calorie and sleep tiles open MainActivity on their day page with
 * a dateType and finish the hosting activity. The sync tile only posts message 4113 and stays put.
 */
package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apps.utils.ConfigHelper;

import cn.selnorex.pedometer.offlineModel.event.EventBusMessage;
import cn.selnorex.pedometer.offlineModel.event.EventTimeChange;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 运动主界面：今天的步数、里程、卡路里与目标的比较，最近同步时间与手环电量
 * <p>
 * Reads what SynBlueToothDataService stores at the end of a sync (TEMP_* and the top_hint keys);
 * steps, distance, calories and sleep each open their day page.
 */
public class TabSportsNewFragment extends Fragment implements View.OnClickListener {

    /**
     * Cleared on each path into device setup (from WelcomeActivity, LoginActivity and RegActivity).
     */
    public static boolean firstEnter = true;

    private View rootView;
    private TextView tvSteps, tvStepsGoal, tvDistance, tvDistanceGoal, tvCalories, tvCaloriesGoal;
    private TextView tvLastSync, tvBattery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once and then kept; FragmentTabAdapter shows and hides it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tab_sports_new_view, container, false);
            tvSteps = (TextView) rootView.findViewById(R.id.dash_steps_value);
            tvStepsGoal = (TextView) rootView.findViewById(R.id.dash_steps_goal);
            tvDistance = (TextView) rootView.findViewById(R.id.dash_distance_value);
            tvDistanceGoal = (TextView) rootView.findViewById(R.id.dash_distance_goal);
            tvCalories = (TextView) rootView.findViewById(R.id.dash_calories_value);
            tvCaloriesGoal = (TextView) rootView.findViewById(R.id.dash_calories_goal);
            tvLastSync = (TextView) rootView.findViewById(R.id.dash_last_sync);
            tvBattery = (TextView) rootView.findViewById(R.id.top_title_battery);
            rootView.findViewById(R.id.dash_steps).setOnClickListener(this);
            rootView.findViewById(R.id.dash_distance).setOnClickListener(this);
            rootView.findViewById(R.id.dash_calories).setOnClickListener(this);
            rootView.findViewById(R.id.dash_sleep).setOnClickListener(this);
            rootView.findViewById(R.id.dash_sync).setOnClickListener(this);
            // Registering only alongside the first inflation matches the single unregister in
            // onDestroy; EventBus throws if the same subscriber registers twice.
            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showToday();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncEvent(EventBusMessage message) {
        // 1000: a sync ended; 1001: the band was unbound.
        if (message.getCode() == 1000 || message.getCode() == 1001) {
            showToday();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChange(EventTimeChange event) {
        showToday();
    }

    private int intPref(String key, int def) {
        // A missing or non-positive value yields the default. A saved goal of 0 therefore shows as
        // the default goal, which also keeps percent from dividing by zero.
        Integer v = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", key, ConfigHelper.DATA_INT);
        return (v == null || v <= 0) ? def : v;
    }

    private String strPref(String key) {
        String v = (String) ConfigHelper.getSharePref(getActivity(), "setting", key, ConfigHelper.DATA_STRING);
        return v == null ? "" : v;
    }

    /**
     * Today's totals are the TEMP_* values when they were saved today, otherwise zero.
     */
    void showToday() {
        // EventBus can call this before the view exists or after the fragment detaches, when
        // getActivity() is null.
        if (rootView == null || getActivity() == null) {
            return;
        }
        // Stored totals count only when TEMP_SAVE_DATE equals today's date in this pattern, in the
        // default time zone. Yesterday's values show as zero after midnight.
        boolean today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equals(strPref("TEMP_SAVE_DATE"));
        int steps = today ? intPref("TEMP_DAYSTEP", 0) : 0;
        Float dis = (Float) ConfigHelper.getSharePref(getActivity(), "setting", "TEMP_DAYDIS", ConfigHelper.DATA_FLOAT);
        // A missing TEMP_DAYDIS reads as 0 meters.
        float meters = (today && dis != null) ? dis : 0f;
        // TEMP_DAYCAL holds the band's small calories, as sport_cal does; shown in kcal, rounded
        // half up as the calorie day page rounds them.
        int cal = today ? Math.round(intPref("TEMP_DAYCAL", 0) / 1000f) : 0;
        // Only "0" selects miles; any other or unset value shows kilometers. For example, 1609.344
        // m shows as 1.00 mi, while 2500 m shows as 2.50 km.
        boolean miles = "0".equals(strPref("heightunit"));
        float distance = miles ? meters / 1609.344f : meters / 1000f;

        int goalSteps = intPref("total_target_steps_key", 7000);
        // The distance goal has no unit of its own and is compared with the distance in whichever
        // unit is shown.
        int goalDistance = intPref("total_target_distance_key", 5);
        int goalCal = intPref("total_target_calories_key", 350);
        tvSteps.setText(String.valueOf(steps));
        // 3500 steps against the default goal of 7000 shows "50% / 7000".
        tvStepsGoal.setText(percent(steps, goalSteps) + " / " + goalSteps);
        tvDistance.setText(String.format("%.2f %s", distance, getString(miles ? R.string.dash_unit_mi : R.string.km)));
        tvDistanceGoal.setText(percent(distance, goalDistance) + " / " + goalDistance);
        tvCalories.setText(cal + " " + getString(R.string.dash_unit_kcal));
        tvCaloriesGoal.setText(percent(cal, goalCal) + " / " + goalCal);
        String date = strPref("top_hint_lastsynced_date_key");
        // "--" is shown until a sync has stored a date.
        tvLastSync.setText(getString(R.string.dash_last_sync) + " " + (date.length() == 0 ? "--" : date + " " + strPref("top_hint_lastsynced_time_key")));
        int battery = intPref("top_hint_battery_key", -1);
        // The -1 default leaves the text empty; a stored 0 is also treated as missing by intPref
        // and shows empty.
        tvBattery.setText(battery < 0 ? "" : battery + "%");
    }

    private static String percent(float value, int goal) {
        // Rounded to the nearest whole percent, with no upper cap. 3.2 against a goal of 5 gives
        // 64%, and 8000 steps against 7000 gives 114%.
        return Math.round(value * 100 / goal) + "%";
    }

    @Override
    public void onClick(View v) {
        String dateType;
        switch (v.getId()) {
            case R.id.dash_sync:
                // MainActivity starts SynBlueToothDataService on 4113 when a band is bound.
                SynBlueToothDataService.isNeedSynSleepData = true; // the user asks for the records too
                EventBus.getDefault().post(new EventBusMessage(4113));
                return;
            case R.id.dash_steps:
                dateType = "1101";
                break;
            case R.id.dash_distance:
                dateType = "2201";
                break;
            case R.id.dash_calories:
                dateType = "3301";
                break;
            default:
                // The sleep tile lands here; only the five tiles above have this listener.
                dateType = "4401";
                break;
        }
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("dateType", dateType);
        getActivity().startActivity(intent);
        // The hosting activity is replaced rather than kept underneath, so back from the day page
        // does not return here.
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
    }
}
