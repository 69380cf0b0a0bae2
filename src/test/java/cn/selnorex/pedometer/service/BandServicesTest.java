/*
 * Runs the app's Bluetooth services against StandInBand under Robolectric: BluetoothLeService
 * connects and writes frames, SynBlueToothDataService syncs steps and sleep, and MyPushMsgService
 * with MyNotification forwards calls, SMS and app alerts. setUp resets the services' static flags,
 * stores the bound band's id and MAC, and builds one BluetoothLeService whose binder Robolectric
 * hands to every bindService call. EventBus message codes are collected in events. Simulated time
 * moves only through run and runUntil, which idle the main looper in 50 ms steps and sleep briefly
 * so the services' own threads can keep up.
 */
package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import apps.utils.PublicData;

import cn.selnorex.pedometer.database.BandSleepData;
import cn.selnorex.pedometer.database.BandSportData;
import cn.selnorex.pedometer.offlineModel.event.EventBusMessage;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.band.StandInBand;

/** Connect, sync and push alerts through the app's Bluetooth services against the stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class BandServicesTest {
    /**
     * The other bands below differ from ID only in the last five characters and from MAC only in
     * the last byte.
     */
    private static final String ID = "ABCDEFGHIJKLMNOPQRST";
    private static final String MAC = "00:11:22:AA:BB:CC";

    private Application app;
    private SharedPreferences setting;
    private StandInBand band;
    private ServiceController<BluetoothLeService> le;
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These statics are reset by hand because a value left by an earlier test would otherwise
        // carry into this one.
        BluetoothLeService.isConnected = false;
        BluetoothLeService.mDeviceAddress = "";
        BluetoothLeService.NeedSynTime = true;
        BluetoothLeService.SendTimeOut = false;
        BluetoothLeService.isEnable_time = false;
        SynBlueToothDataService.isInAutoSynMode = false;
        PublicData.isSynningSportData = false;
        PublicData.appContext2 = app;
        setting = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
        setting.edit().putString("CURRENT_BIND_ID_ITEM", ID).putString("MAC_KEY", MAC).commit();
        band = new StandInBand(ID, MAC);
        // as the app binds it: one BluetoothLeService whose binder every client gets
        le = Robolectric.buildService(BluetoothLeService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), le.get().onBind(null));
        // The default bus is process-wide, which is why tearDown unregisters.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        le.destroy();
    }

    @Subscribe
    public void onEvent(EventBusMessage message) {
        events.add(message.getCode());
    }

    @Test
    public void connectScansForTheBoundBandAndGetsReady() {
        // With no stored MAC the service has to find the band by its id while scanning.
        setting.edit().putString("MAC_KEY", "").commit();
        StandInBand other = new StandInBand("ABCDEFGHIJKLMNOVWXYZ", "00:11:22:AA:BB:DD");
        // An empty address with no stored MAC returns false; the band is only found once it
        // advertises.
        assertFalse(le.get().connect(""));
        other.advertise();
        // A band with another id advertised, yet its MAC was not stored.
        assertEquals("", setting.getString("MAC_KEY", ""));
        band.advertise();
        runUntil(() -> BluetoothLeService.isServiceDisvered, 5000);
        // Extra time for the writes after discovery, such as setting the clock, to reach the band.
        run(500);
        assertEquals(MAC, setting.getString("MAC_KEY", ""));
        assertTrue(band.isConnected());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(i.getAction())));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), band.time[0]); // the clock is set on connect
    }

    @Test
    public void twoSendsInOneTickWriteTheFirstCommandFirst() {
        le.get().connect(MAC);
        runUntil(() -> BluetoothLeService.isServiceDisvered, 5000);
        run(600);
        // Index of the first write after connection setup, so only the two sends below are looked
        // at.
        int before = band.writes.size();
        byte[] first = {0x6E, 0x01, 0x34, 0x01, (byte) 0x8F};
        le.get().sendDataToPedometer(first);
        le.get().sendDataToPedometer(new byte[] {0x6E, 0x01, 0x0F, 0x01, (byte) 0x8F});
        run(500);
        // Although both sends came in one looper tick, the first frame written is the one sent
        // first.
        assertArrayEquals(first, band.writes.get(before));
        assertEquals(1, band.timeFormat);
    }

    /**
     * onCreate starts the sync; the service stops itself when done, given up to 20 s of simulated
     * time.
     */
    private void sync() {
        ServiceController<SynBlueToothDataService> syn = Robolectric.buildService(SynBlueToothDataService.class).create();
        runUntil(() -> shadowOf(syn.get()).isStoppedBySelf(), 20000);
        syn.destroy();
    }

    @Test
    public void syncStoresTotalsThenOnRequestStepsSleepAndBattery() {
        // Yesterday 500 + 700 steps, today 300 + 1200 = 1500 steps and 12 + 48 = 60 calories, so
        // only today's records make up the day totals.
        long today = midnight();
        band.addSteps(today - 86400 + 9 * 3600, 500, 20);
        band.addSteps(today - 86400 + 18 * 3600, 700, 30);
        band.addSteps(today + 60, 300, 12);
        band.addSteps(today + 3600, 1200, 48);
        band.addNight(today - 3600, StandInBand.LIGHT, 30, StandInBand.DEEP, 120, StandInBand.AWAKE, 10);
        band.battery = 80;
        SynBlueToothDataService.isNeedSynSleepData = false; // an automatic sync: the summary only
        sync();
        assertEquals(1500, setting.getInt("cur_steps_total", -1));
        assertFalse(setting.contains("TEMP_DAYSTEP"));
        // An automatic sync stores the day total in cur_steps_total but writes no rows to either
        // table.
        assertEquals(0, rows(BandSportData.class) + rows(BandSleepData.class));
        SynBlueToothDataService.isNeedSynSleepData = true; // a request from outside
        sync();
        // Rows are saved asynchronously, so the test waits for 4 sport and 5 sleep rows rather
        // than checking at once.
        runUntil(() -> rows(BandSportData.class) == 4 && rows(BandSleepData.class) == 5, 3000); // saved async
        // The sync clears the request flag after serving it.
        assertFalse(SynBlueToothDataService.isNeedSynSleepData);
        assertEquals(1500, setting.getInt("TEMP_DAYSTEP", -1));
        assertEquals(60, setting.getInt("TEMP_DAYCAL", -1));
        assertEquals(80, setting.getInt("top_hint_battery_key", -1));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                setting.getString("top_hint_lastsynced_date_key", ""));
        assertTrue(setting.contains("top_hint_lastsynced_time_key"));
        // Code 1000 is posted both here and by a sync that fails.
        assertTrue(events.contains(1000));
        assertTrue(started(UploadDataService.class));
    }

    @Test
    public void aFailureStatusEndsTheSyncWithoutStoring() {
        band.addSteps(midnight() + 60, 300, 12);
        // The failure status makes the sync stop itself, so sync() still returns; nothing is
        // stored, yet code 1000 is still posted.
        band.failWith(0x32);
        SynBlueToothDataService.isNeedSynSleepData = true;
        sync();
        assertEquals(0, rows(BandSportData.class));
        assertFalse(setting.contains("TEMP_DAYSTEP"));
        assertTrue(events.contains(1000));
    }

    @Test
    @Config(instrumentedPackages = "cn.selnorex") // app code reads the test's clock
    public void pushSendsCallSmsAndAppAlertsToTheBand() {
        // With the email switch off, the notification from com.google.android.gm adds no write,
        // while com.whatsapp, under the social switch, gives one alert.
        setting.edit().putBoolean("NOTI_CALLSW_ITEM_KEY", true).putBoolean("NOTI_SMSSW_ITEM_KEY", true)
                .putBoolean("NOTI_SOCSW_ITEM_KEY", true).putBoolean("NOTI_EMAILSW_ITEM_KEY", false).commit();
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        le.get().connect(MAC);
        runUntil(() -> BluetoothLeService.isServiceDisvered, 5000);
        ServiceController<MyPushMsgService> push = Robolectric.buildService(MyPushMsgService.class).create();
        // Gives the push service time to bind to BluetoothLeService before the first alert.
        run(1000);

        // Sets a ringing state with a number on the push service's TelephonyManager; the test
        // expects that number to reach band.caller.
        shadowOf((TelephonyManager) push.get().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
        runUntil(() -> band.caller != null, 3000);
        assertEquals("13800138000", band.caller);

        MyNotification listener = Robolectric.buildService(MyNotification.class).create().get();
        int before = band.writes.size();
        listener.onNotificationPosted(posted("com.google.android.gm"));
        run(1000);
        assertEquals(before, band.writes.size());
        listener.onNotificationPosted(posted("com.whatsapp"));
        runUntil(() -> band.alertCounts.containsKey(0x20), 3000);
        assertEquals(1, (int) band.alertCounts.get(0x20));

        ContentValues sms = new ContentValues();
        sms.put("address", "10086");
        sms.put("body", "Your parcel is waiting at the front desk");
        sms.put("date", System.currentTimeMillis());
        // The insert notifies observers of the inbox uri; the push service then has up to 6 s to
        // read the message and send it.
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        runUntil(() -> band.smsText != null, 6000);
        assertEquals(1, (int) band.alertCounts.get(0x08));
        assertEquals("10086", band.smsSender);
        assertEquals("Your parcel is waiting at the front desk", band.smsText);
        push.destroy();
    }

    /**
     * Both tables are filtered by the bound band's watchId.
     */
    private static int rows(Class<?> table) {
        return DataSupport.where("watchId=?", ID).find(table).size();
    }

    /**
     * Takes intents off Robolectric's started-service queue, so a later call sees only services
     * started after this one.
     */
    private boolean started(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private StatusBarNotification posted(String pkg) {
        // The same package name serves as package and op package; the notification is posted now
        // with id 1.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(),
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /**
     * Today 00:00:00 local; milliseconds are left set, but the division by 1000 drops them.
     */
    private static long midnight() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** Runs the main looper's clock on by ms, giving the services' own threads time as well. */
    private static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep();
        }
    }

    private static void runUntil(BooleanSupplier done, long maxMs) {
        // Checks the condition before each 50 ms step, so a condition already true costs no time.
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 50) {
            run(50);
        }
        // Fails with "timed out" when the condition is still false after maxMs of simulated time.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure.
            throw new AssertionError(e);
        }
    }

    /** The phone's SMS inbox (Robolectric has none): unread incoming messages in SQLite. */
    public static class SmsStore extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table inbox (address text, person text, body text, date integer,"
                    + " type integer default 1, read integer default 0)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri, so any uri under this authority reads the inbox table.
            return db.query("inbox", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("inbox", null, values);
            // Observers registered on the inbox uri learn of the new row here; the uri passed in
            // is returned, not the new row's.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aNewLinkClosesTheOldClientAndOutlivesItsLateDisconnect() {
        StandInBand other = new StandInBand("ABCDEFGHIJKLMNOVWXYZ", "00:11:22:AA:BB:DD");
        // connect2 starts a link to the other band; its BluetoothGatt is kept to check that
        // connect closes it.
        le.get().connect2(other.address); // a link under way
        BluetoothGatt old = le.get().mBluetoothGatt;
        le.get().connect(MAC);
        runUntil(() -> BluetoothLeService.isServiceDisvered, 5000);
        assertTrue(shadowOf(old).isClosed());
        // the old link's disconnect arrives only now
        shadowOf(other.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        run(500);
        assertTrue(band.isConnected());
    }

    @Test
    public void aScanAfterOneThatFoundTheBandStillReportsItMissing() {
        setting.edit().putString("MAC_KEY", "").commit();
        le.get().connect("");
        band.advertise();
        runUntil(() -> BluetoothLeService.isServiceDisvered, 5000);
        le.get().disconnect();
        // Cleared so only the second, failing scan's codes are checked.
        events.clear();
        le.get().connect(""); // the band is out of reach now
        // About 10.5 s of simulated time for the scan to give up; the test expects code 1002 in
        // that time.
        run(10500);
        assertTrue(events.contains(1002));
    }

    @Test
    @Config(instrumentedPackages = "cn.selnorex")
    public void anSmsAfterTheLinkDroppedSendsItsOwnTextInWholePackets() {
        setting.edit().putBoolean("NOTI_SMSSW_ITEM_KEY", true).commit();
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        le.get().connect(MAC);
        runUntil(() -> BluetoothLeService.isServiceDisvered, 5000);
        ServiceController<MyPushMsgService> push = Robolectric.buildService(MyPushMsgService.class).create();
        run(1000);
        sms("First message");
        runUntil(() -> "First message".equals(band.smsText), 6000);
        run(500);
        // The link drops after the first SMS was delivered.
        shadowOf(band.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        int before = band.writes.size();
        sms("Meet at noon."); // 13 bytes: one packet
        runUntil(() -> "Meet at noon.".equals(band.smsText), 8000);
        // Exactly one frame with 0xB7 as its third byte is written after the drop, and
        // band.smsText holds the new message, not the first.
        assertEquals(1, band.writes.subList(before, band.writes.size()).stream().filter(f -> f[2] == (byte) 0xB7).count());
        push.destroy();
    }

    private void sms(String body) {
        ContentValues sms = new ContentValues();
        sms.put("address", "10086");
        sms.put("body", body);
        sms.put("date", System.currentTimeMillis());
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
    }

    @Test
    public void anAppAlertBeforeTheBandServiceIsBoundLeavesThePushServiceRunning() {
        setting.edit().putBoolean("NOTI_SOCSW_ITEM_KEY", true).commit();
        // BluetoothLeService cannot be bound, so the alert arrives before any band service; the
        // test only expects nothing to throw during 500 ms and destroy.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
        ServiceController<MyPushMsgService> push = Robolectric.buildService(MyPushMsgService.class).create();
        Robolectric.buildService(MyNotification.class).create().get().onNotificationPosted(posted("com.whatsapp"));
        run(500);
        push.destroy();
    }
}
