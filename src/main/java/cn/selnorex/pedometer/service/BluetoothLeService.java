/*
 * Runs a bound Android service that connects to one BLE device, sends command packets on
 * characteristic 1 of a fixed GATT service and re-sends notifications from characteristic 2 as
 * broadcast Intents. A connection starts at connect or connect2, which scan for the stored serial
 * when no address is given. The GATT callback then chains several steps: connection, service
 * discovery, the notification descriptor write and a read-back of that descriptor. After the
 * read-back, the clock is synced unless skipped and ACTION_GATT_SERVICES_DISCOVERED is sent.
 * Callers register makeGattUpdateIntentFilter and get replies as bytes in EXTRA_DATA. A Timer
 * watchdog started in onCreate ticks every 800 ms while isEnable_time is set and turns a missing
 * reply into a timeout or disconnect broadcast. timeoutCount and mBluetoothGatt are shared by that
 * Timer thread, the GATT callbacks and runnables posted on mHandler.
 */
package cn.selnorex.pedometer.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.offlineModel.event.EventBusMessage;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class BluetoothLeService
  extends Service
{
  /**
   * Action strings sent by broadcastUpdate and registered by makeGattUpdateIntentFilter. Elsewhere
   * the class repeats these values as literals rather than using the constants, so a change to a
   * value must also be made at each literal. The timeout action's text differs from its constant's
   * name.
   */
  public static final String ACTION_DATA_AVAILABLE = "cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE";
  public static final String ACTION_GATT_CONNECTED = "cn.l28t.selnorex.pedometer.service.ACTION_GATT_CONNECTED";
  public static final String ACTION_GATT_DISCONNECTED = "cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED";
  public static final String ACTION_GATT_SERVICES_DISCOVERED = "cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED";
  public static final String ACTION_GATT_SERVICES_TIMEOUT = "cn.l28t.selnorex.pedometer.service.ACTION_GATT_TIMEOUT";
  public static final String EXTRA_DATA = "cn.l28t.selnorex.pedometer.service.EXTRA_DATA";
  private static final boolean NEED_BOND_FIRST = false;
  /**
   * These match the BluetoothProfile connection state numbers.
   */
  private static final int STATE_CONNECTED = 2;
  private static final int STATE_CONNECTING = 1;
  private static final int STATE_DISCONNECTED = 0;
  private static final String TAG = "BluetoothLeService";
  /**
   * Commands go to characteristic 1 under UUID_SERVICE. Replies come from characteristic 2 by
   * notification, which is turned on by writing the descriptor
   * UUID_CHARACTERISTIC_2_CONFIG_DESCRIPTOR.
   */
  private static final UUID UUID_CHARACTERISTIC_1 = UUID.fromString("00008001-0000-1000-8000-00805f9b34fb");
  private static final UUID UUID_CHARACTERISTIC_2 = UUID.fromString("00008002-0000-1000-8000-00805f9b34fb");
  private static final UUID UUID_CHARACTERISTIC_2_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final UUID UUID_SERVICE = UUID.fromString("00006006-0000-1000-8000-00805f9b34fb");
  /**
   * Set true only by a successful connect callback. Cleared on a disconnect callback, by
   * disconnect and real_close, and by the watchdog after two timeouts in a row. connect and
   * connect2 skip reconnecting while it is true for the same address.
   */
  public static boolean isConnected;
  /**
   * Arms the watchdog. While it is false, each tick resets timeoutCount to 0, so a negative head
   * start written elsewhere only counts if this flag is already true.
   */
  public static boolean isEnable_time = false;
  /**
   * Becomes true only in onDescriptorRead, once the whole setup chain has run.
   */
  public static boolean isServiceDisvered;
  /**
   * Last address given to connect or connect2, or found by the scan. The status-133 retry and
   * ReconnectTask reconnect to it.
   */
  public static String mDeviceAddress = "";
  public static long lastConnectTime = 0;
  public static long lastSendCommandTime = 0;
  /**
   * Counts watchdog timeouts with no reply longer than one byte from characteristic 2 in between.
   * The second such timeout forces a GATT disconnect.
   */
  private static int consecutiveTimeouts = 0;
  public static BluetoothDevice bluetoothdevice=null;
  public static BluetoothDevice lastpairedble=null;
  /**
   * When false, the next finished setup skips syncTimeToDevice once and sets this back to true.
   */
  public static boolean NeedSynTime = true;
  /**
   * When true, the watchdog fires after 10 ticks instead of 13 and sends
   * ACTION_GATT_SERVICES_TIMEOUT instead of ACTION_GATT_DISCONNECTED. Connection callbacks clear
   * it.
   */
  public static boolean SendTimeOut = false;
  /**
   * Set in onCreate to true on API 19 or later. It selects the smaller timeoutCount head starts
   * and, in connect2, autoConnect false.
   */
  public static boolean IsOSKikat = false;
  /**
   * Reset to false in onCreate. When true, the watchdog allows 15 ticks and every write is
   * followed by a read of characteristic 1 one second later.
   */
  public static boolean IsGalaxyS3 = false;
  /**
   * One-shot flag consumed by checkIsS3, which then returns false for a matching model.
   */
  public static boolean IsBindStep = false;
  public static boolean isUnPair=false;
  /**
   * Set by the scan callback on a match. The scan's stop runnable posts EventBusMessage(1002) only
   * while this is still false.
   */
  private static boolean isFindDevice=false;
  private boolean isPaired=false;
  /**
   * Limits disconnect-callback broadcasts to three until a successful connection resets this to 0.
   */
  private static int reConnectTime= 0;
  
  /**
   * checkIsS3 tests each entry as a substring of Build.MODEL, ignoring case. The first match ends
   * the search, so repeated entries change nothing.
   */
  public static final String[] GalaxyS3_Types = new String[31];

  static
  {
    GalaxyS3_Types[0] = "GT-I9300";
    GalaxyS3_Types[1] = "GT-I9305";
    GalaxyS3_Types[2] = "SGH-T999";
    GalaxyS3_Types[3] = "SGH-I747";
    GalaxyS3_Types[4] = "SCH-R530";
    GalaxyS3_Types[5] = "SCH-I535";
    GalaxyS3_Types[6] = "SHW-M440";
    GalaxyS3_Types[7] = "SPH-L710";
    GalaxyS3_Types[8] = "SHV-E210";
    GalaxyS3_Types[9] = "SGH-T999";
    GalaxyS3_Types[10] = "SGH-N064";
    GalaxyS3_Types[11] = "SGH-N035";
    GalaxyS3_Types[12] = "SCH-J021";
    GalaxyS3_Types[13] = "SCH-R530";
    GalaxyS3_Types[14] = "SCH-S960";
    GalaxyS3_Types[15] = "SCH-S968";
    GalaxyS3_Types[16] = "GT-I9308";
    GalaxyS3_Types[17] = "SCH-I939";
    GalaxyS3_Types[18] = "GT-N7100";
    GalaxyS3_Types[19] = "GT-N7105";
    GalaxyS3_Types[20] = "SCH-I605";
    GalaxyS3_Types[21] = "SCH-R950";
    GalaxyS3_Types[22] = "SGH-I317";
    GalaxyS3_Types[23] = "SGH-T899";
    GalaxyS3_Types[24] = "SPH-L900";
    GalaxyS3_Types[25] = "GT-N7102";
    GalaxyS3_Types[26] = "GT-N7108";
    GalaxyS3_Types[27] = "SGH-T889";
    GalaxyS3_Types[28] = "SCH-N719";
    GalaxyS3_Types[29] = "SGH-N025";
    GalaxyS3_Types[30] = "SHV-E250";
  }

  /**
   * Most of these callbacks act on the field mBluetoothGatt rather than the gatt argument. The
   * exceptions are the disconnect branch and onDescriptorWrite. A callback from an older client
   * may therefore act on the current one.
   */
  private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

    private void confirmByWriting0x03ToCharacteristic2() {

    }

    // Turns on local notification delivery and writes ENABLE_NOTIFICATION_VALUE to the descriptor;
    // the write completes in onDescriptorWrite, which continues setup. If the service,
    // characteristic or descriptor is missing, the call throws and the exception is swallowed.
    // Setup then stops here and isServiceDisvered stays false.
    private void enableNotificationForCharacteristic2()
    {
      if (mBluetoothGatt != null)
        try {
          BluetoothGattCharacteristic gattChar = mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_CHARACTERISTIC_2);
          mBluetoothGatt.setCharacteristicNotification(gattChar, true);
          BluetoothGattDescriptor descriptor = gattChar.getDescriptor(UUID_CHARACTERISTIC_2_CONFIG_DESCRIPTOR);
          descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          mBluetoothGatt.writeDescriptor(descriptor);
        }
        catch (Exception e)
        {
        }
    }

    // Acts only on characteristic 2 notifications. Each one clears the watchdog unless its header
    // re-arms it. It is then broadcast as ACTION_DATA_AVAILABLE, joined first with a held first
    // half when there is one.
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
      if (mBluetoothGatt != null)
      {
        Log.i("BluetoothLeService", "-->>BLE onCharacteristicChanged------Has Changed");
        byte[] data = characteristic.getValue();
        Log.d("BluetoothLeService","read notification Data:"+ NumberUtils.binaryToHexString(data));
        Object[] logArgs = new Object[3];
        logArgs[0] = characteristic.getUuid();
        logArgs[1] = data != null ? new String(data) : "NULL";
        logArgs[2] = data != null ? Arrays.toString(data) : "NULL";
        Logger.d("BluetoothLeService", ">>>> onCharatersticChanged: %s, %s, %s" + logArgs);
        Log.d("test-data", "read>>>>>>>>>>>>>>>" + NumberUtils.bytes2HexString(data));
        if (BluetoothLeService.UUID_CHARACTERISTIC_2.equals(characteristic.getUuid()))
        {
          // Only a reply longer than one byte resets the run of consecutive timeouts. A one-byte
          // reply still clears the current countdown below.
          if ((data != null) && (data.length > 1)) {
            BluetoothLeService.consecutiveTimeouts = 0;
          }
          BluetoothLeService.this.timeoutCount = 0;
          BluetoothLeService.isEnable_time = false;
          // A packet longer than 5 bytes with header 110,1,5 or 110,1,19 keeps the watchdog armed
          // from 0. The device must then send again before the timeout.
          if ((data != null) && (data.length > 5) && (data[0] == 110) && (data[1] == 1) && ((data[2] == 5) || (data[2] == 19))) {
            BluetoothLeService.isEnable_time = true;
            Log.d("BluetoothLeService", "current in transmission Mode, wait....");
          }
          Log.i("BluetoothLeService", "LastPacket is " +BluetoothLeService.this.lastPacket);
          // Some responses arrive in two notifications: the first 20-byte packet is kept and joined with the next one
          if(lastPacket!=null){
        		  // Example: a held 20-byte packet plus a 12-byte one gives a 32-byte broadcast.
        		  // The second notification is joined whatever its header, and the held copy is
        		  // then dropped.
        		  byte[] newbyte=new byte[data.length+20];
        		  System.arraycopy(BluetoothLeService.this.lastPacket, 0, newbyte, 0, 20);
        		  System.arraycopy(data,0,newbyte,20,data.length);
                  broadcastUpdate("cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE", newbyte);
                  BluetoothLeService.this.lastPacket=null;
          }else{
        	  // Only a 20-byte packet with header 110,1,4 or 110,1,8 is held back without a
        	  // broadcast. Every other packet goes out at once.
        	  if((data!=null)&(data.length==20)){
                  if((data[0]==110&&data[1]==1&&data[2]==4)||(data[0]==110&&data[1]==1&&data[2]==8)){
                	  lastPacket=new byte[20];
                	  System.arraycopy(data, 0, lastPacket, 0, 20);
                	  Log.d("BluetoothLeService", "has two Package!");
                	  return;
                  }
              }else{
            	  lastPacket=null;
              }
             broadcastUpdate("cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE", data);
          }
        }
      }
    }



    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
      if ((mBluetoothGatt != null) && (characteristic != null)) {
        Log.w("BluetoothLeService", "-->>BLE onCharacteristicRead------ReadCode:" + status);
      }
    }

    // After a successful write to characteristic 1, stores the single byte 3 as the local value of
    // characteristic 2.
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      if (mBluetoothGatt != null) {
        Log.w("BluetoothLeService", "-->>BLE onCharacteristicWrite---Code:" + status);
        BluetoothGattService ptService = mBluetoothGatt.getService(UUID_SERVICE);
        if ((status == BluetoothGatt.GATT_SUCCESS) && (ptService != null) && (UUID_CHARACTERISTIC_1.equals(characteristic.getUuid())))
        {
            BluetoothGattCharacteristic c2 = ptService.getCharacteristic(UUID_CHARACTERISTIC_2);
            if (c2 != null) {
              byte[] data = { 3 };
              c2.setValue(data);
              Log.w("BluetoothLeService", "-->>BLE onCharacteristicWrite---writeCharacteristicCode: 0x03");
            }
          }
      }
    }

    // Handles three cases. A disconnect tears down state and may notify listeners. A successful
    // connect waits 1 s, broadcasts ACTION_GATT_CONNECTED and starts discovery. Status 133 with a
    // connected state schedules a retry. Other states and failure statuses do nothing.
    @SuppressLint({"NewApi"})
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      Log.d("BluetoothLeService", "connect state change..i:" + status + " j:" + newState);
      // newState 0 is BluetoothProfile.STATE_DISCONNECTED. The client this callback is for is
      // closed here, and released if it is still the current one, so the next connection goes
      // through connectGatt again.
      if (newState == STATE_DISCONNECTED) {// >> newState=0 已经关闭了建立起来的GATT连接。
        isConnected = false;
        Log.e("H_TAG", "=== 当前已经断开蓝牙 ===");
        PublicData.isConnectBle=false;
        isServiceDisvered = false;
        SendTimeOut = false;
        // If isEnable_time is still set, -2 means the watchdog needs 15 ticks instead of 13 before
        // it fires again.
        timeoutCount = -2;
        if (gatt != null)
          try {
            gatt.close();
            if (gatt == mBluetoothGatt)
              mBluetoothGatt = null;
          }
          catch (Exception e)
          {
          }
          // This check runs whether or not gatt was null. A disconnect flagged by
          // PublicData.isUnPair is silenced once and the flag is cleared.
          if(PublicData.isUnPair){
        	  Log.e("H_TAG", " 蓝牙端开连接，当前是解绑操作,不发断连广播 ");
        	  PublicData.isUnPair=false;
          }else{
        	  // Example: after three broadcasts reConnectTime is 3, and further disconnects stay
        	  // silent until a connection succeeds.
        	  if (reConnectTime <3){
        		  reConnectTime +=1;
        		  broadcastUpdate("cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED", null);
        	  }
          }
        
        Logger.w("BluetoothLeService", "断开Disconnected from GATT server.");
      } else if ((newState == STATE_CONNECTED) && (status == BluetoothGatt.GATT_SUCCESS)) {
              reConnectTime=0;
	          SendTimeOut = false;
	          isConnected = true;
	          Log.w("H_TAG", "=== 当前已经连上蓝牙 ===");
	          PublicData.isConnectBle=true;
	          isServiceDisvered = false;
	          // The head start is -10, or -8 on API 19 or later. It counts only if isEnable_time
	          // is already set; then 23 or 21 ticks of 800 ms, about 18.4 or 16.8 s, pass before a
	          // timeout.
	          if (!(BluetoothLeService.IsOSKikat))
	        	  BluetoothLeService.this.timeoutCount = -10;
	          else {
	        	  BluetoothLeService.this.timeoutCount = -8;
	          }
	          try {
	        	  // Listeners get ACTION_GATT_CONNECTED only after this 1 s pause, and discovery
	        	  // is requested after the broadcast.
	        	  Thread.sleep(1000);
	          } catch (InterruptedException e) {
	        	  e.printStackTrace();
	          }
	          
	          broadcastUpdate("cn.l28t.selnorex.pedometer.service.ACTION_GATT_CONNECTED", null);
	          Log.w("H_TAG", "=== 开始搜索蓝牙上的服务 ===");
	          boolean discoveryStarted = mBluetoothGatt.discoverServices();
	          Logger.w("BluetoothLeService", "开始to start service discovery:" + discoveryStarted);
      }
      else if( (status==133)&&(newState==STATE_CONNECTED)&&(connectTimes<4)){
    	  // connectTimes is set to 1 only by connect, so after connect there are at most three
    	  // retries, at counts 1, 2 and 3. Each retry runs 3 s later through connect2 with the
    	  // stored address.
    	  Log.d("BluetoothLeService", " repeat connect.."+connectTimes);
          connectTimes+=1;  
          mHandler.postDelayed(new Runnable() {
        	  public void run() {
        		  connect2(mDeviceAddress);
              }
          } ,3000);
      }
      
    }

    // Last setup step, reached through the read-back in onDescriptorWrite. The read's status is
    // not consulted. The time sync is queued first, then listeners get
    // ACTION_GATT_SERVICES_DISCOVERED 300 ms later on mHandler.
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      descriptor.getValue();
      if (UUID_CHARACTERISTIC_2_CONFIG_DESCRIPTOR.equals(descriptor.getUuid())) {
        isServiceDisvered = true;
        Log.d("BluetoothLeService", "charactertic2 found");
        if (NeedSynTime)
          syncTimeToDevice();
        else {
          NeedSynTime = true;
        }
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
        	  broadcastUpdate("cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED", null);
          }
        }
        , 300L);
      }
    }

    // Reads the written descriptor back instead of finishing here, so setup completes in
    // onDescriptorRead. The write status is only logged.
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
      Object[] logArgs = new Object[2];
      logArgs[0] = descriptor.getUuid();
      logArgs[1] = Integer.valueOf(status);
      Logger.d("BluetoothLeService", ">>>> onDescriptorWrite: %s, %d" + logArgs);
      gatt.readDescriptor(descriptor);
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
      Object[] logArgs = new Object[0];
      Logger.d("BluetoothLeService", ">>>> onServicesDiscovered," + logArgs);
      if (status == BluetoothGatt.GATT_SUCCESS) {
        Log.w("H_TAG", "=== 已经发现蓝牙服务 ===");
        // Shrinks the head start to -6, or -4 on API 19 or later, before a 200 ms pause and the
        // notification setup. A failed discovery ends the chain with no broadcast.
        if (!(BluetoothLeService.IsOSKikat))
          BluetoothLeService.this.timeoutCount = -6;
        else
          BluetoothLeService.this.timeoutCount = -4;
        try {
          Thread.sleep(200L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        enableNotificationForCharacteristic2();
      }
    }
  };
  private final IBinder mBinder = new LocalBinder();
  private BluetoothAdapter mBluetoothAdapter  = null;
  /**
   * Built on the looper of the thread that creates the service, which for an Android Service is
   * the main thread. Delayed writes, scan stops, retries and broadcasts posted here run there.
   */
  private Handler mHandler = new Handler() {
  };
  private Timer watchdogTimer = null;
  BluetoothGatt mBluetoothGatt = null;
  

  private BluetoothManager mBluetoothManager = null;
  /**
   * Bound serial read from preferences before a scan. onLeScan compares its characters from index
   * 15 onward with device names.
   */
  private String REG_SN = "";
  /**
   * Ticks allowed past 0 in the normal case: the watchdog fires on the 13th tick of 800 ms, about
   * 10.4 s after being armed.
   */
  private final int MAXTIMEOUT = 12;
  /**
   * Watchdog tick counter. Negative values written by connection steps are head starts that give
   * extra ticks.
   */
  private int timeoutCount = 0;
  /**
   * First half of a two-notification reply, held until the next characteristic 2 notification;
   * null when nothing is held.
   */
  private byte[] lastPacket=null;
  private int connectTimes=0;
  /**
   * Context.sendBroadcast is not local to the app, so any receiver with a matching filter gets the
   * Intent. EXTRA_DATA is attached only for non-null data.
   */
  private void broadcastUpdate(String action, byte[] data) {
    Intent intent = new Intent(action);
    if (data != null) {
      intent.putExtra("cn.l28t.selnorex.pedometer.service.EXTRA_DATA", data);
    }
    sendBroadcast(intent);
  }

  public static IntentFilter makeGattUpdateIntentFilter() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("cn.l28t.selnorex.pedometer.service.ACTION_GATT_CONNECTED");
    intentFilter.addAction("cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED");
    intentFilter.addAction("cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED");
    intentFilter.addAction("cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE");
    intentFilter.addAction("cn.l28t.selnorex.pedometer.service.ACTION_GATT_TIMEOUT");
    return intentFilter;
  }

  /**
   * Packs the local time after the 3-byte header. Bytes 3 and 4 hold the year, low byte first.
   * Then come the month made 1-based (Calendar.MONTH is 0 for January), the day, the 24-hour hour,
   * the minute and the second, one byte each.
   */
  private void syncTimeToDevice() {
    Calendar calendar = Calendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    byte[] timeBytes = new byte[11];
    timeBytes[0] = 110;
    timeBytes[1] = 1;
    timeBytes[2] = 21;
    timeBytes[3] = ((byte)year);
    timeBytes[4] = ((byte)(year >> 8));
    timeBytes[5] = ((byte)(1 + calendar.get(Calendar.MONTH)));
    timeBytes[6] = ((byte)calendar.get(Calendar.DAY_OF_MONTH));
    timeBytes[7] = ((byte)calendar.get(Calendar.HOUR_OF_DAY));
    timeBytes[8] = ((byte)calendar.get(Calendar.MINUTE));
    timeBytes[9] = ((byte)calendar.get(Calendar.SECOND));
    timeBytes[10] = -113;
    writeDataToCharateristic1(timeBytes);
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void writeDataToCharateristic1(byte[] data)
  {
    // A null packet is ignored entirely. Without a GATT client only the send time may be recorded;
    // nothing is sent and the watchdog is not armed.
    if (data != null)
    {
      Log.d("test-data", "send: "+NumberUtils.binaryToHexString(data) );
      if (SynBlueToothDataService.isInAutoSynMode == false) {
        lastSendCommandTime = System.currentTimeMillis();
      }
      if (mBluetoothGatt != null) {
        // Arms the watchdog from 0, so a reply is expected within 13 ticks, about 10.4 s.
        isEnable_time = true;
        this.timeoutCount = 0;
        Logger.d("BluetoothLeService", ">>>> write data to characteristic1..." + new Object[0]);
        BluetoothGattCharacteristic writeableChar=null;
        try{
	        // The characteristic is looked up now, before the delay. A missing service throws and
	        // leaves writeableChar null, and the delayed write then does nothing.
	        BluetoothGattService gattService = mBluetoothGatt.getService(UUID_SERVICE);
	        writeableChar = gattService.getCharacteristic(UUID_CHARACTERISTIC_1);
        }catch(Exception e){}
        final BluetoothGattCharacteristic finalCharacteristic = writeableChar;
        try{
        // The write happens 200 ms later on the handler thread and sets this call's bytes only
        // then, so two sends in one tick each write their own command, in order. The GATT is
        // rechecked then because it may have been released meanwhile.
        mHandler.postDelayed(new Runnable() {
          public void run() { 
            if((finalCharacteristic!=null)&&(mBluetoothGatt!=null)) {
              finalCharacteristic.setValue(data);
              mBluetoothGatt.writeCharacteristic(finalCharacteristic);
            }
          }
        }, 200L);
        // The result of this extra read only reaches onCharacteristicRead, which logs it.
        if (IsGalaxyS3) {
          mHandler.postDelayed(new Runnable() {
            public void run() {
              if (mBluetoothGatt != null) {
                BluetoothGattCharacteristic gattChar = mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_CHARACTERISTIC_1);
                mBluetoothGatt.readCharacteristic(gattChar);
              }
            }
          }, 1000L);
        }
        }catch(Exception e){
        }
      }
    }
  }

  public void close() {
  }

  /**
   * Unlike real_close, this closes the client and clears mBluetoothGatt while leaving the watchdog
   * running. The counters and isEnable_time are reset only while the watchdog exists.
   */
  public void disconnect()
  {
    isConnected = false;
    isServiceDisvered = false;
    if (this.watchdogTimer != null) {
      this.timeoutCount = 0;
      consecutiveTimeouts = 0;
      isEnable_time = false;
    }
    if (mBluetoothGatt != null) {
      try {
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
      } catch (Exception e) {
      }
    }
  }

  /**
   * Stops the watchdog for good for this instance, since only onCreate creates it. Requests a
   * disconnect without closing or clearing mBluetoothGatt.
   */
  public void real_close() {
    isConnected = false;
    isServiceDisvered = false;
    if (this.watchdogTimer != null) {
      this.watchdogTimer.cancel();
      this.watchdogTimer = null;
    }
    if (this.mBluetoothGatt != null)
      try {
        this.mBluetoothGatt.disconnect();
      } catch (Exception e) {
      }
  }

  /**
   * Turns off the whole device's Bluetooth adapter, not just this link.
   */
  public void closeSystemBle() {
    if (mBluetoothAdapter != null){
      mBluetoothAdapter.disable();
    }
  }

  /**
   * A true result only means a connection attempt was started. The outcome arrives through the
   * GATT callback and its broadcasts.
   */
  @SuppressLint({"NewApi"})
  public boolean connect(final String address){
    if ((address == null) || ("".equals(address))) {
      // With no address, remembers the bound serial and scans for 10 s. A matching device found by
      // onLeScan comes back here 1 s later with its address.
      this.REG_SN = ((String)ConfigHelper.getSharePref(getApplicationContext(), "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING));
      scanLeDevice(true);
      return false;
    }
    // Resets the status-133 retry budget for this attempt.
    connectTimes=1;
    // Reuses a live link without touching it and answers as if setup had just finished.
    if ((isConnected) && (address.equals(mDeviceAddress))) {
      broadcastUpdate("cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED", null);
      Log.d("BluetoothLeService", "already connected&paired... Not Need reconnect");
      return true;
    }

    mBluetoothManager = ((BluetoothManager)getSystemService("bluetooth"));
    if (mBluetoothManager != null) {
      mBluetoothAdapter = mBluetoothManager.getAdapter();
    }
    mDeviceAddress = address;
    Log.w("H_TAG", "正在连接蓝牙中.." + address);
    Logger.i("BluetoothLeService", "connect(final String address)=" + address);
    if ((mBluetoothAdapter == null) || (address == null)) {
        return false;
      }
    // A previous link is disconnected and closed, and the caller's thread blocks for 500 ms.
    if(mBluetoothGatt != null){
    	 try {
         mBluetoothGatt.disconnect();
         mBluetoothGatt.close();
         mBluetoothGatt = null;
       } catch (Exception e){ 
    	   
       };
        try {
    	  Thread.sleep(500);
    	} catch (InterruptedException e) {
    		  e.printStackTrace();
    	}
    }
    // Makes up to three getRemoteDevice lookups with 500 ms pauses. icount drops to 1, then 0,
    // after null results, and the third lookup takes it to -1, which ends the loop.
    int icount=2;
    bluetoothdevice=null;
    while(true){
    	bluetoothdevice = this.mBluetoothAdapter.getRemoteDevice(address);
    	if(--icount<0||bluetoothdevice!=null){
    		break;
    	}
    	Log.d("BluetoothLeService", "not find a  bluetooth device .................");
    	try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
	if(bluetoothdevice!=null)
	{
		  
		  // Head start of -8, or -5 on API 19 or later. It counts only if isEnable_time is already
		  // set.
		  if(!IsOSKikat)
			  BluetoothLeService.this.timeoutCount = -8;
	      else 
	    	  BluetoothLeService.this.timeoutCount = -5;
		  
		  if(bluetoothdevice != null);
		  // autoConnect false asks for a direct connection, and connect() is then called on the
		  // new client as well.
		  mBluetoothGatt = bluetoothdevice.connectGatt(this,false, this.mGattCallback);
		  if(mBluetoothGatt!=null)
			  mBluetoothGatt.connect();
	        
	        Log.d("BluetoothLeService", "SendTimeOut flag is :" + SendTimeOut);
	        String msg= "1device.getBondState=="+bluetoothdevice.getBondState();
	        Logger.d("BluetoothLeService", "12   11  " + msg);
	        
	        return true;
	} else{
	    return false;
	}
      
  }
  
  /**
   * Matches by address, not by object, against the adapter's bonded set. A null device or a null
   * set gives false.
   */
  private boolean isDevPaird(BluetoothDevice device){
	  boolean paired=false;
	  if(device == null){
		  return false;
	  }
	  Set<BluetoothDevice> pairedDeviceList=mBluetoothAdapter.getBondedDevices();
	  if(pairedDeviceList==null){
		  Log.d("BluetoothLeService", "pairedDeviceList is null");
		  	return false;
	  }
	  for(BluetoothDevice bledev:pairedDeviceList){
		    if(bledev.getAddress().equals(device.getAddress())){
		    	paired=true;
		    	break;
		    }
	   }
	  Log.d("BluetoothLeService", "isDevPaired : "+paired);
	  return paired;
  }
  
  private void makeBlePair(){
	  if(bluetoothdevice != null); 
  }
  
  /**
   * Follows connect except in four ways. The live-link check comes first, and scanleTime sets the
   * scan window. connectTimes is left unchanged, and autoConnect is true below API 19 and false
   * from it, with no extra connect() call.
   */
  public boolean connect2(final String address ,int scanleTime) {
    if ((isConnected) && (address != null) && (address.equals(mDeviceAddress))) {
      broadcastUpdate("cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED", null);
      Log.d("BluetoothLeService", "not need reconnect....");
      return true;
    }

    mBluetoothManager = ((BluetoothManager)getSystemService("bluetooth"));
    if (mBluetoothManager != null) {
      mBluetoothAdapter = mBluetoothManager.getAdapter();
    }
    if ((address == null) || ("".equals(address))) {
      this.REG_SN = ((String)ConfigHelper.getSharePref(getApplicationContext(), "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING));
      // scanleTime is used as a postDelayed delay, so it is in milliseconds.
      scanLeDevice(true,scanleTime);
      return false;
    }
    mDeviceAddress = address;
    Logger.i("BluetoothLeService", "connect(final String address)=" + address);

    if ((mBluetoothAdapter == null) || (address == null)) {
      return false;
    }
    if(mBluetoothGatt != null){
   	 	try {
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
      } catch (Exception e){ 
   	   
      };
       try {
   	  	Thread.sleep(500);
   	} catch (InterruptedException e) {
   		  e.printStackTrace();
   	}
    }
    int icount=2;
    bluetoothdevice=null;
    while(true){
   	 bluetoothdevice = this.mBluetoothAdapter.getRemoteDevice(address);
   	 if(--icount<0||bluetoothdevice!=null){
   		 break;
   	 }
   	 Log.d("BluetoothLeService", "not find a  bluetooth device .................");
   	 try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    if(bluetoothdevice==null)
    	return false;
    else{
      
      if(!IsOSKikat)
    	  BluetoothLeService.this.timeoutCount = -8;
      else 
    	  BluetoothLeService.this.timeoutCount = -5;
      if(bluetoothdevice != null);
     
      mBluetoothGatt = bluetoothdevice.connectGatt(this,!(IsOSKikat), this.mGattCallback);
      
        Log.d("BluetoothLeService", "SendTimeOut flag is :" + SendTimeOut);
        String msg = "device.getBondState==" + bluetoothdevice.getBondState();
        Logger.d("BluetoothLeService", "12   11  " + msg);

        return true;
    }
    
  }
  
  @SuppressLint({"NewApi"})
public boolean connect2(final String address){
	  return connect2(address,10);
  }

  /**
   * Returns null when no client exists. It is also null when the service is not among the
   * discovered ones, so callers should wait for ACTION_GATT_SERVICES_DISCOVERED.
   */
  public BluetoothGattService getPedometerGattService() {
    BluetoothGattService service = null;
    if (this.mBluetoothGatt == null){
      service = null;
    }else{
      service = this.mBluetoothGatt.getService(UUID_SERVICE);
    }
    return service;
  }

  public IBinder onBind(Intent intent)
  {
    return this.mBinder;
  }

  /**
   * Registered in onCreate for bond and ACL broadcasts and removed in onDestroy; it only logs the
   * action.
   */
  private BroadcastReceiver mbroadRec = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String mAction=intent.getAction();
      Logger.i("BluetoothLeService", "BroadcastReceiver.action="+mAction);
      Logger.i("new-test", "BroadcastReceiver.action="+mAction);
    
    }
    
  };
  /**
   * The first model match decides. A pending IsBindStep is consumed and gives false; otherwise the
   * result is true when the stored major version is at most 0 or the minor at most 15. Example:
   * major 2 and minor 15 give true, major 2 and minor 16 give false. No match gives false.
   */
  private boolean checkIsS3(){
	  boolean returnValue=false;
	  for (int i=0;i<GalaxyS3_Types.length;i++) {
		  if(Build.MODEL.toUpperCase().contains(GalaxyS3_Types[i].toUpperCase())){
			  
			  int majorVer = ((Integer)ConfigHelper.getSharePref(getApplicationContext(), "setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT)).intValue();
		      int minorVer = ((Integer)ConfigHelper.getSharePref(getApplicationContext(), "setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT)).intValue();
		      if (BluetoothLeService.IsBindStep) {
		        BluetoothLeService.IsBindStep = false;
		        returnValue = false;
		      } else {
		    	  if((majorVer <= 0)  || (minorVer <= 15)){
		    		  returnValue=true;
		    	  }
		        
		      }  
			  break;
		  }
		  
	  }
	  return returnValue;
	  
  }

  public void onCreate()
  {
    super.onCreate();
    Log.d("bluetoothservice", "service create");
    // Set 20 000 ms ahead at creation. In this class only writeDataToCharateristic1 moves it
    // afterwards.
    lastSendCommandTime = System.currentTimeMillis() + 20000L;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      IsOSKikat = true;
    else {
      IsOSKikat = false;
    }
    this.timeoutCount = 0;
    if (this.watchdogTimer == null) {
      this.watchdogTimer = new Timer();
      // Ticks every 800 ms on the Timer's own thread. It fires at more than 12 ticks normally,
      // more than 14 with IsGalaxyS3, or more than 9 whenever SendTimeOut is set, whichever limit
      // comes first.
      this.watchdogTimer.schedule(new TimerTask() {
        public void run() {
          if (BluetoothLeService.isEnable_time == false){
            BluetoothLeService.this.timeoutCount = 0;
            return;
          }
          BluetoothLeService.this.timeoutCount += 1;
          if (((BluetoothLeService.IsGalaxyS3 == false) && (BluetoothLeService.this.timeoutCount > MAXTIMEOUT)) || ((BluetoothLeService.IsGalaxyS3) && (BluetoothLeService.this.timeoutCount > 14)) || ((BluetoothLeService.SendTimeOut) && (BluetoothLeService.this.timeoutCount > 9))) {
            BluetoothLeService.isEnable_time = false;
            BluetoothLeService.consecutiveTimeouts += 1;
            Log.d("BluetoothLeService", "...................TIMEOUT....................., timoutCount2:" + BluetoothLeService.consecutiveTimeouts);
            // Either way the count drops to -2. Since isEnable_time is now false, the next tick
            // resets it to 0 anyway.
            if (BluetoothLeService.SendTimeOut) {
                BluetoothLeService.this.timeoutCount = -2;
              BluetoothLeService.this.broadcastUpdate("cn.l28t.selnorex.pedometer.service.ACTION_GATT_TIMEOUT", null);
            } else {
            	BluetoothLeService.this.timeoutCount = -2;
                BluetoothLeService.this.broadcastUpdate("cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED", null);
            }
            // A second timeout with no multi-byte reply in between also drops the link. The state
            // flags are cleared and a disconnect is requested, and the resulting disconnect
            // callback closes the client.
            if (BluetoothLeService.consecutiveTimeouts > 1) {
              BluetoothLeService.consecutiveTimeouts = 0;
              Log.e("BluetoothLeService", ">>>>>>>>>>>>>>>>>>>>>>>>>timeOutCount2 over threshold " + BluetoothLeService.consecutiveTimeouts);
              BluetoothLeService.isConnected = false;
              BluetoothLeService.isServiceDisvered = false;
              if (BluetoothLeService.this.mBluetoothGatt != null)
                try {
                  BluetoothLeService.this.mBluetoothGatt.disconnect();
                }
                catch (Exception e)
                {
                }
            }
          }
        }
      }, 0L, 800L);
    }

    IsGalaxyS3 = false;
    // The adapter is fetched here too, so the scan and closeSystemBle have it before any connect
    // call.
    mBluetoothManager = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE));
    if (this.mBluetoothManager != null) {
      this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
    }
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
    intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
    intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
    // Priority only affects delivery order for ordered broadcasts.
    intentFilter.setPriority(999);
    this.registerReceiver(mbroadRec,intentFilter);
  }

  /**
   * Most static fields, such as mDeviceAddress and NeedSynTime, keep their values for a later
   * instance.
   */
  public void onDestroy() {
    Log.d("BluetoothLeService", "service destroy");
    Log.d("bluetoothservice", "service destroy");
    Log.e("H_TAG", "负责蓝牙连接的服务断开");
    PublicData.isConnectBle=false;
    unregisterReceiver(mbroadRec);
    if (this.watchdogTimer != null) {
      this.watchdogTimer.cancel();
      this.watchdogTimer = null;
    }
    if (this.mBluetoothGatt != null)
    {
        Log.d("BluetoothLeService", "Close Bluetooth");
        real_close();
    }
    bluetoothdevice = null;
  }

  public boolean onUnbind(Intent intent)
  {
    // close() has an empty body, so unbinding leaves the link up.
    close();
    return super.onUnbind(intent);
  }

  public void sendDataToPedometer(byte[] data) {
    writeDataToCharateristic1(data);
  }
  
  
  
  /**
   * Starts a scan and queues its stop scanTime ms later. When the stop runs with no match, it
   * posts EventBusMessage(1002) to the default EventBus. A call with enable false stops at once,
   * as onLeScan does on a match; the queued stop still runs later.
   */
  private void scanLeDevice(boolean enable,int scanTime) {
		if (enable) {
		// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(
				new Runnable()
				{
					@SuppressLint("NewApi")
					public void run() {
						
						if(!isFindDevice ){
							Log.e(TAG,"搜索设备时间到，还是并未发现附近有L28T的设备！"+scanTime);
							EventBus.getDefault().post(new EventBusMessage(1002));
							
						}
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				}, 
				scanTime
			);
			
			Log.w(TAG,"开始搜索附近的L28T设备。。。");
			isFindDevice=false;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}else{
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
  
  private void scanLeDevice(boolean enable) {
	  scanLeDevice(enable,10000);
  }
  
	/**
	 * Any exception from the name checks or preferences is swallowed, so such a device is just
	 * skipped.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {
				@SuppressLint("NewApi")
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
				
					try{
						String devname= device.getName();
						Logger.i(TAG, "device.getUuids = "+ device.getUuids()) ;
						Logger.i(TAG, "device.getdevice = "+ device.getName()) ;	
						Logger.i(TAG, "REG_SN = "+ REG_SN) ;
						// The last 5 characters of the device name must match the bound serial number
						if((REG_SN.length()>=20) &&
								devname!=null
								&&devname.length()>8	
								&&(
									( devname.toUpperCase().startsWith("L28T_".toUpperCase()))
									||( devname.toUpperCase().startsWith("BASIC".toUpperCase()))
								)
								&& REG_SN.toUpperCase().substring(15).equals(devname.toUpperCase().substring(devname.length()-5))
							)
					{
							// substring(15) yields REG_SN.length() - 15 characters, while the
							// name's tail has 5. A match therefore needs REG_SN to be exactly 20
							// characters, whose last five equal the name's last five, ignoring
							// case. The name must also be longer than 8 characters and start with
							// one of two prefixes.
							isFindDevice=true;
							mDeviceAddress = device.getAddress();
							Logger.d("BluetoothLeService", ">>>>>>>>>>>>3333 REG_SN:"+REG_SN+"   mDeviceAddress:" + mDeviceAddress);
							// The address is stored both under the serial itself as key and under
							// MAC_KEY.
							ConfigHelper.setSharePref(
							getApplicationContext(),"setting", REG_SN, mDeviceAddress);
							ConfigHelper.setSharePref(
							getApplicationContext(),"setting", "MAC_KEY", mDeviceAddress);
							scanLeDevice(false);
							// Connects 1 s after the scan stops, through connect, which resets
							// connectTimes.
							mHandler.postDelayed(
								new Runnable() {
									public void run() {
										connect(mDeviceAddress);
									}
								}, 1000
							);
						}
					}catch(Exception e){
						
					}
				}
			};


  /**
   * Same-process binder whose getService gives clients this service instance for calls such as
   * connect and sendDataToPedometer.
   */
  public class LocalBinder extends Binder
  {
    public LocalBinder()
    {
    }

    public BluetoothLeService getService()
    {
      return BluetoothLeService.this;
    }
  }

  /**
   * Splits a UTF-8 name into 20-byte packets with keyCode in byte 2. A null name becomes a single
   * space, so only an empty string gives bytesLength 0 and one packet of zero data bytes.
   * byteMaxLength cuts by bytes, so it can split a multi-byte character.
   */
  public static byte[][] getOrderFillWithBlank(String name, byte keyCode, int byteMaxLength)
  {
	  if(name==null)
		  name=" ";
	  
	  
    byte[] bytes = new byte[0];
    try {
      bytes = name.getBytes("UTF8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    Logger.d("BluetoothLeService", "getOrderFillWithBlank rawData:"+ NumberUtils.bytes2HexString(bytes));
    int bytesLength = bytes.length;
    if (bytesLength > byteMaxLength) {
      bytesLength = byteMaxLength;
    }
    int fullPackages = bytesLength / 13;
    // Each 20-byte package carries 13 data bytes after a 6-byte header
    if (bytesLength % 13 >= 0); for (int count=(bytesLength % 13 > 0 || bytesLength == 0) ? 1 : 0; ; count = 0) {
      // The surrounding for runs its body once and returns, so count is fullPackages, plus one
      // for the remaining bytes (or for an empty name).
      // Example: 20 bytes give fullPackages 1 and count 2; packet 1 carries bytes 0 to 12, and
      // packet 2 carries bytes 13 to 19 followed by six zeros.
      count += fullPackages;
      // A count by 20 byte matrix, zero-filled.
      byte[][] orderBytes = (byte[][])Array.newInstance(Byte.TYPE, new int[] { count, 20 } );
      for (int i=0;i<count;i++) {
        orderBytes[i][0] = 110;
        orderBytes[i][1] = 1;
        orderBytes[i][2] = keyCode;
        // Bytes 3 to 5 carry the total length, the packet count and the 1-based index, each cast
        // to byte, so values above 127 become negative.
        orderBytes[i][3] = ((byte)bytesLength);
        orderBytes[i][4] = ((byte)count);
        orderBytes[i][5] = ((byte)(i + 1));
        for (int m=6;m<=18;m++) {
          if (m - 6 + i * 13 < bytesLength)
            orderBytes[i][m] = bytes[(m - 6 + i * 13)];
          else {
            orderBytes[i][m] = 0;
          }
        }
        orderBytes[i][19] = -113;
        Logger.d("BluetoothLeService", "getOrderFillWithBlank:" + NumberUtils.bytes2HexString(orderBytes[i]));
      }
      return orderBytes;
    }
  }
}
