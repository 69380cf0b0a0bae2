/*
 * Stand-in for the phone around the app (Robolectric is its host here): starts activities and
 * services as the system does, grants permissions, reads the screen. Used by StartApp and the tests.
 */
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.selnorex.pedometer.service.BluetoothLeService;
import stubs.band.StandInBand;
import stubs.cloud.CloudServer;

/**
 * Stands in for the phone around the app under Robolectric: it runs the cloud stand-in and the
 * stand-in band (whose advertisements reach any scan in progress), hands out BluetoothLeService to
 * the activities that bind it, creates each activity the app starts (pausing or ending the one
 * before it, as the system does), grants the permissions the app asks for, and reads what a
 * screen shows.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final CloudServer cloud;
    public final StandInBand band;
    /** The activity in front. */
    public Activity current;

    private final ServiceController<BluetoothLeService> ble;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    public AppHost(String bandId, String bandAddress) throws Exception {
        BluetoothLeService.isConnected = false;
        BluetoothLeService.mDeviceAddress = "";
        cloud = CloudServer.start();
        band = new StandInBand(bandId, bandAddress);
        ble = Robolectric.buildService(BluetoothLeService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), ble.get().onBind(null));
    }

    /** The launcher intent of the manifest, as the home screen sends it. */
    public Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Creates and shows the activity the intent names, as the system does on startActivity. */
    public Activity launch(Intent intent) throws Exception {
        if (current != null) {
            leave(activities.get(activities.size() - 1));
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        current = c.get();
        grantRequestedPermissions();
        idle(100);
        return current;
    }

    /** Opens the activity the app started, if it started one; returns the activity in front. */
    public Activity follow() throws Exception {
        Intent next = nextAppIntent();
        if (next != null) {
            launch(next);
        }
        return current;
    }

    /** Waits (running the main looper) until the app starts an activity, then opens it. */
    public Activity followWhenStarted(long timeoutMs) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = nextAppIntent()) != null, timeoutMs);
        if (next[0] != null) {
            launch(next[0]);
        }
        return current;
    }

    /** The next activity the app started among its own; others (system screens) are passed over. */
    private Intent nextAppIntent() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && app.getPackageName().equals(i.getComponent().getPackageName())) {
                return i;
            }
        }
        return null;
    }

    private void leave(ActivityController<? extends Activity> c) {
        if (c.get().isFinishing()) {
            c.pause().stop().destroy();
            activities.remove(c);
        } else {
            c.pause().stop();
        }
    }

    /** The user allows what the activity in front asked for. */
    private void grantRequestedPermissions() {
        ShadowApplication sa = shadowOf(app);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(current).getLastRequestedPermission();
        if (r != null) {
            sa.grantPermissions(r.requestedPermissions);
            int[] granted = new int[r.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            current.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
        }
    }

    /** Runs the main looper for ms of its clock, with real time for the app's worker threads. */
    public void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            if (!shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty()) {
                band.advertise();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Idles until the condition holds or timeoutMs passed; returns the condition. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /** Runs the service of this class the app started, as the system would, until it stops itself. */
    public boolean runStarted(Class<? extends Service> service, long timeoutMs) {
        Intent i = nextStartedService(service);
        if (i == null) {
            return false;
        }
        ServiceController<? extends Service> s = Robolectric.buildService(service, i).create().startCommand(0, 1);
        boolean done = waitFor(() -> shadowOf(s.get()).isStoppedBySelf(), timeoutMs);
        s.destroy();
        return done;
    }

    /** The next start of that service among those the app asked for, or null. */
    public Intent nextStartedService(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    public void click(int id) {
        current.findViewById(id).performClick();
        idle(100);
    }

    public void type(int id, String text) {
        ((EditText) current.findViewById(id)).setText(text);
    }

    /** Ends every activity and the band service and stops the cloud stand-in. */
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            try {
                if (!c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                }
            } catch (RuntimeException e) {
                // already torn down by the app
            }
        }
        activities.clear();
        ble.destroy();
        cloud.stop();
    }

    /** What the screen in front shows: the activity, its visible pages, texts, dialog and toast. */
    public String describe() {
        StringBuilder sb = new StringBuilder("== ").append(current.getClass().getSimpleName());
        if (current instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) current).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    sb.append(" / ").append(f.getClass().getSimpleName());
                }
            }
        }
        sb.append('\n');
        texts(current.getWindow().getDecorView(), sb);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getOwnerActivity() == current) {
            sb.append("  [dialog]\n");
            texts(d.getWindow().getDecorView(), sb);
        }
        if (ShadowToast.getLatestToast() != null) {
            sb.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            ShadowToast.reset();
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            sb.append("  [").append(e.getText().length() > 0 ? e.getText() : e.getHint()).append("]\n");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
