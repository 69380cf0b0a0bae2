/*
 * Text page that shows the app name and, on a second line, the installed version name read from
 * the package manager.
 */
package cn.selnorex.pedometer.activity;

import android.content.pm.PackageManager;

import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * 关于：应用名称与版本
 */
public class AboutAppActivity extends TextPageFragment {

    public AboutAppActivity() {
        super(R.string.about_title);
    }

    @Override
    CharSequence body() {
        // Stays empty when the package lookup fails, so the page then shows the version label with
        // no number.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return getString(R.string.app_name) + "\n" + getString(R.string.about_version) + " " + version;
    }
}
