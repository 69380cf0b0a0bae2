/*
 * Not a stand-in: the README's start command, which runs the app on AppHost with the stand-ins.
 */
package stubs.start;

import android.widget.RadioButton;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.l28t.portronics.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.selnorex.pedometer.service.UploadDataService;
import stubs.band.StandInBand;

/**
 * The start command (README, "Start the app"): runs the app under Robolectric the way a phone
 * does. It starts the cloud stand-in and the stand-in band, opens the manifest's launcher activity
 * and prints each screen it reaches. On the way it plays the user: it registers an account, binds
 * the band, then opens the app again from the launcher, syncs the band's steps and night, and opens
 * the step pages by day, week and month, the reminders, goals and settings pages and the sleep
 * pages. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    static final String BAND_ID = System.getProperty("start.band", "L28T0000000000012345");
    static final String EMAIL = System.getProperty("start.email", "alice@example.com");
    static final String PASSWORD = System.getProperty("start.password", "secret123");

    @Test
    public void start() throws Exception {
        if (System.getProperty("start.log") != null) {
            ShadowLog.stream = System.out;
        }
        // Robolectric 4.18.1 reports every broadcast on stderr; only the screens are of interest.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new FilterOutputStream(err) {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                line.write(b);
                if (b == '\n') {
                    if (!line.toString().startsWith("Intent = ")) {
                        err.write(line.toByteArray(), 0, line.size());
                    }
                    line.reset();
                }
            }
        }, true));
        AppHost host = new AppHost(BAND_ID, "00:11:22:AA:BB:CC");
        try {
            host.launch(host.launcherIntent());
            System.out.print(host.describe());

            host.click(R.id.btn_reg);
            host.follow();
            System.out.print(host.describe());
            host.type(R.id.reg_name, "Alice");
            ((RadioButton) host.current.findViewById(R.id.reg_female)).setChecked(true);
            host.type(R.id.reg_email, EMAIL);
            host.type(R.id.reg_password, PASSWORD);
            host.type(R.id.reg_password_again, PASSWORD);
            host.click(R.id.reg_submit);
            host.followWhenStarted(10000);
            System.out.print(host.describe());

            host.click(R.id.bt_bind);
            host.follow();
            System.out.print(host.describe());
            host.type(R.id.bind_device_id, BAND_ID);
            host.click(R.id.bind_start);
            host.followWhenStarted(30000);
            host.idle(1000);
            System.out.print(host.describe());

            // The app opened again from the launcher: the stored token leads to the main screen.
            host.launch(host.launcherIntent());
            host.follow();
            System.out.print(host.describe());

            // The band has walked today and yesterday; "Sync now" fetches it, then the step pages.
            long today = apps.utils.TimesrUtils.getTimesMorning(java.util.Calendar.getInstance());
            host.band.addSteps(today - 86400 + 18 * 3600, 3000, 120000);
            host.band.addSteps(today + 8 * 3600, 1200, 48000);
            host.band.addSteps(today + 9 * 3600, 800, 32000);
            // It also slept last night, 00:10 to 07:40 today by its clock (the app adds 8 h when storing).
            Calendar night = Calendar.getInstance();
            night.set(Calendar.HOUR_OF_DAY, 0);
            night.set(Calendar.MINUTE, 10);
            host.band.addNight((night.getTimeInMillis() + TimeZone.getDefault().getRawOffset()) / 1000 - 28800,
                    StandInBand.LIGHT, 80, StandInBand.DEEP, 120, StandInBand.AWAKE, 15,
                    StandInBand.LIGHT, 105, StandInBand.DEEP, 70, StandInBand.LIGHT, 60);
            host.click(R.id.dash_sync);
            host.runStarted(SynBlueToothDataService.class, 60000);
            host.idle(1000);
            System.out.print(host.describe());
            for (int id : new int[] {R.id.dash_steps, R.id.tv_week, R.id.tv_months}) {
                host.click(id);
                host.follow();
                System.out.print(host.describe());
            }

            // The reminders tab, then the goals page from the settings list.
            host.click(R.id.tab_rb_b);
            System.out.print(host.describe());
            host.click(R.id.tab_rb_c);
            host.click(R.id.setting_goals);
            host.follow();
            System.out.print(host.describe());
            // Each settings page from the list, and its back button to the list again.
            for (int id : new int[] {R.id.setting_my_profile, R.id.setting_timeformat, R.id.setting_notifi,
                    R.id.setting_advanced, R.id.setting_help, R.id.setting_faq, R.id.setting_about}) {
                ((cn.selnorex.pedometer.activity.MainActivity) host.current).btn_return_clicked(null);
                host.follow();
                host.click(id);
                host.follow();
                System.out.print(host.describe());
            }

            // The sync asked for the upload of its records: the host runs it, then the sleep day page,
            // its detail and the week page show last night from the cloud stand-in.
            host.runStarted(UploadDataService.class, 20000);
            host.click(R.id.tab_rb_a);
            for (int id : new int[] {R.id.dash_sleep, R.id.iv_next, R.id.tv_week}) {
                host.click(id);
                host.follow();
                host.idle(1000);
                System.out.print(host.describe());
            }
        } finally {
            host.close();
            System.setErr(err);
        }
    }
}
