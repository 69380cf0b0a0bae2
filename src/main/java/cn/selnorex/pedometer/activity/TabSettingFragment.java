/*
 * Builds the settings list once and routes each tap. ROWS and DATE_TYPES are parallel arrays. A
 * row opens MainActivity with the dateType at the same index plus index 2, then finishes the
 * hosting activity with a slide transition. The device row goes to SetUpDeviceActivity instead.
 * The logout row clears the stored credentials and restarts the task at the welcome screen.
 */
package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;

import cn.selnorex.pedometer.config.NetConfig;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * 设置列表：每一项以 dateType 打开 MainActivity 中对应的设置页面
 */
public class TabSettingFragment extends Fragment implements View.OnClickListener {

    /** Row ids and the dateType each one opens (index 2, the settings slot). */
    private static final int[] ROWS = {R.id.setting_my_profile, R.id.setting_goals, R.id.setting_timeformat,
            R.id.setting_notifi, R.id.setting_advanced, R.id.setting_help, R.id.setting_faq, R.id.setting_about};
    /**
     * Must stay the same length and order as ROWS, eight entries each. A new row needs its key
     * inserted at the matching position, or a tap opens the wrong page.
     */
    private static final String[] DATE_TYPES = {"settings_my_profile_item_key", "settings_goals_item_key",
            "settings_timeformat_item_key", "settings_notifi_item_key", "settings_advanced_settings_item_key",
            "settings_help_item_key", "settings_about_faq_item_key", "settings_about_us_item_key"};

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so listeners are attached only on the first call and later
        // calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tab_setting_view, container, false);
            for (int id : ROWS) {
                rootView.findViewById(id).setOnClickListener(this);
            }
            rootView.findViewById(R.id.setting_device).setOnClickListener(this);
            rootView.findViewById(R.id.setting_logout).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.setting_device) {
            // SetUpDeviceActivity's back returns to the settings tab for index 3.
            PublicData.Is2ActivityIndex = 3;
            startActivity(new Intent(getActivity(), SetUpDeviceActivity.class));
            getActivity().finish();
            return;
        }
        if (v.getId() == R.id.setting_logout) {
            logout();
            return;
        }
        // The row's index picks its key: setting_goals at index 1 opens "settings_goals_item_key".
        // An id not in ROWS does nothing.
        for (int i = 0; i < ROWS.length; i++) {
            if (ROWS[i] == v.getId()) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("dateType", DATE_TYPES[i]);
                intent.putExtra("index", 2);
                startActivity(intent);
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                return;
            }
        }
    }

    /**
     * Drops the token and the saved password, then opens the welcome screen with "noautologin",
     * so it waits for the register and login buttons.
     */
    private void logout() {
        NetConfig.clearAccessToken();
        ConfigHelper.setSharePref(getActivity(), "setting", "login_password_key", "");
        Intent intent = new Intent(getActivity(), WelcomeActivity.class);
        intent.putExtra("noautologin", 1);
        // Clearing the task removes every activity beneath, so back cannot return to screens of
        // the logged-out account.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }
}
