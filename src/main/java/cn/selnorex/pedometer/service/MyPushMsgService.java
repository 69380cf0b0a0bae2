package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.Contact.ContactUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyPushMsgService extends Service {
    private static final String TAG = "MyPushMsgService";
    private TelephonyManager tm;
    private BluetoothLeService mBluetoothLeService;
    private byte[] bytes = null;
    private String gLastCallNo = "";
    private String gLastName = "";
    private final ContentObserver mSmsMmsObserver = new SmsMmsContentObserver();
    private static int misCallnum = 0, unReadsmsNum = 0, subversion = 0;
    private static final int AUTOSYN_INTERVAL = 300;// 自动同步间隔，每次同步间隔至少应大于同步时间
    private static final int NO_RESPOND = -3;
    private static int sendOrderIndex = NO_RESPOND;
    private boolean isMessageEnd = true;
    private Handler mhander = new Handler();
    private String mDeviceAddress = "";
    private MyCallListener customPhoneListener;
    private boolean isFirstEntry = true;
    private static int gmailCount, qqCount, weixiCount, lineCount, facebCount, twitterCount, whatAppCount, qqmailCount,
            androidmailCount;
    private static int gCalCount, androidCalCount, skype1Count, skype2Count, qqLiteCount;
    private static int instCount, outlookcount;
    static private int mailMsgCount = 0;// 邮件提醒数量
    static private int calMsgCount = 0;// 日程提醒数量
    static private int socMsgCount = 0;// 社交提醒数量

    private static boolean showDebugToast = false;
    private Msginfo curMsg = new Msginfo();
    private int sendOrderType = 0;
    private boolean Needresponse = true;
    private int isEnablesms = 0;
    private int isEnableCall = 0;
    private int isEnableMiscall = 0;
    private int isEnableemail = 0;
    private int isEnableschedule = 0;
    private int isEnablesocial = 0;
    private boolean isNeedConnect = false;
    private boolean mConnected = false;
    private int orderType = 1;
    private long recentSetTime = 0;
    private boolean isReSned = false;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="
                    + String.valueOf(mBluetoothLeService));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            Log.i(TAG, "Service DISCONNECT...");
        }
    };

    private static long lastSyncCheckTimeStamp = 0;
    private static int lastetState = 0;
    private static long lastCallstateTimeStamp = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void refreshMsgCount() {
        mailMsgCount = gmailCount + outlookcount + qqmailCount + androidmailCount;
        calMsgCount = androidCalCount + gCalCount;
        socMsgCount = qqLiteCount + qqCount + facebCount + twitterCount
                + lineCount + whatAppCount + weixiCount + skype1Count
                + skype2Count + instCount;
    }

    private boolean isAlphaNum(String input) {
        if (input == null) return false;
        Pattern p = Pattern
                .compile("^[À-ž\u0000-\u007FA-Z0-9a-z\\s]+$");
        Matcher m = p.matcher(input);
        return m.matches();
    }

    private void getPhoneStatus() {
        try {
            isEnableCall = (Boolean) ConfigHelper.getSharePref(getApplicationContext(),
                    "setting", "NOTI_CALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN) //是否接听提醒
                    ? 1
                    : 0;
            isEnableMiscall = (Boolean) ConfigHelper.getSharePref(getApplicationContext(),
                    "setting", "NOTI_MISCALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN) //是否未接来电提醒
                    ? 1
                    : 0;
            isEnablesms = (Boolean) ConfigHelper.getSharePref(getApplicationContext(),
                    "setting", "NOTI_SMSSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN) //是否短信提醒
                    ? 1
                    : 0;

            Log.d(TAG, "isEnableCall,isEnableMiscall:"
                    + isEnableCall + "," + isEnableMiscall);

        } catch (Exception ex) {
            isEnableMiscall = 1;
            isEnablesms = 1;
            isEnableCall = 1;
        }
    }

    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode) {
                return;
            }

            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);

            if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "Connected......................");

                mConnected = true;
            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "DisConnected......................");

                mConnected = false;
                Log.w(TAG, "isNeedConnect ? " + isNeedConnect + "   connectTime ? " + connectTime);
                connectBLE();
            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "DISCOVERD......................");
                Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
                if (isNeedConnect) {
                    sendOrderToDevice(sendOrderIndex);
                }
            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                if (!Needresponse) {
                    Log.d(TAG, "--Not Need Response");
                } else {
                    byte[] resBytes = intent.getByteArrayExtra("cn.l28t.selnorex.pedometer.service.EXTRA_DATA");

                    Logger.writeLog(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(resBytes));
                    parseBytesArray(resBytes);
                }
            } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action)) {
                if (!isMessageEnd) {
                    isReSned = true;
                    Log.i(TAG, "超时重新发送短信");
                    mhander.postDelayed(smsRunnable, 0);
                }
            } else if (intent.getAction().equals("com.selnorex.new_notification_l28t")) {
                String pkgName = intent.getStringExtra("event");
                int receivedOrderCode = intent.getIntExtra("orderCode", -1);

                Logger.d(TAG, "orderCode is => " + orderCode + "   getOrderCode is => " + receivedOrderCode);

                if (receivedOrderCode == -1) {
                    Logger.d(TAG, "orderCode make no send !");
                } else if (receivedOrderCode != -1 && orderCode == receivedOrderCode) {
                    orderCode = receivedOrderCode;
                    Logger.d(TAG, "orderCode make no send !");
                } else {
                    orderCode = receivedOrderCode;
                    if (pkgName != null) {
                        if (pkgName.toLowerCase().contains("com.google.android.gm")) {
                            gmailCount++;
                            setSendIndex(9);
                        } else if (pkgName.toLowerCase().contains("com.android.email")) {
                            androidmailCount++;
                            setSendIndex(9);
                        } else if (pkgName.contains("com.outlook.Z7")) {
                            outlookcount++;
                            setSendIndex(9);
                        } else if (pkgName.toLowerCase().contains("com.tencent.androidqqmail")) {
                            qqmailCount++;
                            setSendIndex(9);
                        } else if (pkgName.toLowerCase().contains("com.android.calendar")
                                || pkgName.toLowerCase().contains("com.bbk.calendar")
                                || pkgName.toLowerCase().contains("com.htc.calendar")
                                || pkgName.toLowerCase().contains("com.samsung.android.calendar")) {
                            androidCalCount++;
                            setSendIndex(10);
                        } else if (pkgName.toLowerCase().contains("com.google.android.calendar")) {
                            gCalCount++;
                            setSendIndex(10);
                        } else if (pkgName.toLowerCase().contains("com.tencent.qqlite")) {
                            qqLiteCount++;
                            setSendIndex(11);
                        } else if (pkgName.toLowerCase().contains("com.tencent.mobileqq")) {
                            qqCount++;
                            setSendIndex(11);
                        } else if (pkgName.toLowerCase().contains("com.facebook.katana")
                                || pkgName.toLowerCase().contains("com.facebook.orca")) {
                            facebCount++;
                            setSendIndex(11);
                        } else if (pkgName.toLowerCase().contains("com.twitter.android")) {
                            twitterCount++;
                            setSendIndex(11);
                        } else if (pkgName.toLowerCase().contains("com.whatsapp")) {
                            whatAppCount++;
                            setSendIndex(11);
                        } else if (pkgName.toLowerCase().contains("com.tencent.mm")) {
                            weixiCount++;
                            setSendIndex(11);
                        } else if (pkgName.toLowerCase().contains("jp.naver.line.android")) {
                            lineCount++;
                            setSendIndex(11);
                        } else if (pkgName.toLowerCase().contains("com.skype.android.verizon")) {
                            skype1Count++;
                            setSendIndex(11);
                        } else if (pkgName.toLowerCase().contains("com.skype.polaris")
                                || pkgName.toLowerCase().contains("com.skype.rover")) {
                            skype2Count++;
                            setSendIndex(11);
                        } else if (pkgName.toLowerCase().contains("com.instagram.android")) {
                            instCount++;
                            setSendIndex(11);
                        }

                        if (sendOrderIndex >= -1) {
                            sendOrderType = 3;
                            refreshMsgCount();

                            Log.d("new-test3", "add noti:  :" + pkgName + ":sendindex :" + sendOrderIndex);
                            boolean isEmailPush = false, isSocPush = false, isCalPush = false;
                            try {
                                isEmailPush = (boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting",
                                        "NOTI_EMAILSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
                                isSocPush = (boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting",
                                        "NOTI_SOCSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
                                isCalPush = (boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting",
                                        "NOTI_CALSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
                            } catch (Exception ex) {
                            }
                            if (mBluetoothLeService != null && ((sendOrderIndex == 9 && isEmailPush) ||
                                    (sendOrderIndex == 10 && isCalPush)  ||
                                    (sendOrderIndex == 11 && isSocPush)) ) {

                                isNeedConnect = true;
                                Needresponse = true;
                                mDeviceAddress = (String) ConfigHelper.getSharePref(
                                        getApplicationContext(), "setting", "MAC_KEY",
                                        ConfigHelper.DATA_STRING);
                                mBluetoothLeService.NeedSynTime = false;
                                mDeviceAddress = (String) ConfigHelper.getSharePref(
                                        getApplicationContext(), "setting", "MAC_KEY",
                                        ConfigHelper.DATA_STRING);
                                if (mBluetoothLeService.isConnected) {
                                    Log.d(TAG, "already connected ...");
                                    sendOrderToDevice(sendOrderIndex);
                                } else {
                                    Log.d(TAG, "need connected ...");
                                    mBluetoothLeService.connect(mDeviceAddress);
                                }
                            }
                        }
                    }
                }
            } else if (intent.getAction().equals("com.selnorex.del_notification_l28t")) {
                String pkgName = intent.getStringExtra("event");
                if (pkgName != null) {
                    if (pkgName.toLowerCase().contains("com.google.android.gm")) {
                        gmailCount = 0;
                        setSendIndex(9);
                    } else if (pkgName.toLowerCase().contains("com.android.email")) {
                        androidmailCount = 0;
                        setSendIndex(9);
                    } else if (pkgName.contains("com.outlook.Z7")) {
                        outlookcount = 0;
                        setSendIndex(9);
                    } else if (pkgName.toLowerCase().contains("com.tencent.androidqqmail")) {
                        qqmailCount = 0;
                        setSendIndex(9);
                    } else if (pkgName.toLowerCase().contains("com.android.calendar")
                            || pkgName.toLowerCase().contains("com.bbk.calendar")
                            || pkgName.toLowerCase().contains("com.htc.calendar")
                            || pkgName.toLowerCase().contains("com.samsung.android.calendar")) {
                        androidCalCount = 0;
                        setSendIndex(10);
                    } else if (pkgName.toLowerCase().contains("com.google.android.calendar")) {
                        gCalCount = 0;
                        setSendIndex(10);
                    } else if (pkgName.toLowerCase().contains("com.tencent.qqlite")) {
                        qqLiteCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.tencent.mobileqq")) {
                        qqCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.facebook.katana")
                            || pkgName.toLowerCase().contains("com.facebook.orca")) {
                        facebCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.twitter.android")) {
                        twitterCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.whatsapp")) {
                        whatAppCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.tencent.mm")) {
                        weixiCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("jp.naver.line.android")) {
                        lineCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.skype.android.verizon")) {
                        skype1Count = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.skype.polaris")
                            || pkgName.toLowerCase().contains("com.skype.rover")) {
                        skype2Count = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.instagram.android")) {
                        instCount = 0;
                        setSendIndex(11);
                    }

                    if (sendOrderIndex >= -1) {
                        Log.d("new-test3", pkgName + ":sendindex :" + sendOrderIndex);
                        Log.d("new-test3", "remove noti: " + pkgName);
                    }
                }
            }
        }
    };

    public void connectBLE() {
        if (isNeedConnect && connectTime < CONMAX) {
            connectTime++;
            String bindId = (String) ConfigHelper.getSharePref(getApplicationContext(),
                    "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING);
            if (bindId != null && !"".equals(bindId)) {
                final String deviceAddress = (String) ConfigHelper.getSharePref(
                        getApplicationContext(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);

                if (mBluetoothLeService != null)
                    mBluetoothLeService.connect2(deviceAddress, 20000);
            }
        } else {
            isNeedConnect = false;
            connectTime = 0;
        }
    }

    public void sendOrderToDevice(int orderType) {
        Log.d(TAG, "sendOrderToDevice !");

        if (PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode) {
            Log.w(TAG, "isSynningSportData !!!");

            return;
        }

        if (mBluetoothLeService != null) {
            int mNum = 0;
            bytes = null;
            switch (orderType) {
                case 12:
                    Log.e("H_TAG", "准备清除手环端的来电号码！ ");
                    bytes = new byte[]{
                            (byte) 0x6e,
                            (byte) 0x01,
                            (byte) 0xB3,
                            (byte) 0x02,
                            (byte) 0x40,
                            (byte) 0x00,
                            (byte) 0x8F,
                    };
                    break;
                case 0: // INCALL
                    bytes = new byte[56];
                    bytes[0] = (byte) 0x6e;
                    bytes[1] = (byte) 0x01;
                    bytes[2] = (byte) 0xB2;
                    bytes[55] = (byte) 0x8f;

                    if (gLastName.length() == 0) {
                        if (!gLastCallNo.equals("00000000000")) {
                            System.arraycopy(gLastCallNo.getBytes(), 0, bytes, 3,
                                    gLastCallNo.getBytes().length);
                        }
                    } else {
                        byte[] writeBytes;
                        boolean isCammon = isAlphaNum(gLastName);
                        if (isCammon) {
                            writeBytes = gLastName.getBytes();
                        } else {
                            writeBytes = gLastCallNo.getBytes();
                        }
                        if (writeBytes.length < 52) {
                            System.arraycopy(writeBytes, 0, bytes, 3, writeBytes.length);
                        } else {
                            System.arraycopy(writeBytes, 0, bytes, 3, 52);
                        }
                    }
                    break;
                case 2:
                    mNum = ContactUtils.UpdateUnAnsweredCalls(getApplicationContext());
                    Logger.writeLog(TAG, "未接来电== " + mNum);
                    if (mNum > 100) mNum = 100;
                    bytes = new byte[]{
                            (byte) 0x6e,
                            (byte) 0x01,
                            (byte) 0xB3,
                            (byte) 0x01,
                            (byte) 0x02,
                            (byte) mNum,
                            (byte) 0x8f,
                    };
                    break;
                case 5: // 短信
                    mNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
                    if (mNum > 100) {
                        mNum = 100;
                    }
                    bytes = new byte[]{
                            (byte) 0x6e,
                            (byte) 0x01,
                            (byte) 0xB3,
                            (byte) 0x01,
                            (byte) 0x08,
                            (byte) mNum,
                            (byte) 0x8f,
                    };
                    break;
                case 9: // 邮箱
                    mNum = mailMsgCount;
                    if (mNum > 0) {
                        if (mNum > 100) {
                            mNum = 100;
                        }
                        bytes = new byte[]{
                                (byte) 0x6e,
                                (byte) 0x01,
                                (byte) 0xB3,
                                (byte) 0x01,
                                (byte) 0x01,
                                (byte) mNum,
                                (byte) 0x8f,
                        };
                    }
                    break;
                case 10: // 日历
                    mNum = calMsgCount;
                    if (mNum > 0) {
                        if (mNum > 100) {
                            mNum = 100;
                        }
                        bytes = new byte[]{
                                (byte) 0x6e,
                                (byte) 0x01,
                                (byte) 0xB3,
                                (byte) 0x01,
                                (byte) 0x04,
                                (byte) mNum,
                                (byte) 0x8f,
                        };
                    }
                    break;
                case 11: // 社交
                    mNum = socMsgCount;
                    if (mNum > 0) {
                        if (mNum > 100) {
                            mNum = 100;
                        }
                        bytes = new byte[]{
                                (byte) 0x6e,
                                (byte) 0x01,
                                (byte) 0xB3,
                                (byte) 0x01,
                                (byte) 0x20,
                                (byte) mNum,
                                (byte) 0x8f,
                        };
                    }
                    break;
                case 13:
                    if (SMSNameCode == null && curMsg != null) {
                        String smsSendName = (curMsg.name != null) ? curMsg.name : curMsg.phoneNo;
                        getSMSName(smsSendName);
                    }
                    if (SMSNameCode != null && SMSNameCodeIndex < SMSNameCode.length) {
                        Log.d(TAG, "-----------2.继续发送短信姓名");
                        isNeedConnect = true;
                        Needresponse = true;
                        bytes = SMSNameCode[SMSNameCodeIndex];
                    } else {
                        SMSNameCodeIndex = 0;
                        SMSNameCode = null;
                        Log.d(TAG, "-----------3.开始发送短信内容");
                        setSendIndex(14);
                        sendOrderToDevice(sendOrderIndex);
                        return;
                    }
                    break;
                case 14:
                    if (SMSDataCode == null && curMsg != null) {
                        getSmsData(curMsg.content);
                    }
                    isMessageEnd = true;
                    if (SMSDataCode != null && SMSDataCodeIndex < SMSDataCode.length) {
                        Log.d(TAG, "-----------4.短信内容发送完毕");
                        isNeedConnect = true;
                        Needresponse = true;
                        bytes = SMSDataCode[SMSDataCodeIndex];
                    } else {
                        isNeedConnect = false;
                        connectTime = 0;
                        return;
                    }
                    break;
                default:
                    break;
            }

            if (bytes != null) {
                final byte[] sendBytes = bytes;
                new Thread(new Runnable() {
                    public void run() {
                        mBluetoothLeService.sendDataToPedometer(sendBytes);
                        Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(sendBytes));
                    }
                }).start();
            }
        } else {
            Log.e(TAG, "mBluetoothLeService is null!");
        }
    }

    int connectTime = 0;
    public final int CONMAX = 4;

    private void setSendIndex(int sendOrderIndex) {
        recentSetTime = System.currentTimeMillis();
        this.sendOrderIndex = sendOrderIndex;
    }

    private void parseBytesArray(byte[] resBytes) {
        Log.w(TAG, "parseBytesArray! ------- " + NumberUtils.bytes2HexString(resBytes));
        if (resBytes.length == 6 && resBytes[0] == 0x6E && resBytes[1] == 0x01 && resBytes[2] == 0x01) {
            if (resBytes[3] == (byte) 0xB2 || resBytes[3] == (byte) 0xB3) {
                if (5 == sendOrderIndex) {
                    Log.d(TAG, "-----------1.开始发送短信姓名");
                    isMessageEnd = false;
                    setSendIndex(13);
                    sendOrderToDevice(sendOrderIndex);
                } else {
                    isNeedConnect = false;
                    connectTime = 0;
                    Log.w(TAG, "reset!  isNeedConnect => " + isNeedConnect + "   connectTime => " + connectTime);
                }
            } else if (resBytes[3] == (byte) 0xB6) {
                setSendIndex(13);
                SMSNameCodeIndex += 1;
                sendOrderToDevice(sendOrderIndex);
            } else if (resBytes[3] == (byte) 0xB7) {
                setSendIndex(14);
                SMSDataCodeIndex += 1;
                sendOrderToDevice(sendOrderIndex);
            }

        }
    }

    private int getMajorVer() {
        return (int) ConfigHelper.getSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        orderCode = -1;
        Log.d(TAG, "MyNotiPushService  Create.............");
        lastSyncCheckTimeStamp = System.currentTimeMillis()
                - (AUTOSYN_INTERVAL - 20) * 1000;
        getPhoneStatus();
        registerObserver();
        bindLeService();
        unReadsmsNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
        Log.e("", "未读短信===" + unReadsmsNum);
        tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);// 获取电话通讯服务
        customPhoneListener = new MyCallListener(this);

        tm.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);// 开启监听

        initReceiver();

        initDeadRestart(); // 重新启用 MyNotification 组件

        syncCheckTimer = new Timer();
        syncCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 手环端发送数据后等待超时复原（以保证设备的数据能被重复发送）
                if (System.currentTimeMillis() - recentSetTime > 1000 * 8) {
                    sendOrderIndex = NO_RESPOND;
                }

                if ((Math.abs(System.currentTimeMillis() - lastSyncCheckTimeStamp) / 1000) > 60
                        && !PublicData.isSynningSportData) {// 同步检查间隔需大于60s，同步数据时不重复同步
                    lastSyncCheckTimeStamp = System.currentTimeMillis();
                    boolean isAwaysOn = (Boolean) ConfigHelper.getSharePref(
                            PublicData.appContext2, "setting",
                            "ALWAYS_ON_KEY", ConfigHelper.DATA_BOOLEAN);
                    String bindName = (String) ConfigHelper.getSharePref(PublicData.appContext2,
                            "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING);
                    boolean isBinded = (null != bindName) && !"".equals(bindName) ;

                    Log.d(TAG, "isBinded:" + isBinded);
                    if (isAwaysOn && isBinded) {
                        TimeZone.getDefault();
                        Log.d(TAG, "start new SynBlueData Service");
                        Intent intent = new Intent(getApplicationContext(), SynBlueToothDataService.class);
                        Log.d(TAG, "Stop  SynBlueData Service");
                        stopService(intent);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "Start  SynBlueData Service");
                        startService(intent);
                    } else {
                        Log.d(TAG, "isBinded:" + isBinded + "  isAwaysOn:" + isAwaysOn);
                    }
                }
            }

        }, 1000, 1000);
    }

    private void initDeadRestart() {
        try {
            PackageManager pm;
            pm = this.getPackageManager();
            ComponentName cn = new ComponentName(this, MyNotification.class);
            pm.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Log.w("H_TAG", "MyPush------onDestroy()");
        super.onDestroy();
        Intent intent = new Intent(getApplicationContext(), SynBlueToothDataService.class);
        stopService(intent);
        unbindService(mServiceConnection);
        unregisterReceiver(mGattUpdateReceiver);
        tm.listen(customPhoneListener, PhoneStateListener.LISTEN_NONE);
        if (syncCheckTimer != null) {
            syncCheckTimer.cancel();
            syncCheckTimer = null;
        }
        unregisterObserver();
        unReceiver();
    }

    private void unregisterObserver() {
        getContentResolver().unregisterContentObserver(mSmsMmsObserver);
    }

    private void registerObserver() {
        getContentResolver().registerContentObserver(
                Uri.parse("content://sms"), true, mSmsMmsObserver);
    }

    private void initReceiver() {
    }

    private void unReceiver() {
    }

    private class SmsMmsContentObserver extends ContentObserver {
        public SmsMmsContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            if (PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode) {
                return;
            }

            getPhoneStatus();
            if (isEnablesms == 1) {
                int nNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
                Log.d(TAG, "unreadnum:" + unReadsmsNum + "nNum:" + nNum);
                if (nNum != unReadsmsNum) {// 短信数变化
                    if (nNum > 0 && (nNum > unReadsmsNum)) {
                        curMsg = getSmsFromPhone();
                        if (showDebugToast) {
                            Toast.makeText(getApplicationContext(), "  新短信数：" + nNum + "," + curMsg.content,
                                    Toast.LENGTH_LONG).show();
                        }
                        smsLastTime = System.currentTimeMillis();
                        mhander.postDelayed(smsRunnable, 0);
                    } else if (nNum < unReadsmsNum) {// 未读短信数少于之前，放弃发送
                        if (showDebugToast) {
                            Toast.makeText(getApplicationContext(), "未读短信数：" + nNum, Toast.LENGTH_SHORT).show();
                        }
                    }
                    Log.e(TAG, "------未读短信---" + nNum + "," + unReadsmsNum);
                    unReadsmsNum = nNum;
                    super.onChange(selfChange);
                }
            }
        }
    }

    long smsLastTime = 0;
    long smsDelayTime = 1500;
    Runnable smsRunnable = new Runnable() {
        public void run() {
            try {
                long curTime = System.currentTimeMillis();
                Log.d(TAG, "--------------curTime          " + curTime);
                boolean isTimeOk = (curTime - smsLastTime) > (smsDelayTime - 200);
                if (isTimeOk | isReSned) {
                    isReSned = false;
                    isMessageEnd = false;
                    Log.d(TAG, "--------------send!");

                    sendOrderType = 2;
                    setSendIndex(5);
                    if (mBluetoothLeService != null) {
                        isNeedConnect = true;
                        Needresponse = true;
                        String deviceAddress = (String) ConfigHelper.getSharePref(getApplicationContext(),
                                "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                        mBluetoothLeService.NeedSynTime = false;
                        SMSDataCodeIndex = 0;
                        SMSDataCode = null;// 重新获取短信内容
                        if (mBluetoothLeService.isConnected) {
                            Log.d(TAG, "already connected ...");
                            sendOrderToDevice(sendOrderIndex);
                        } else {
                            Log.d(TAG, "need connected ...");
                            mBluetoothLeService.NeedSynTime = false;
                            mBluetoothLeService.connect(deviceAddress);
                        }
                    }
                } else {
                    Log.d(TAG, "--------------didn't send!");
                    smsLastTime = curTime;
                    smsHandler.removeCallbacks(smsRunnable);
                    smsHandler.postDelayed(smsRunnable, smsDelayTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Handler smsHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
        }
    };

    /**
     * @see 来电监听
     */
    class MyCallListener extends PhoneStateListener {
        private Context context;
        private String lastCallNo;

        public MyCallListener(Context context) {
            this.context = context;
        }

        public void onCallStateChanged(int state, String incomingNumber) {
            if (Math.abs(System.currentTimeMillis() - lastCallstateTimeStamp) < 500) {
                // 状态改变间隔太快时跳过本次状态改变
                Log.d(TAG, "state change interval too fast, Skip...");
                return;
            }
            if (mBluetoothLeService == null) {
                return;
            }

            lastCallstateTimeStamp = System.currentTimeMillis();
            Logger.w(TAG, "<<==CallListener call state changed : " + incomingNumber);

            if (PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode) {
                return;
            }

            getPhoneStatus();
            Logger.w(TAG, "<<==state:" + state + "  " + lastCallNo);
            Log.w("H_TAG", "lastetState --> " + lastetState);
            Log.w("H_TAG", "state --> " + state);

            if (lastetState == TelephonyManager.CALL_STATE_RINGING
                    && (state == TelephonyManager.CALL_STATE_IDLE)) {// 未接来电
                String contactName = "";
                try {
                    contactName = getContactNameByNumber(context, lastCallNo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (showDebugToast) {
                    Toast.makeText(context, "：未接号码:" + lastCallNo + "   " + contactName, Toast.LENGTH_SHORT)
                            .show();
                }

                lastetState = state;

                if (isEnableMiscall == 1) {
                    mhander.postDelayed(new Runnable() {
                        public void run() {
                            isNeedConnect = true;
                            Needresponse = true;
                            mDeviceAddress = (String) ConfigHelper.getSharePref(
                                    getApplicationContext(),
                                    "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                            mBluetoothLeService.NeedSynTime = false;
                            setSendIndex(2);
                            if (mBluetoothLeService.isConnected) {
                                Log.d(TAG, "already connected ...");
                                sendOrderToDevice(sendOrderIndex);
                            } else {
                                Log.d(TAG, "need connected ...");
                                mBluetoothLeService.connect(mDeviceAddress);
                            }
                        }
                    }, 1000);
                }
            }

            lastetState = state;

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.w("H_TAG", "电话挂断！");

                    if (isFirstEntry) {
                        isFirstEntry = false;
                    } else {
                        if (isEnableMiscall != 1) {// 仅仅响应来电提醒
                            hideCallingICON();
                        }
                    }
                    Log.d(TAG, "call notification     IDLE");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.w("H_TAG", "电话接听中！");

                    Log.d(TAG, "call notification    OOFHOK");
                    hideCallingICON();

                    Log.d(TAG, "<<==OFFHOOK");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.w("H_TAG", "电话拨号中！");

                    try {
                        lastCallNo = incomingNumber;
                    } catch (Exception ex) {
                        lastCallNo = "00000000000";
                    }

                    String contactName = "";
                    try {
                        contactName = getContactNameByNumber(context, lastCallNo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (lastCallNo == null || lastCallNo.length() <= 2) {
                        lastCallNo = "00000000000";
                    }
                    if (lastCallNo != null && lastCallNo.length() > 2) {
                        boolean isPush = (boolean) ConfigHelper.getSharePref(context, "setting",
                                "NOTI_CALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
                        if (!isPush) {
                            Log.d(TAG, "call notification disable");
                            return;
                        }

                        Log.d(TAG, "incoming call" + incomingNumber + " , now connect bluetooth device..");
                        gLastCallNo = lastCallNo;
                        if (contactName != null) {
                            if (contactName.length() > 0) {
                                gLastName = contactName;
                                Logger.w(TAG, "incoming name is " + gLastName);
                            } else {
                                contactName = "";
                            }
                        } else {
                            contactName = "";
                        }
                        gLastName = contactName;

                        isNeedConnect = true;
                        Needresponse = true;
                        String deviceAddress = (String) ConfigHelper.getSharePref(context,
                                "setting", "MAC_KEY",
                                ConfigHelper.DATA_STRING);
                        mBluetoothLeService.NeedSynTime = false;
                        setSendIndex(0);
                        if (mBluetoothLeService.isConnected) {
                            Log.d(TAG, "already connected ...");
                            sendOrderToDevice(sendOrderIndex);
                        } else {
                            Log.d(TAG, "need connected ...");
                            mBluetoothLeService.connect(deviceAddress);
                        }

                    }
                    Logger.w(TAG, "<<==RINGING");
                    break;
                default:
                    break;
            }
        }
    }

    private void hideCallingICON() {
        try {
            boolean is_callpush = (boolean) ConfigHelper.getSharePref(getApplicationContext(),
                    "setting", "NOTI_CALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
            if (!is_callpush) {
                Log.d(TAG, "call notification disable");
                return;
            } else {
                isNeedConnect = true;
                Needresponse = true;
                String deviceAddress = (String) ConfigHelper.getSharePref(getApplicationContext(),
                        "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                mBluetoothLeService.NeedSynTime = false;
                setSendIndex(12);
                if (mBluetoothLeService.isConnected) {
                    Log.d(TAG, "already connected ...");
                    sendOrderToDevice(sendOrderIndex);
                } else {
                    Log.d(TAG, "need connected ...");
                    mBluetoothLeService.connect(deviceAddress);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * 根据电话号码获取联系人姓名
     */
    private String getContactNameByNumber(Context context, String phoneNumber)
            throws Exception {
        String contactName = null;
        try {
            Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/"
                    + Uri.encode(phoneNumber));
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                contactName = cursor.getString(0);
                Log.i(TAG, contactName);
                if (contactName != null) {
                    cursor.close();
                    return contactName;
                }
            }
            if (cursor != null)
                cursor.close();
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    private String bytes2HexString(byte[] b) {
        String ret = "";
        if (b != null) {
            for (int i = 0; i < b.length; i++) {
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                ret += hex.toUpperCase();
            }
        }
        return ret;
    }

    private Timer syncCheckTimer;// 维持与手环通信间隔

    /**
     * @see 绑定蓝牙服务
     */
    public void bindLeService() {
        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection,
                BIND_AUTO_CREATE);
        IntentFilter intentFilter = BluetoothLeService.makeGattUpdateIntentFilter();
        intentFilter.addAction("com.selnorex.new_notification_l28t");
        intentFilter.addAction("com.selnorex.del_notification_l28t");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, intentFilter);
        }
    }

    private int orderCode;

    private static String smsName, smsNO, smsTime, smsText;

    /**
     * 查询最近的未读短信
     */
    public Msginfo getSmsFromPhone() {
        Msginfo info = null;
        Cursor cur = null;
        try {

            info = new Msginfo();
            ContentResolver cr = getContentResolver();
            String[] projection = new String[]{"address", "person", "body",
                    "date"};
            // type=1接收
            String where = " type = 1 and read = 0 and  date >  " + (System.currentTimeMillis() - 30000);
            cur = cr.query(SMS_INBOX, projection, where, null, "date desc");
            if (null == cur)
                return null;
            if (cur.moveToNext()) {

                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                String number = cur.getString(cur.getColumnIndex("address"));// 手机号
                String name = "1";
                try {
                    name = getContactNameByNumber(getApplicationContext(), number);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String body = cur.getString(cur.getColumnIndex("body"));

                Date d = new Date(cur.getLong(cur.getColumnIndex("date")));
                String date = df.format(d);
                info.name = name;
                info.phoneNo = number;
                info.content = body;
                info.recvTimeMs = cur.getLong(cur.getColumnIndex("date"));

                info.contentindex = 1;
                info.nameindex = 1;

                if (name == null) {
                    info.namePacketCount = 1;
                } else if (name.getBytes().length > 57) {
                    info.namePacketCount = 2;
                } else {
                    info.namePacketCount = 1;
                }
                if (body == null) {
                    info.contentPacketCount = 1;
                } else if (body.getBytes().length > 57) {
                    info.contentPacketCount = 2;
                } else {
                    info.contentPacketCount = 1;
                }

            } else {
                info = null;
            }
        } catch (Exception ex) {
            info = null;
        } finally {
            try {
                cur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    byte[][] SMSNameCode = null;
    byte[][] SMSDataCode = null;
    int SMSNameCodeIndex = 0;
    int SMSDataCodeIndex = 0;

    private void getSMSName(String info) {
        if (info != null && !info.isEmpty()) {
            Log.d(TAG, "getSMSName => " + info);
            SMSNameCode = BluetoothLeService.getOrderFillWithBlank(info, (byte) 0xB6, 90);
            SMSNameCodeIndex = 0;
        }
    }

    public void getSmsData(String info) {
        Log.d(TAG, "getSmsData(String =>" + info + ")");
        SMSDataCode = BluetoothLeService.getOrderFillWithBlank(info, (byte) 0xB7, 120);
        SMSDataCodeIndex = 0;
    }

    class Msginfo {
        public String phoneNo;
        public String name;
        public String content;
        public long recvTimeMs;

        public int nameindex = 1;
        public int namePacketCount = 1;
        public int contentindex = 1;
        public int contentPacketCount = 1;
    }

    class UnAnsCall {
        public String name = "";
        public String callNo = "";
        public int namePacketCount = 1;
        public int nameIndex = 1;
    }
}
