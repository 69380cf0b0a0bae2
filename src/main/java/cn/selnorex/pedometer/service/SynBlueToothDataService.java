/*
 * Runs one sync with the wristband as a started Android service. It binds BluetoothLeService,
 * connects to the MAC stored in preferences and then drives a request and reply exchange. Each
 * reply arrives as a broadcast; parseBytesArray matches it by length and fixed bytes, stores what
 * it carries and usually picks the next orderType for sendOrderToDevice to send. Sport and sleep
 * records build up in lists and hourly caches. Two AsyncTasks save them, and each task's
 * completion sends the next order, reconnecting first if the link dropped. Every run ends through
 * mHandler: CANCEL stores the totals and sync time and starts UploadDataService, while a 50 s
 * UNFINISH_CLOSE stops the service if it is still running.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.database.BandSleepData;
import cn.selnorex.pedometer.database.BandSportData;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportDataCache;
import cn.selnorex.pedometer.model.SportsData;
import cn.selnorex.pedometer.model.SportsEveryDate;
import cn.selnorex.pedometer.offlineModel.event.EventBusMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.SaveCallback;

public class SynBlueToothDataService extends Service
{
    private static final String TAG = "SynBlueToothDataService";

    private static final int RESULT_DATA_LOADED = 333;
    private static final int SLEEP_DATA_LOADED = 11222;
    private static final int SPORTS_DATA_LOADED = 11333;
    /**
     * STOPSPLASH only stops the service; sendDelayedMsg posts it SPLASHTIME (3000 ms) later.
     */
    private static final int STOPSPLASH = 0;
    private static final long SPLASHTIME = 3000;
    private static final int CANCEL = 9999;
    private static final int FINISH_CLOSE = 1112;//finish value
    /**
     * UNFINISH_CLOSE is the watchdog armed in initService; it stops the service without the
     * preference writes or upload start that CANCEL performs.
     */
    private static final int UNFINISH_CLOSE = 1111;//no finish value

    /**
     * initService posts UNFINISH_CLOSE this many milliseconds ahead, and only onDestroy removes
     * it, so a sync still running after 50 s is stopped.
     */
    private static final long TIME_PERIOD = 50000;// 50s
    private BluetoothLeService mBluetoothLeService;
    /**
     * mConnected is set by the connect, discovery and data broadcasts and cleared on disconnect.
     * Both save tasks read it to choose between sending the next order directly and reconnecting
     * first.
     */
    private boolean mConnected = false;
    /**
     * Gates the one-time resend in the generic 6-byte reply branch; cleared on disconnect and set
     * again when services are discovered.
     */
    private boolean mServiceDiscovered = false;
    private BluetoothGattService mGattPedometerService;

    private BluetoothGattCharacteristic mGattPedometerCharacteristic_1;
    private BluetoothGattCharacteristic mGattPedometerCharacteristic_2;
    private boolean isReaded = false;
    /**
     * A snapshot of stored sport records, read once in initService. isUniqueSportData checks
     * incoming timestamps against it, so records saved later in the same run are not in it.
     */
    private List<SportsData> mSportsDataListFromDb;
    /**
     * Hourly buckets built by saveSportDataToCache; handed to dbService and cleared when the
     * sport-finish frame arrives with byte 4 of 0x00.
     */
    private List<SportDataCache> mSportDataCacheList;
    private boolean isSynSportDataFinish = false;// 运动数据同步完毕
    /**
     * Public static and set from outside this class. The summary branch reads it and clears it, so
     * one request starts at most one sleep sync.
     */
    public static boolean isNeedSynSleepData = false;// 是否需要同步睡眠数据
    /**
     * sportdata_count and sleepdata_count are the totals the band announces, and cursport_count
     * and cursleep_count the records actually counted. Each finish frame accepts the data only if
     * a pair differs by at most one.
     */
    private int sportdata_count = 0;
    private int sleepdata_count = 0;
    private int cursport_count = 0;
    private int cursleep_count = 0;

    /**
     * Shared count of GATT timeouts and disconnects; once it passes 20 the receiver posts CANCEL.
     */
    private int total = 0;

    // 获取的睡眠数据的列表
    private List<SleepData> mGetPedometerSleepDataList;
    // 获取的运动数据的列表
    private List<SportsData> mGetPedometerSportsDataList;
    private String mDeviceAddress = "";
    /**
     * Percentage derived in the battery branch, held between 1 and 100, and written to
     * top_hint_battery_key by CANCEL.
     */
    int battery = 0;// 手环电量
    /**
     * orderType is the current step of the exchange and selects the frame that sendOrderToDevice
     * builds. Reconnect paths rely on it, because every service-discovered broadcast resends
     * whatever it holds.
     */
    private int orderType = 0;// 发送的命令

    /**
     * retValue starts at 0. The first generic 6-byte reply that arrives after discovery resends
     * the current order, then the field becomes 1 and the battery branch keeps it at 1.
     */
    private int retValue = 0;
    private int finishValue = -1;// 同步数据完成标志
    /**
     * isfinishTotal stays -1 until the 20-byte summary frame is parsed, then becomes 1. When sport
     * data is unfinished, CANCEL uses it to choose 0 or -1 for IS_FINISH_DATA.
     */
    private int isfinishTotal = -1;// 同步总头部数据是否成功
    /**
     * Set before bindService is called, so onDestroy unbinds and unregisters the receiver only if
     * bindLeService ran.
     */
    private boolean mIsBind = false;

    /**
     * True from initService until onDestroy. It is public static, so it can be read without a
     * reference to the service.
     */
    public static boolean isInAutoSynMode = false;

    private boolean isSaveData = false;// 是否正在保存数据
    private boolean isBack = false;

    /**
     * count rises for every sport detail frame, including those the timestamp filter drops.
     * cursport_count counts only the kept ones.
     */
    private int count;

    private int otherCount;

    /**
     * Starts true, and each sport detail frame sets it false. At the sport-finish frame, false
     * means records to save; it is set true again once the save task starts.
     */
    private boolean isGetSportsDataFinished = true;
    private boolean isGetSleepDataFinished = true;

    /**
     * The day's step total from bytes 11–14 of the summary frame. It feeds cur_steps_total,
     * totalStep and the distance.
     */
    private int currentSteps;
    private int currentSleeps;

    /**
     * Sum of sport_steps over the detail records that pass the timestamp filter.
     */
    private int TotalStepCount = 0;// 个人每次同步到的运动总步数

    /**
     * totalStep, totaldis and totalCal are filled by the summary branch. CANCEL writes them to the
     * TEMP_DAY* preferences only when isSynSportDataFinish is set, and they stay 0 if no summary
     * was parsed.
     */
    private int totalStep = 0;// 保存到_setting文件中的总步数

    private double totaldis = 0;// 保存到_setting文件中的总距离

    private int totalCal = 0;// 保存到_setting文件中的总能量

    /**
     * Stays 0 until a summary frame sets it. Detail frames handled before that give zero distance
     * in the hourly cache.
     */
    private float stepLength = 0;// 步长(cm)

    private long lastTimeStamp = 0;// 上一条运动记录的时间戳

    /**
     * lastDate and lastTime are filled in the battery branch. CANCEL writes the sync-time
     * preferences from fresh local variables with the same names.
     */
    private String lastDate;
    private String lastTime;

    /**
     * dbService reads the stored sport list at start and writes the cache and record lists; the
     * AsyncTasks call it from their worker threads.
     */
    private DBService dbService;
    private DBService2 dbService2;

    /**
     * initService replaces this with an instance built with the service context.
     */
    private HttpUtil httpUtil = new HttpUtil();

    /**
     * The handler is built with the no-argument constructor while the service is being
     * constructed, so it runs on the main thread. That is the same thread as the receiver and the
     * tasks' onPostExecute. Every end of a run passes through here.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case STOPSPLASH:
                    Log.d(TAG, "<<===>>STOPSPLASH");
                    Logger.i(TAG, "isSaveData=" + isSaveData);
                    Intent mainIntent = new Intent();
                    Log.d(TAG, "stopsplash");
                    SynBlueToothDataService.this.stopSelf();
                    break;
                // CANCEL is the common end of a run. It is posted after the 0x32 reply to order 10
                // and after a summary when no sleep sync is wanted. It is also posted on count
                // gaps larger than one, on failure bytes in finish or 0x32 replies, and after more
                // than 20 link faults.
                case CANCEL:
                    Log.d(TAG, "<<===handleMessage-->CANCEL");
                    Intent mIntent = new Intent();
                    // Preferences are written only if a sport-finish frame arrived, and the day
                    // totals hold whatever the last summary frame set.
                    if (isSynSportDataFinish)
                    {
                        mIntent.putExtra("IS_FINISH_DATA", 1);
                        ConfigHelper
                            .setSharePref(PublicData.appContext2, "setting",
                                "TEMP_SAVE_DATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                        ConfigHelper
                            .setSharePref(SynBlueToothDataService.this, "setting", "TEMP_DAYSTEP", totalStep);
                        ConfigHelper
                            .setSharePref(SynBlueToothDataService.this, "setting", "TEMP_DAYDIS", (float)totaldis);
                        ConfigHelper
                            .setSharePref(SynBlueToothDataService.this, "setting", "TEMP_DAYCAL", totalCal);
                        // 如果自动同步完成，更新上次同步时间
                        String lastDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        String lastTime = new SimpleDateFormat("HH:mm").format(new Date());
                        ConfigHelper.setSharePref(SynBlueToothDataService.this, "setting",
                            "lastsynced_total_date_key", lastDate);
                        ConfigHelper.setSharePref(SynBlueToothDataService.this, "setting",
                            "top_hint_lastsynced_date_key", lastDate);
                        ConfigHelper.setSharePref(SynBlueToothDataService.this, "setting",
                            "top_hint_lastsynced_time_key", lastTime);
                        // 更新手环电量
                        ConfigHelper.setSharePref(SynBlueToothDataService.this, "setting",
                            "top_hint_battery_key", battery);
                    }
                    else
                    {
                        // Sport data unfinished: 0 marks that the summary at least arrived, -1
                        // that it did not.
                        if (isfinishTotal > 0)
                        {
                            mIntent.putExtra("IS_FINISH_DATA", 0);
                        }
                        else
                        {
                            mIntent.putExtra("IS_FINISH_DATA", -1);
                        }
                    }
                    Log.d(TAG, "Cancel...._close");
                    Log.i("H_TAG", "-----------同步完毕-------------");
                    // In every CANCEL case the run counts as over: bleConnect is set,
                    // EventBusMessage 1000 is posted and UploadDataService is started before the
                    // service stops itself.
                    GlobalApp.bleConnect = true;
                    EventBus.getDefault().post(new EventBusMessage(1000));
                    Intent intent=new Intent(getApplicationContext(),UploadDataService.class);
                    startService(intent);
                    Log.d(TAG, "start Upload db service");
                    SynBlueToothDataService.this.stopSelf();
                    break;
                // The watchdog stops the service without writing preferences. A save task already
                // started is not cancelled here.
                case UNFINISH_CLOSE:
                {
                    Log.d(TAG, "<<==UNFINISH_CLOSE-- finishValue:" + finishValue);
                    Log.d(TAG, ">>>>end:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                        + "||---->orderType:" + orderType);
                    Log.d(TAG, "UNfinish_close");
                    SynBlueToothDataService.this.stopSelf();
                    break;
                }
                // Stops the service after logging the received sport count, with none of CANCEL's
                // preference writes or upload start.
                case FINISH_CLOSE:
                {
                    Log.d(TAG, "<<===>>>>>>>FINISH_CLOSE");
                    Logger.i(TAG, "<<===>>isSaveData=" + isSaveData);
                    Intent finishIntent = new Intent();
                    Log.d(TAG, "<<===>>finish接收到的运动条数：" + mGetPedometerSportsDataList.size());
                    if (isSynSportDataFinish)
                    {
                        finishIntent.putExtra("IS_FINISH_DATA", 1);
                    }
                    else
                    {
                        finishIntent.putExtra("IS_FINISH_DATA", 0);
                    }
                    Log.d(TAG, "finish_close");
                    SynBlueToothDataService.this.stopSelf();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Schedules STOPSPLASH 3000 ms ahead, so the service stops unless onDestroy clears the queue
     * first.
     */
    private void sendDelayedMsg()
    {
        Message msg = new Message();
        msg.what = STOPSPLASH;
        mHandler.sendMessageDelayed(msg, SPLASHTIME);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // All setup runs from onCreate, which Android calls once per service instance.
        Log.d(TAG, "SynBlue..Service OnCreate");

        initService();
    }

    /**
     * Resets the per-run state and reads the band MAC, the bound id and the user name from the
     * "setting" preferences. It then arms the watchdog and binds BluetoothLeService. No frame is
     * sent here: the first order, 8, goes out when service discovery is broadcast.
     */
    private void initService()
    {
        // 同步运动数据正在进行
        PublicData.isSynningSportData = true;
        // These static flags are cleared in onDestroy, so they report a running sync for exactly
        // the service's lifetime.
        isInAutoSynMode = true;
        mServiceDiscovered = false;
        httpUtil = new HttpUtil(this);
        mDeviceAddress = (String)ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
        watchId = (String)ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING);

        userName = (String)ConfigHelper.getSharePref(this, "setting", "login_username_key", ConfigHelper.DATA_STRING);
        Logger.i(TAG, "mac=" + mDeviceAddress);
        // 数据库用于读取运动和睡眠数据，并保存到缓存列表中
        dbService = new DBService(this);
        dbService2 = new DBService2(this);
        // 初始化时动作
        orderType = 8;

        mGetPedometerSleepDataList = new ArrayList<SleepData>();
        mGetPedometerSportsDataList = new ArrayList<SportsData>();
        mSportsDataListFromDb = new ArrayList<SportsData>();
        mSportDataCacheList = new ArrayList<SportDataCache>();
        mSportDataCacheList.clear();
        mLocalSleepDataList = new ArrayList<SleepData>();
        // Seed for the adjacent-duplicate check on sleep frames: a first frame equal to type 0 and
        // timestamp 0 would match it and be left out of mLocalSleepDataList.
        lastRecvSleepData = new SleepData(0, 0);
        // 读取数据库
        mSportsDataListFromDb = dbService.getAllSportsDataList();
        Log.d(TAG, ">>>>start:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // onDestroy removes this message if the run ends earlier.
        mHandler.sendEmptyMessageDelayed(UNFINISH_CLOSE, TIME_PERIOD); // 超时未完成则结束服务

        sportdata_count = 0;
        sleepdata_count = 0;
        cursport_count = 0;
        cursleep_count = 0;
        // Binding comes last, so the lists, counters and orderType are in place before any
        // connection or GATT broadcast can arrive.
        bindLeService();
    }

    @Override
    public void onDestroy()
    {
        PublicData.isSynningSportData = false;
        isInAutoSynMode = false;
        Logger.w(TAG, "onDestroy()-->");
        // Only a bound run unbinds, unregisters the receiver added in bindLeService and closes the
        // BLE service.
        if (mIsBind)
        {
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }

        // Drops the pending watchdog and any queued end message, so none of them runs after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started-only service: a bind request gets no binder.
        return null;
    }

    /**
     * BIND_AUTO_CREATE creates BluetoothLeService if needed, and onServiceConnected then connects
     * to mDeviceAddress. The receiver gets the GATT broadcasts listed by
     * makeGattUpdateIntentFilter. mIsBind is set before the bind call, whatever that call returns.
     */
    public void bindLeService()
    {
        Log.d(TAG, "bind Service..");
        mIsBind = true;
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    /**
     * Returns false if any record loaded at start has the same sport_time_stamp, and true for a
     * null or empty snapshot. Only the hourly cache depends on this; mGetPedometerSportsDataList
     * gets every kept record either way.
     */
    private boolean isUniqueSportData(SportsData sportData)
    {
        if (mSportsDataListFromDb == null || mSportsDataListFromDb.size() == 0)
        {
            return true;
        }
        for (SportsData mData : mSportsDataListFromDb)// 不考虑一个时间里面有两组运动的情况
        {
            if (sportData.sport_time_stamp == mData.sport_time_stamp)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The last sleep type and timestamp pair added to mLocalSleepDataList. Each frame is compared
     * only with this pair, so repeats that are not adjacent are kept.
     */
    private SleepData lastRecvSleepData;

    /**
     * Matches one reply frame by its length, byte 0 of 0x6E and other fixed bytes, stores what it
     * carries and usually sends the next order. The checks are separate if statements plus one
     * if/else-if chain, so a frame can hit more than one branch. Every 6-byte frame with byte 2 of
     * 0x01 also hits the retValue branch. A frame that matches nothing only logs finishValue.
     */
    private void parseBytesArray(byte[] bytesData)
    {
        if (bytesData.length == 5 && bytesData[0] == 0x6E && bytesData[1] == 0x01 && bytesData[2] == 0x00
            && bytesData[4] == (byte)0x8F)
        {
            finishValue = 0;
            // Example: byte 3 of 12 gives 12 × 5 − 5 = 55. Values of 22 or more exceed 100 and are
            // capped. A 0, or a negative signed byte, gives a negative result that becomes 1.
            battery = bytesData[3] * 5 - 5;
            if (battery > 100)
            {
                battery = 100;
            }
            else if (battery < 0)
            {
                battery = 1;
            }
             Log.e(TAG, "获取到手环电量=" + battery);
            lastDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            lastTime = new SimpleDateFormat("HH:mm").format(new Date());
            for (int i = 0; i < bytesData.length; i++)
                Log.i(TAG, ">>>RS-电量bytes[" + i + "]:" + bytesData[i]);

            retValue = 1; // 重置数据有效标志

            // The battery frame moves the exchange to order 7.
            orderType = 7;
            sendOrderToDevice(orderType);

        }
        // This branch also sees the 0x32, 0x31 and 0x06 replies handled further down. While
        // retValue is 0 and services are discovered, it resends orderType as it stands before
        // those branches change it. After that, retValue is 1 and the branch only resets
        // finishValue.
        if (bytesData.length == 6 && bytesData[0] == 0x6E && bytesData[2] == 0x01)
        {
            finishValue = 0;
            if (this.retValue == 0 && mServiceDiscovered == true)
            {
                sendOrderToDevice(orderType);
            }
            this.retValue = 1;

        }

        if (bytesData.length == 12 && bytesData[0] == 0x6E && bytesData[1] == 0x01 && bytesData[2] == 0x0B
            && bytesData[11] == (byte)0x8F)
        {
            // 读取个人信息，性别，身高；0は男、1は女
            int sexCode = NumberUtils.byteToInt(new byte[] {bytesData[3]});
            boolean isMale = false;
            if (sexCode == 0)
            {
                isMale = true;// 男
            }
            int height = NumberUtils.byteToInt(new byte[] {bytesData[8]});
            Log.d(TAG, "<<issex:" + sexCode + "|bytes[3]:" + bytesData[3] + "|bytes[8]:" + bytesData[8] + "|height:"
                + height);
            // Byte 3 (0 means male) and byte 8 are stored as SEX_OLD_ITEM and HEIGHT_OLD_ITEM,
            // which the summary branch reads for step length; the next order is 11.
            ConfigHelper.setSharePref(this, "setting", "SEX_OLD_ITEM", isMale);
            ConfigHelper.setSharePref(this, "setting", "HEIGHT_OLD_ITEM", height);
            orderType = 11;
            sendOrderToDevice(orderType);
        }
        else if (bytesData.length == 6 && bytesData[0] == 0x6E && bytesData[1] == 0x01 && bytesData[2] == 0x01
            && bytesData[3] == 0x32 && bytesData[5] == (byte)0x8F)
        {
            // The switch uses orderType to tell which request this reply answers. With byte 4 of
            // 0x00, order 8 moves to 1, 9 to 2 and 10 to CANCEL, and any other order sends 1. A
            // non-zero byte 4 ends the run.
            if (bytesData[4] == 0x00)
            {
                switch (orderType)
                {
                    case 8:
                        Log.d(TAG, "set manual delete data success!");
                        orderType = 1;
                        sendOrderToDevice(orderType);
                        break;
                    case 9:
                        Log.d(TAG, "manual delete sportdata success!");
                        orderType = 2;
                        sendOrderToDevice(orderType);
                        break;
                    case 10:
                        Log.d(TAG, "manual delete sleepdata success!");
                        mHandler.sendEmptyMessage(CANCEL);
                        orderType += 1;
                        break;
                    default:
                        orderType = 1;
                        sendOrderToDevice(orderType);
                        break;
                }
            }
            else
            {
                Log.d(TAG, "set manual delete data Fail, cursend Order :" + orderType);
                mHandler.sendEmptyMessage(CANCEL);
            }
        }
        else if (bytesData.length == 8 && bytesData[0] == 0x6E && bytesData[1] == 0x01 && bytesData[2] == 0x12
            && bytesData[7] == (byte)0x8F)

        {
            // 同步运动数据条目数
            sportdata_count =
                NumberUtils.byteReverseToInt(new byte[] {bytesData[3], bytesData[4], bytesData[5], bytesData[6]});
            Log.d(TAG, "sport data count:" + sportdata_count);
            // sportdata_count comes from bytes 3–6 through byteReverseToInt and is checked against
            // cursport_count at the sport-finish frame. Sending order 5 also clears
            // isSynSportDataFinish.
            orderType = 5;
            sendOrderToDevice(orderType);
        }
        else if (bytesData.length == 8 && bytesData[0] == 0x6E && bytesData[1] == 0x01 && bytesData[2] == 0x15
            && bytesData[7] == (byte)0x8F)
        {
            // 同步睡眠数据条目数
            sleepdata_count =
                NumberUtils.byteReverseToInt(new byte[] {bytesData[3], bytesData[4], bytesData[5], bytesData[6]});
            Log.d(TAG, "sleep data count:" + sleepdata_count);
            // sleepdata_count is checked against cursleep_count at the sleep-finish frame; the
            // next order is 4.
            orderType = 4;
            sendOrderToDevice(orderType);

        }
        // 20-byte summary frame. It derives the step length from the stored sex and height, then
        // reads the day's totals and stores them in the cur_* preferences and in the fields CANCEL
        // saves. Finally it either sends order 12 or ends the run with CANCEL.
        if (bytesData.length == 20 && bytesData[0] == 0x6E && bytesData[2] == 0x0F && bytesData[19] == (byte)0x8F)
        {
            // 接收汇总数据返回信息
            finishValue = 0;

            // Sex comes from the band-reported SEX_OLD_ITEM. Height starts as HEIGHT_ITEM, is
            // replaced from info_height below, and then by HEIGHT_OLD_ITEM.
            boolean isMale = (Boolean)ConfigHelper.getSharePref(this, "setting", "SEX_OLD_ITEM", ConfigHelper.DATA_BOOLEAN);
            int height = (Integer)ConfigHelper.getSharePref(this, "setting", "HEIGHT_ITEM", ConfigHelper.DATA_INT);
            String sheight = (String)ConfigHelper.getSharePref(this, "setting", "info_height", ConfigHelper.DATA_STRING);
            String hUnit = (String)ConfigHelper.getSharePref(this, "setting", "heightunit", ConfigHelper.DATA_STRING);
            // With heightunit "0", info_height is multiplied by 2.54: "67" gives 170.18, which the
            // cast cuts to 170. Any other unit takes the number as it is. A parse failure,
            // including a missing value, is swallowed and leaves the HEIGHT_ITEM value.
            if ("0".equals(hUnit))
            {
                try
                {
                    height = (int)(Float.valueOf(sheight).floatValue() * 2.54);
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                try
                {
                    height = (int)Float.valueOf(sheight).floatValue();
                }
                catch (Exception e)
                {
                }
            }

            int height_old = (Integer)ConfigHelper.getSharePref(this, "setting",
                "HEIGHT_OLD_ITEM", ConfigHelper.DATA_INT);
            Log.d(TAG, "<<===height-old:" + height_old);
            // The height stored from the band's 0x0B reply overrides the height computed from
            // info_height, once the band has sent one (until then the key reads -1). The empty
            // info_height check below still selects the fixed defaults.
            // Examples: a 170 cm male gives 170 × 0.415 = 70.55 cm, and a 160 cm female gives 160
            // × 0.413 = 66.08 cm.
            if (height_old != -1)
            {
                height = height_old;
            }
            // Further examples: a 180 cm male gets 180 × 0.415 = 74.7 cm, and a 158 cm female gets
            // 158 × 0.413 = 65.254 cm.
            if (isMale)
            { // 当性别为男的时候用身高*cm（0.415）
                if ("".equals(sheight))
                {
                    stepLength = (float)(70.55);
                }
                else
                {
                    stepLength = (float)(height * 0.415);
                }
            }
            else
            {
                if ("".equals(sheight))
                {
                    stepLength = (float)(66.08);
                }
                else
                {
                    stepLength = (float)(height * 0.413);
                }
            }

            // Bytes 11–14 hold the step total; bytes 7–10, 3–6 and 15–18 fill date_cal,
            // date_energy and date_goal_energy below.
            currentSteps =
                NumberUtils.byteReverseToInt(new byte[] {bytesData[11], bytesData[12], bytesData[13], bytesData[14]});
            Logger.writeLog(TAG, "自动同步汇总数据 steps :" + currentSteps);

             Log.d("test-data", "汇总数据 steps :" + currentSteps);

            int goalStep =
                (Integer)ConfigHelper.getSharePref(this, "setting",
                    "total_target_steps_key", ConfigHelper.DATA_INT);
            if (goalStep > 0)
            {
            }

            SportsEveryDate mData = new SportsEveryDate();
            mData.date_time_stamp = TimesrUtils.getTimesMorning(Calendar.getInstance());
            mData.date_steps = currentSteps;
            mData.date_cal =
                NumberUtils.byteReverseToInt(new byte[] {bytesData[7], bytesData[8], bytesData[9], bytesData[10]});
            mData.date_energy =
                NumberUtils.byteReverseToInt(new byte[] {bytesData[3], bytesData[4], bytesData[5], bytesData[6]});
            mData.date_goal_energy =
                NumberUtils.byteReverseToInt(new byte[] {bytesData[15], bytesData[16], bytesData[17], bytesData[18]});
            // 距离=步数×步距
            int distance = (int)(currentSteps * stepLength / 100);
            // distance is cut to an int, with stepLength in centimetres and divided by 100. For
            // example, 10000 steps × 70.55 / 100 = 7055.
            ConfigHelper.setSharePref(this, "setting", "cur_steps_total",
                currentSteps);
            ConfigHelper.setSharePref(this, "setting",
                "cur_calories_total", mData.date_cal);
            ConfigHelper.setSharePref(this, "setting", "cur_dis_total",
                distance);

            totalStep = currentSteps;// 保存到_setting文件中的总步数
            // totaldis keeps the fraction that distance drops; CANCEL stores it as a float.
            totaldis = currentSteps * stepLength / 100;// 保存到_setting文件中的总距离
            totalCal = mData.date_cal;// 保存到_setting文件中的总能量
            isfinishTotal = 1;// 汇总信息接收成功

            // Read once and cleared, so only one summary per request can start the sleep sync with
            // order 12.
            if (isNeedSynSleepData)
            {
                isNeedSynSleepData = false;
                Log.d(TAG, ".............need SynSleepData: true");
                orderType = 12;
                sendOrderToDevice(orderType);
            }
            else
            {
                Log.d(TAG, ".............need SynSleepData: false");
                mHandler.sendEmptyMessage(CANCEL);
            }
        }
        // Sleep-finish frame, matched by byte 3 of 0x31. Byte 4 of 0x00 is taken as complete: if
        // announced and counted totals differ by at most one, say 40 and 39, the deduplicated list
        // goes to the cache at once. The full list then goes to DBSaveSleepDataTask, whose
        // completion sends order 10. A larger gap or a non-zero byte 4 ends the run with CANCEL.
        if (bytesData.length == 6 && bytesData[0] == 0x6E && bytesData[2] == 0x01 && bytesData[3] == 0x31
            && bytesData[5] == (byte)0x8F)
        {
            finishValue = 0;
            for (int i = 0; i < bytesData.length; i++)
            {
                Log.i(TAG, "<<===>>|>>>RS-\u730e\u53d6睡眠详细数据bytes[" + i + "]:" + bytesData[i]);
            }
            isGetSleepDataFinished = true;
            if (bytesData[4] == 0x00)
            {
                // 说明各睡眠记录已经收全
               Logger.d(TAG, "<<===>>后台线程启动-->要保存的睡眠数据条数=" + mGetPedometerSleepDataList.size() + "<--");
                int iOffset = Math.abs(sleepdata_count - cursleep_count);
                if (iOffset <= 1)// 允许相差一条
                {
                    Log.d(TAG, "cursleep_count:" + cursleep_count + "  sleepcount:" + sleepdata_count + "  is equal");
                    dbService.saveSleepCacheDataList(mLocalSleepDataList);
                    mLocalSleepDataList.clear();
                    new DBSaveSleepDataTask().execute(mGetPedometerSleepDataList);
                }
                else
                {
                    Log.d(TAG, "cursleep_count:" + cursleep_count + "  sleepcount:" + sleepdata_count
                        + "  Not equal !!");
                    mHandler.sendEmptyMessage(CANCEL);

                }
            }
            else
            {
                mHandler.sendEmptyMessage(CANCEL);

            }

        }
        // 9-byte sleep detail frame: byte 3 is the sleep type and bytes 4–7 the timestamp.
        if (bytesData.length == 9 && bytesData[0] == 0x6E && bytesData[2] == 0x13 && bytesData[8] == (byte)0x8F)
        {
            finishValue = 0;
            Logger.i(TAG, ">>RS收到睡眠详细数据-->1");
            for (int i = 0; i < bytesData.length; i++)
                Log.i(TAG, ">>>RS-收到睡眠详细数据bytes[" + i + "]:" + bytesData[i]);

            // The count rises before the 0x12 check, so frames that return early still count
            // toward the comparison with sleepdata_count.
            cursleep_count++;
            Log.d(TAG, "cursleep count :" + cursleep_count);
            if (bytesData[3] == 0x12)
            {
                Log.d(TAG, "prep.. SleepTime Set");

                return;
            }
            isGetSleepDataFinished = false;
            SleepData mData = new SleepData();
            mData.sleep_type = NumberUtils.byteToInt(new byte[] {bytesData[3]});// 睡眠状态

            long sleep_time_stamp =
                NumberUtils.byteReverseToInt(new byte[] {bytesData[4], bytesData[5], bytesData[6], bytesData[7]});
            // Adds 28800 s (8 h) before storing. Sport records keep their raw time and get the
            // same 3600*8 shift only when bucketed in saveSportDataToCache.
            sleep_time_stamp = sleep_time_stamp + 28800;
            mData.sleep_time_stamp = sleep_time_stamp;// 睡眠时间戳
            // Only a change from the last pair goes into mLocalSleepDataList, while
            // mGetPedometerSleepDataList gets every frame. For example, (2,T), (2,T), (3,T) add
            // two entries to the first list and three to the second.
            if ((mData.sleep_type != lastRecvSleepData.sleep_type)
                || mData.sleep_time_stamp != lastRecvSleepData.sleep_time_stamp)
            {

                mLocalSleepDataList.add(new SleepData(mData.sleep_type, mData.sleep_time_stamp));
                lastRecvSleepData.sleep_type = mData.sleep_type;
                lastRecvSleepData.sleep_time_stamp = mData.sleep_time_stamp;
            }
            mGetPedometerSleepDataList.add(mData);
        }

        // Sport-finish frame, matched by byte 3 of 0x06. It sets isSynSportDataFinish, so CANCEL
        // will store the day totals.
        if (bytesData.length == 6 && bytesData[0] == 0x6E && bytesData[2] == 0x01 && bytesData[3] == 0x06
            && bytesData[5] == (byte)0x8F)
        {
            finishValue = 0;

            isSynSportDataFinish = true;// 运动数据都已经接收完毕
            Logger.writeLog(TAG, "==>>自动同步运动详细数据情况：" + mGetPedometerSportsDataList.size());

            // Byte 4 of 0x00 flushes the hourly cache first. If detail frames arrived and the
            // counts are within one, say 120 announced and 121 kept, the records are saved and the
            // task's completion sends order 9; a wider gap ends the run. Frames dropped by the
            // timestamp filter are not in cursport_count. With no new frames, order 2 goes out
            // directly.
            if (bytesData[4] == 0x00)
            {
                dbService.saveSportsCacheData(mSportDataCacheList);// 保存到缓存

                mSportDataCacheList.clear();

                // 后台线程启动
                Logger.d(TAG,
                    "后台线程启动-->要保存运动的数据条数=" + mGetPedometerSportsDataList.size() + "<--");
                if (!isGetSportsDataFinished)
                {
                    int iOffset = Math.abs(sportdata_count - cursport_count);
                    if (iOffset <= 1)// 允许相差一条
                    {
                        Log.d(TAG, "cursport:" + cursport_count + "  sportdata_count：" + sportdata_count
                            + "  equal.. ");
                        new DBSaveSportsDataTask().execute(mGetPedometerSportsDataList);// 开启线程保存当前数据到数据库。
                        // Set true at once, so a repeated finish frame takes the order-2 branch
                        // instead of starting a second save.
                        isGetSportsDataFinished = true;
                    }
                    else
                    {
                        Log.d(TAG, "cursport:" + cursport_count + "  sportdata_count：" + sportdata_count + " not  equal !!! ");
                        mHandler.sendEmptyMessage(CANCEL);
                    }
                }
                else
                {
                    orderType = 2;
                    sendOrderToDevice(orderType);

                }
            }
            else if (bytesData[4] == 0x04)
            {
                // Byte 4 of 0x04, and any other non-zero value, skips saving and sends order 2.
                Log.d(TAG, "======<<没有运动详细数据，马上获取睡眠详细数据111>>========");
                orderType = 2;
                sendOrderToDevice(orderType);
            }
            else
            {
                Log.d(TAG, "======<<没有运动详细数据，马上获取睡眠详细数据222>>========");
                orderType = 2;
                sendOrderToDevice(orderType);
            }
        }

        // 19-byte sport detail frame: bytes 4–7 are the timestamp, 8–11 the steps and 12–15 the
        // calories. Every such frame marks sport data as pending and increments count.
        if (bytesData.length == 19 && bytesData[0] == 0x6e && bytesData[2] == 5 && bytesData[18] == (byte)0x8f)
        {
            // 收到运动详细数据
            finishValue = 0;
            Logger.i(TAG, ">>RS收到运动详细数据-->1");
            for (int i = 0; i < bytesData.length; i++)
                Log.i(TAG, ">>>RS-收到运动详细数据bytes[" + i + "]:" + bytesData[i]);

            isGetSportsDataFinished = false;
            Logger.writeLog(TAG,"<<==>自动同步>当前读第" + (count + 1) + " 条运动数据");

            count++;
            SportsData mSportsData = new SportsData();
            mSportsData.sport_type = 1;

            mSportsData.sport_time_stamp =
                NumberUtils.byteReverseToInt(new byte[] {bytesData[4], bytesData[5], bytesData[6],
                    bytesData[7]});


            mSportsData.sport_steps =
                NumberUtils.byteReverseToInt(new byte[] {bytesData[8], bytesData[9], bytesData[10], bytesData[11]});

            mSportsData.sport_cal =
                NumberUtils.byteReverseToInt(new byte[] {bytesData[12], bytesData[13], bytesData[14], bytesData[15]});

            // 跳过与上一条时间过近的记录
            if(Math.abs(mSportsData.sport_time_stamp-lastTimeStamp)>1){
                // A record is kept only if its timestamp differs from the previous frame's by more
                // than 1. After 1000, a frame at 1001 is dropped and one at 1003 kept.
                // lastTimeStamp moves on in both branches, so a run of frames one second apart
                // keeps only the first; the first frame is compared against 0.
                lastTimeStamp = mSportsData.sport_time_stamp;
                mGetPedometerSportsDataList.add(mSportsData);
                cursport_count++;
                Log.d(TAG, "cursportData Count :" + cursport_count);

                // Only timestamps absent from the start-up snapshot reach the hourly cache.
                // stepLength / 100 passes the step as metres.
                if (isUniqueSportData(mSportsData))
                {
                    saveSportDataToCache(mSportsData, stepLength * 1.0f / 100);
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Logger.i(TAG, ">>RS运动时间mSportsData.sport_time_stamp:" + mSportsData.sport_time_stamp);
                // Rebuilds bytes 4–7 by hand, lowest byte first, for the log line only.
                long value = (bytesData[4] & 0xff) | ((bytesData[5] & 0xff) << 8) | ((bytesData[6] & 0xff) << 16)
                    | ((bytesData[7] & 0xff) << 24);
                Log.d(TAG, ">>RS运动时间value:" + value + " | format:" + sdf.format(new Date(value * 1000)));

                Logger.writeLog(TAG, ">>自动同步RS收到运动详细数据-->2" + " time=" + sdf.format(new Date(mSportsData.sport_time_stamp * 1000)) + " steps="
                    + mSportsData.sport_steps + " energy=" + mSportsData.sport_energy + " cal="
                    + mSportsData.sport_cal);

                TotalStepCount += mSportsData.sport_steps;
            }else {
                Log.d("new-test","two record time less than 2s"+lastTimeStamp+","+mSportsData.sport_time_stamp);
                lastTimeStamp = mSportsData.sport_time_stamp;
            }

            boolean eSleep =
                (bytesData[3] & 0x80) == 0;
        }
        if (bytesData.length == 6 && bytesData[0] == 0x6E && bytesData[1] == 0x01 && bytesData[2] == 0x01
            && bytesData[3] == 0x32)
        {
            /**
             * 删除数据返回结果
             */
        }

        Log.d(TAG, "<<==finishValue:" + finishValue);

    }

    /**
     * Adds a record to the cache entry for its date and hour, or creates that entry. The timestamp
     * is shifted by 3600*8 = 28800 s before TimesrUtils derives the date and hour. Distance is
     * steps × mStepLength, so a 70 cm step (0.7 passed in) adds 840 for 1200 steps. The list holds
     * only this run's buckets and is scanned linearly.
     */
    private void saveSportDataToCache(SportsData mSportsData, float mStepLength)
    {
        boolean isExist = false;
        long utcTime = mSportsData.sport_time_stamp + 3600*8;
        long mDate = TimesrUtils.getUnixDate(utcTime);
        int mHour = TimesrUtils.getUnixHours(utcTime);

        Log.d("data-cache", "timesstamp,date,hour :" + mSportsData.sport_time_stamp + "," + mDate + "," + mHour);

        for (SportDataCache mSportCache : mSportDataCacheList)
        {
            if (mSportCache.sportDataDate == mDate && mSportCache.sportDataHour == mHour)
            {
                isExist = true;
                mSportCache.sportDataSteps += mSportsData.sport_steps;
                mSportCache.sportDataDis += mSportsData.sport_steps * mStepLength;
                mSportCache.sportDataCal += mSportsData.sport_cal;
                Log.d("data-cache", "update record");
                break;
            }
        }
        if (!isExist)
        {
            SportDataCache spCache = new SportDataCache(mDate, mHour, mSportsData.sport_steps, mSportsData.sport_cal,
                mSportsData.sport_steps * mStepLength);
            mSportDataCacheList.add(spCache);
            Log.d("data-cache", "add a record");
        }
    }

    /**
     * Runs on every services-discovered broadcast, on the first connection and after each
     * reconnect, and sends whatever orderType holds. This is how a sync resumes at the step it had
     * reached.
     */
    private void getGattServiceAndSendData()
    {

        mGattPedometerService = mBluetoothLeService.getPedometerGattService();

        Logger.i(TAG, "mGattPedometerService=" + mGattPedometerService + " Ch_1=" + mGattPedometerCharacteristic_1
            + " Ch_2=" + mGattPedometerCharacteristic_2);
        sendOrderToDevice(orderType);

    }

    /**
     * Builds the fixed 5-byte frame for orderType 1–12 and passes it to sendDataToPedometer. Other
     * values, or an unbound BLE service, send nothing. The parameter hides the field of the same
     * name, and callers pass that field.
     */
    private void sendOrderToDevice(int orderType)
    {
        finishValue = -1;// 必须设置为-1,invalid

        if (mBluetoothLeService != null)
        {
            Logger.writeLog(TAG,"自动同步sendOrderToDevice***********" + orderType);
        }

        byte[] bytes = null;
        switch (orderType)
        {
            case 1:
                bytes = new byte[] {0X6E, 0X01, 0X0F, 0X01, (byte)0X8F};
                break;
            case 2:
                bytes = new byte[] {0X6E, 0X01, 0X1B, 0X01, (byte)0X8F};
                break;
            case 3:
                bytes = new byte[] {0X6E, 0X01, 0X30, 0X02, (byte)0X8F};
                break;
            case 4:
                bytes = new byte[] {0X6E, 0X01, 0X31, 0X01, (byte)0X8F};
                break;
            case 5:
                // Clears the finished flag, so CANCEL stores totals only if a sport-finish frame
                // comes after this request.
                isSynSportDataFinish = false;
                bytes = new byte[] {0X6E, 0X01, 0X06, 0X01, (byte)0X8F};
                break;
            case 6:
                bytes = new byte[] {0X6E, 0X01, 0X04, 0X01, (byte)0X8F};
                break;
            case 7:
                bytes = new byte[] {0X6E, 0X01, 0X14, 0X01, (byte)0X8F};
                break;
            case 8:
                bytes = new byte[] {0X6E, 0X01, 0X32, 0X04, (byte)0X8F};
                break;
            case 9:
                bytes = new byte[] {0X6E, 0X01, 0X32, 0X01, (byte)0X8F};
                break;
            case 10:
                bytes = new byte[] {0x6E, 0X01, 0X32, 0X02, (byte)(0X8F)};
                break;
            case 11:
                bytes = new byte[] {0x6E, 0X01, 0X30, 0X01, (byte)(0X8F)};
                break;
            case 12:
                bytes = new byte[] {0x6E, 0X01, 0X30, 0X02, (byte)(0X8F)};
                break;
        }

        if (bytes != null && mBluetoothLeService != null)
        {
            mBluetoothLeService.sendDataToPedometer(bytes);
            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes) + "  " + orderType);
        }

    }



    /**
     * Runs on the main thread. Each action updates the link flags, and the data actions hand their
     * frame to parseBytesArray.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action))
            {
                mConnected = true;
            }
            else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action))
            {
                // Each timeout counts toward the shared limit of 20 and resends the current
                // orderType.
                total += 1;
                Log.d(TAG, "<<====蓝牙超时次数total:" + total);
                if (total > 20)
                {
                    mHandler.sendEmptyMessage(CANCEL); // 说明超过次数，结束

                }
                sendOrderToDevice(orderType);

            }
            else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action))
            {
                Log.d(TAG, "<<===>>222222222222222222222222");
                Log.d(TAG, "<<===>>蓝牙断开");
                // A disconnect clears both link flags and, while the BLE service is bound,
                // reconnects to the same address. The discovery broadcast that follows resends
                // orderType.
                mConnected = false;
                mServiceDiscovered = false;

                total += 1;
                Log.d(TAG, "<<====蓝牙断开次数total:" + total);

                Logger.w(TAG, "<<===>>isGetSportsDataFinished=" + isGetSportsDataFinished + " | SportsDataList="
                    + mGetPedometerSportsDataList);
                Logger.w(TAG, "<<===>>isGetSleepDataFinished=" + isGetSleepDataFinished + " | SleepDataList="
                    + mGetPedometerSleepDataList);
                Log.d(TAG, "<<===>>没有待保存的运动和睡眠数据，进入重连！");
                Log.d(TAG, "<<====total22:" + total);
                if (total > 20)
                {
                    mHandler.sendEmptyMessage(CANCEL); // 说明超过次数，结束

                }

                if (mBluetoothLeService != null)
                {
                    Log.d(TAG, "<<===>>mDeviceAddress:" + mDeviceAddress);
                    BluetoothLeService.NeedSynTime = false;
                    boolean connectResult = mBluetoothLeService.connect(mDeviceAddress);
                    Log.d(TAG, "<<===>>result1:" + connectResult + " orderType=" + orderType);
                }
            }
            else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                Log.d(TAG, "service Discovered..");
                // Discovery marks the link as usable and sends the current order through
                // getGattServiceAndSendData.
                BluetoothLeService.SendTimeOut = true;
                mConnected = true;
                mServiceDiscovered = true;
                Log.d(TAG, "<<===>>333");
                Log.d(TAG, "====>>BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");
                getGattServiceAndSendData();
            }
            else if ("cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action))
            {
                mConnected = true;
                finishValue = -1;// 收到数据就把此标志重置为无效
                // Each data broadcast carries one frame in EXTRA_DATA, and the branch in
                // parseBytesArray that matches it sets finishValue again.
                byte[] bytesData = intent.getByteArrayExtra("cn.l28t.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG,"获取到的数据："+ NumberUtils.bytes2HexString(bytesData));
                Log.d(TAG, "<<==data length is " + bytesData.length);

                parseBytesArray(bytesData);
            }
            else
            {
                // Any other action the filter admits is also parsed as a frame from EXTRA_DATA.
                finishValue = -1;// 收到数据就把此标志重置为无效
                byte[] bytesData = intent.getByteArrayExtra("cn.l28t.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG,"获取到的数据111："+ NumberUtils.bytes2HexString(bytesData));

                parseBytesArray(bytesData);

            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // Once bound, it connects straight to the stored MAC, and the GATT broadcasts drive
            // the rest of the exchange.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder)service).getService();
            // 连接时不需要同步时间
            mBluetoothLeService.NeedSynTime = false;
            Log.d(TAG, "connnect dev :" + mDeviceAddress);
            mBluetoothLeService.connect(mDeviceAddress);
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Log.d(TAG, "<<===>>onServiceDisconnected");
            // Cleared here, so later sends and reconnects are skipped by their null checks.
            mBluetoothLeService = null;
        }
    };

    /**
     * 异步存储运动数据到数据库
     * 
     */
    private class DBSaveSportsDataTask extends AsyncTask<List<SportsData>, Integer, List<SportsData>>
    {

        /**
         * Runs on a worker thread. Each record gets watchId and userName and is queued for LitePal
         * only if no row matches all its fields; the queued rows are saved asynchronously. The
         * whole list also goes to dbService, and the shared received list is cleared here. It
         * returns null.
         */
        @SuppressWarnings("deprecation")
        @Override
        protected synchronized List<SportsData> doInBackground(List<SportsData>... params)
        {
            Log.d(TAG, "<<===>>进入保存运动数据线程1");
            Log.d(TAG, "<<===>>Sport->[doInBackground]");

            isSaveData = true;
            isReaded = true;
            // 数据存储
            if (params[0] != null && params[0].size() > 0)
            {
                Logger.w(TAG, "<<===>>保存的运动数据条数=" + params[0].size());
                List<BandSportData> bandSportDataList = new ArrayList<>();
                for (int i = 0; i < params[0].size(); i++)
                {
                    BandSportData bandSportData = new BandSportData(params[0].get(i));
                    bandSportData.setWatchId(watchId);
                    bandSportData.setUserName(userName);
                    // The query compares every value as a string, so an exact repeat of a record
                    // already stored for this watch and user is skipped.
                    boolean isHave = DataSupport.isExist(BandSportData.class,
                        "sport_type=? and sport_time_stamp=? and sport_steps=? and sport_energy=? and " +
                            "sport_cal=? and watchId=? and userName=?",
                        bandSportData.getSport_type()+"",
                        bandSportData.getSport_time_stamp()+"",
                        bandSportData.getSport_steps()+"",
                        bandSportData.getSport_energy()+"",
                        bandSportData.getSport_cal()+"",
                        bandSportData.getWatchId(),
                        bandSportData.getUserName());
                    if(!isHave){
                        bandSportDataList.add(bandSportData);
                    }
                }
                BandSportData.saveAllAsync(bandSportDataList).listen(new SaveCallback() {
                    @Override
                    public void onFinish(boolean success) {
                        Log.d(TAG, "运动记录异步保存结果=" + success);
                    }
                });
                dbService.saveSportsDataList(params[0]);
                mGetPedometerSportsDataList.clear();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            Log.d(TAG, "<<===>>Sport->[onProgressUpdate]");
            Logger.i(TAG, ">>>>323" + values[0]);
        }

        @Override
        protected void onCancelled()
        {
            Log.d(TAG, "<<===>>Sport->[onCancelled]");
            super.onCancelled();
        }

        /**
         * Back on the main thread, whether the save did anything or not. It sets order 9 and
         * either sends it or, when disconnected, reconnects so that the next discovery sends it.
         */
        @Override
        protected void onPostExecute(List<SportsData> result)
        {
            Log.d(TAG, "<<===>>Sport->[onPostExecute]");
            Log.d(TAG, "<<===>>mConnected:" + mConnected);
            if (mConnected == false)
            {
                if (mBluetoothLeService != null)
                {
                    Log.d(TAG, "<<===>>mDeviceAddress:" + mDeviceAddress);

                    BluetoothLeService.NeedSynTime = false;
                    Log.d(TAG, "save data success! ,now del sport data, Bluetooth Disconnected...,reconnect.");
                    orderType = 9;
                    boolean connectResult = mBluetoothLeService.connect(mDeviceAddress);
                    Logger.d(TAG, "<<===>>result1:" + connectResult + " orderType=" + orderType);

                }
            }
            else
            {
                orderType = 9;
                Log.d(TAG, "save data success! ,now del sport data");
                sendOrderToDevice(orderType);
            }
            super.onPostExecute(result);
        }
    }
    /**
     * watchId and userName are read in initService and stamped on every LitePal sport and sleep
     * row.
     */
    private String watchId;
    private String userName;
    /**
     * Sleep pairs with adjacent repeats removed. They are written to the sleep cache in the
     * sleep-finish branch and again by the sleep task.
     */
    private List<SleepData> mLocalSleepDataList;

    /**
     * 异步存储睡眠数据到数据库
     * 
     */
    private class DBSaveSleepDataTask extends AsyncTask<List<SleepData>, Integer, List<SleepData>>
    {
        /**
         * Same pattern as the sport task, matched on type, timestamp, watchId and userName. It
         * also passes the full list and mLocalSleepDataList to dbService and clears both shared
         * lists.
         */
        @Override
        protected synchronized List<SleepData> doInBackground(List<SleepData>... params)
        {

            Log.d(TAG, "<<===>>Sleep->[doInBackground]");
            isSaveData = true;

            // 数据存储
            if (params[0] != null && params[0].size() > 0)
            {
                Logger.w(TAG, "保存的睡眠数据条数=" + params[0].size());

                List<BandSleepData> bandSleepDataList = new ArrayList<>();
                for (int i = 0; i < params[0].size(); i++)
                {
                    BandSleepData bandSleepData = new BandSleepData(params[0].get(i));
                    bandSleepData.setWatchId(watchId);
                    bandSleepData.setUserName(userName);
                    boolean isHave = DataSupport.isExist(BandSleepData.class,
                            "sleep_type=? and sleep_time_stamp=? and watchId=? and userName=?",
                            bandSleepData.getSleep_type()+"",
                            bandSleepData.getSleep_time_stamp()+"",
                            bandSleepData.getWatchId(),
                            bandSleepData.getUserName());
                    if(!isHave){
                        bandSleepDataList.add(bandSleepData);
                    }
                }
                BandSleepData.saveAllAsync(bandSleepDataList).listen(new SaveCallback() {
                    @Override
                    public void onFinish(boolean success) {
                        Log.d(TAG, "睡眠记录异步保存结果=" + success);
                    }
                });

                dbService.saveSleepDataList(params[0]);

                dbService.saveSleepCacheDataList(mLocalSleepDataList);
                mLocalSleepDataList.clear();

                mGetPedometerSleepDataList.clear();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            Log.d(TAG, "<<===>>Sleep->[onProgressUpdate]");
            Logger.i(TAG, "" + values[0]);
        }

        @Override
        protected void onCancelled()
        {
            Log.d(TAG, "<<===>>Sleep->[onCancelled]");
            super.onCancelled();
        }

        /**
         * Order 10 follows the sleep save, and its 0x32 reply with byte 4 of 0x00 posts CANCEL.
         */
        @Override
        protected void onPostExecute(List<SleepData> result)
        {
            Log.d(TAG, "<<===>>Sleep->[onPostExecute]");

            Log.d(TAG, "<<===>>mConnected:" + mConnected);
            if (mConnected == false)
            {
                if (mBluetoothLeService != null)
                {
                    Log.d(TAG, "<<===>>mDeviceAddress:" + mDeviceAddress);

                    orderType = 10;
                    BluetoothLeService.NeedSynTime = false;
                    boolean connectResult = mBluetoothLeService.connect(mDeviceAddress);
                    Log.d(TAG, "<<===>>result1:" + connectResult + " orderType=" + orderType);

                }
            }
            else
            {
                Log.d(TAG, "save sleep data ok ,now delete sleepdata!");
                orderType = 10;
                sendOrderToDevice(orderType);
            }
            super.onPostExecute(result);
        }
    }

}
