package cn.selnorex.pedometer.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import apps.utils.ConfigHelper;

import cn.selnorex.pedometer.config.NetConfig;
import cn.selnorex.pedometer.model.IsUpAPK;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.cloud.CloudServer;
import stubs.start.AppHost;

/** The set-up the screen tests share: the phone with the cloud and band stand-ins, and what a screen shows. */
public abstract class ScreenTestBase {

    static final String BAND = "L28T0000000000012345";
    AppHost host;

    @Before
    public void startHost() throws Exception {
        host = new AppHost(BAND, "00:11:22:AA:BB:CC");
    }

    @After
    public void closeHost() {
        host.close();
    }

    interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps, then waits up to 2 s for what crashes a thread; returns it, or null. */
    Throwable crashDuring(Steps steps) throws Exception {
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            steps.run();
            host.waitFor(() -> crash[0] != null, 2000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crash[0];
    }

    /** Signed in (a token) with the stand-in band bound; no version check on MainActivity. */
    void signedInWithBand() {
        NetConfig.setAccessToken("tok");
        ConfigHelper.setSharePref(host.app, "setting", "CURRENT_BIND_ID_ITEM", BAND);
        ConfigHelper.setSharePref(host.app, "setting", "MAC_KEY", host.band.address);
        IsUpAPK.isCheck = true;
    }

    /** An account the stand-in knows, with a metric profile. */
    static CloudServer.Account account(CloudServer cloud, String userId, String email, String password) {
        CloudServer.Account a = new CloudServer.Account();
        a.userId = userId;
        a.userName = email;
        a.password = password;
        a.profile.put("nickName", "Carol");
        a.profile.put("gender", "1");
        a.profile.put("height", "170");
        a.profile.put("heightUnit", "0");
        cloud.accounts.put(a.userId, a);
        return a;
    }

    String pref(String key) {
        return (String) ConfigHelper.getSharePref(host.app, "setting", key, ConfigHelper.DATA_STRING);
    }

    String text(int id) {
        return ((TextView) host.current.findViewById(id)).getText().toString();
    }

    /** The page MainActivity in front shows. */
    Fragment shown() {
        for (Fragment f : ((MainActivity) host.current).getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        throw new AssertionError("no page shown");
    }

    /** The message of the latest alert dialog, or null. */
    String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Taps the positive button of the latest alert dialog. */
    void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(100);
    }
}
