/*
 * Stand-in for the Bluetooth LE band (the step and sleep tracker), a device that cannot be had here:
 * it answers the app's frames through Robolectric's Bluetooth shadows. Details in the class comment.
 */
package stubs.band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the Bluetooth LE band (the step and sleep tracker the app binds), which cannot be
 * had here. It is exposed through Robolectric's Bluetooth shadows: an LE scan result named "L28T_"
 * plus the last five characters of its 20-character id, GATT service 0x6006 with write
 * characteristic 0x8001 and notify characteristic 0x8002 (readable 0x2902 descriptor). It answers
 * every frame written to 0x8001 by notifications on 0x8002, from its own state: step and sleep
 * records given by a test, battery and firmware version from its fields, and every setting the app
 * sends kept in fields a check can read back. Like Android's BluetoothGatt (and unlike the shadow)
 * it takes one characteristic write at a time: a write made before the previous one has completed
 * is refused. Usage: {@code new StandInBand(id, "00:11:22:AA:BB:CC")}, add records, then let the
 * app scan ({@link #advertise()}) or connect to the address.
 */
public class StandInBand {
    public static final UUID SERVICE = UUID.fromString("00006006-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_WRITE = UUID.fromString("00008001-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_NOTIFY = UUID.fromString("00008002-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Sleep record types: 16 starts a night, 17 ends it, the others start a run. */
    public static final int DEEP = 0, LIGHT = 1, AWAKE = 2, START = 16, END = 17;

    public final String id;
    public final String address;
    public final BluetoothDevice device;
    public int battery = 100;
    public int versionMajor = 1, versionMinor = 16;

    /** Settings as the app last sent them (null or -1 until sent). */
    public int[] time;                      // 0x15: year, month, day, hour, minute, second
    public int timeFormat = -1;             // 0x34 bits
    public int stepGoal = -1, calorieGoal = -1, distanceGoal = -1; // 0x0D, 0xA2 01, 0xA2 02
    public final Map<String, int[]> reminders = new TreeMap<>(); // 0x40 "HH:MM" -> {type, week bits}
    public int[] stepTargets;               // 0x17: 4 periods, target, 4 switches
    public int[] userInfo;                  // 0x0C: sex, year, month, day, height cm, weight kg*100
    public int notificationSwitches = -1;   // 0xB4 mask
    /** Alerts as last shown: caller (0xB2, null once cleared), counters by category (0xB3), SMS. */
    public String caller;
    public final Map<Integer, Integer> alertCounts = new HashMap<>();
    public String smsSender, smsText;
    /** Every frame written to the band, in order. */
    public final List<byte[]> writes = new ArrayList<>();

    private final List<long[]> steps = new ArrayList<>();   // {time s, steps, cal, pulled}
    private final List<long[]> sleep = new ArrayList<>();   // {type, time s}
    private final Set<Integer> failing = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream smsPackets = new ByteArrayOutputStream();
    private long timeSetAt;
    private BluetoothGatt link;

    public StandInBand(String id, String address) {
        this.id = id;
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("L28T_" + id.substring(id.length() - 5));
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /** A step record at unixSeconds. */
    public void addSteps(long unixSeconds, int count, int cal) {
        steps.add(new long[] {unixSeconds, count, cal, 0});
    }

    /** A night from startSeconds: pairs of (type, minutes) runs, then the end record. */
    public void addNight(long startSeconds, int... runs) {
        long t = startSeconds;
        sleep.add(new long[] {START, t});
        for (int i = 0; i + 1 < runs.length; i += 2) {
            sleep.add(new long[] {runs[i], t});
            t += runs[i + 1] * 60L;
        }
        sleep.add(new long[] {END, t});
    }

    /** Answers the command byte cmd with status 01 (failure) from now on. */
    public void failWith(int cmd) {
        failing.add(cmd & 0xFF);
    }

    /** Sends one advertisement to every LE scan in progress. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback cb
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            cb.onLeScan(device, -60, new byte[0]);
        }
    }

    public boolean isConnected() {
        return link != null && shadowOf(link).isConnected();
    }

    private void attach(BluetoothGatt gatt) {
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(CHAR_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(CHAR_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(writeChar);
        s.addCharacteristic(notifyChar);
        ShadowBluetoothGatt sg = shadowOf(gatt);
        sg.addDiscoverableService(s);
        sg.allowCharacteristicNotification(notifyChar);
        sg.setGattCallback(new Relay(gatt, sg, sg.getGattCallback(), notifyChar));
        link = gatt;
    }

    /** Sits between the shadow and the app's callback: passes everything on, answers writes. */
    private class Relay extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt sg;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notifyChar;
        boolean notifying;

        Relay(BluetoothGatt gatt, ShadowBluetoothGatt sg, BluetoothGattCallback app, BluetoothGattCharacteristic notifyChar) {
            this.gatt = gatt;
            this.sg = sg;
            this.app = app;
            this.notifyChar = notifyChar;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] frame = c.getValue().clone();
            writes.add(frame);
            sg.setWriteCharacteristicResult(201); // busy until the write completes
            main.post(() -> {
                sg.setWriteCharacteristicResult(0);
                app.onCharacteristicWrite(g, c, status);
                for (byte[] r : answer(frame)) {
                    if (notifying && sg.isConnected()) {
                        notifyChar.setValue(r);
                        app.onCharacteristicChanged(gatt, notifyChar, r);
                    }
                }
            });
        }
    }

    /** The band's side of the protocol: frames are 6E 01 cmd ... 8F, numbers little-endian. */
    List<byte[]> answer(byte[] f) {
        List<byte[]> out = new ArrayList<>();
        if (f.length < 5 || f[0] != 0x6E || f[1] != 0x01 || f[f.length - 1] != (byte) 0x8F) {
            return out;
        }
        int cmd = f[2] & 0xFF;
        if (failing.contains(cmd)) {
            out.add(frame(0x01, cmd, 0x01));
            return out;
        }
        switch (cmd) {
            case 0x03:
                out.add(frame(0x09, versionMajor, versionMinor, 0));
                out.add(frame(0x09, versionMajor, versionMinor));
                return out;
            case 0x0F: {
                int[] today = today();
                out.add(frame(0x0F, le(0), le(today[1]), le(today[0]), le(Math.max(calorieGoal, 0))));
                return out;
            }
            case 0x30:
                out.add(frame(0x00, (battery + 5) / 5));
                return out;
            case 0x14:
                out.add(frame(0x12, le(pendingSteps().size())));
                return out;
            case 0x06: {
                List<long[]> pending = pendingSteps();
                for (long[] r : pending) {
                    out.add(frame(0x05, 0, le((int) r[0]), le((int) r[1]), le((int) r[2]), 0, 0));
                }
                out.add(frame(0x01, 0x06, pending.isEmpty() ? 0x04 : 0x00));
                return out;
            }
            case 0x1B:
                out.add(frame(0x15, le(sleep.size())));
                return out;
            case 0x31:
                for (long[] r : sleep) {
                    out.add(frame(0x13, (int) r[0], le((int) r[1])));
                }
                break;
            case 0x32:
                if (f[3] == 0x01) {
                    for (long[] r : steps) {
                        r[3] = 1;
                    }
                } else if (f[3] == 0x02) {
                    sleep.clear();
                }
                break;
            case 0x11:
                steps.clear();
                sleep.clear();
                break;
            case 0x15:
                if (f.length == 11) {
                    time = new int[] {u(f, 3) | u(f, 4) << 8, u(f, 5), u(f, 6), u(f, 7), u(f, 8), u(f, 9)};
                    timeSetAt = System.currentTimeMillis();
                }
                break;
            case 0x34:
                timeFormat = u(f, 3);
                break;
            case 0x0D:
                stepGoal = le(f, 3);
                break;
            case 0xA2:
                if (f[3] == 0x01) {
                    calorieGoal = le(f, 4);
                } else {
                    distanceGoal = le(f, 4);
                }
                break;
            case 0x40:
                reminders.put(String.format("%02d:%02d", u(f, 4), u(f, 5)), new int[] {u(f, 3), u(f, 6)});
                break;
            case 0x09:
                reminders.remove(String.format("%02d:%02d", u(f, 3), u(f, 4)));
                break;
            case 0x21:
                reminders.clear();
                break;
            case 0x17:
                stepTargets = new int[] {u(f, 3) | u(f, 4) << 8, u(f, 5) | u(f, 6) << 8, u(f, 7) | u(f, 8) << 8,
                        u(f, 9) | u(f, 10) << 8, le(f, 11), u(f, 15), u(f, 16), u(f, 17), u(f, 18)};
                break;
            case 0x0C:
                userInfo = new int[] {u(f, 3), u(f, 4) | u(f, 5) << 8, u(f, 6), u(f, 7), u(f, 8), u(f, 9) | u(f, 10) << 8};
                break;
            case 0xB4:
                notificationSwitches = u(f, 3);
                break;
            case 0xB2:
                caller = text(f, 3, f.length - 4);
                break;
            case 0xB3:
                if (f[3] == 0x01) {
                    alertCounts.put(u(f, 4), u(f, 5));
                } else {
                    caller = null;
                }
                break;
            case 0xB6:
            case 0xB7:
                // packets: length, count, index (from 1), 13 data bytes
                if (u(f, 5) == 1) {
                    smsPackets.reset();
                }
                smsPackets.write(f, 6, 13);
                if (u(f, 5) == u(f, 4)) {
                    String s = text(smsPackets.toByteArray(), 0, u(f, 3));
                    if (cmd == 0xB6) {
                        smsSender = s;
                    } else {
                        smsText = s;
                    }
                }
                break;
            default:
                break;
        }
        out.add(frame(0x01, cmd, 0x00));
        return out;
    }

    private List<long[]> pendingSteps() {
        List<long[]> pending = new ArrayList<>();
        for (long[] r : steps) {
            if (r[3] == 0) {
                pending.add(r);
            }
        }
        return pending;
    }

    /** Today's steps and calories on the band's clock (the time the app set, running on). */
    private int[] today() {
        Calendar now = Calendar.getInstance();
        if (time != null) {
            now.set(time[0], time[1] - 1, time[2], time[3], time[4], time[5]);
            now.add(Calendar.MILLISECOND, (int) (System.currentTimeMillis() - timeSetAt));
        }
        int[] sum = new int[2];
        Calendar c = Calendar.getInstance();
        for (long[] r : steps) {
            c.setTimeInMillis(r[0] * 1000);
            if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                sum[0] += r[1];
                sum[1] += r[2];
            }
        }
        return sum;
    }

    /** 6E 01 code, then each part (an int is one byte, an int[] is bytes), then 8F. */
    private static byte[] frame(int code, Object... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x6E);
        b.write(0x01);
        b.write(code);
        for (Object p : parts) {
            if (p instanceof byte[]) {
                b.write((byte[]) p, 0, ((byte[]) p).length);
            } else {
                b.write((Integer) p);
            }
        }
        b.write(0x8F);
        return b.toByteArray();
    }

    private static byte[] le(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static int le(byte[] f, int i) {
        return u(f, i) | u(f, i + 1) << 8 | u(f, i + 2) << 16 | u(f, i + 3) << 24;
    }

    private static int u(byte[] f, int i) {
        return f[i] & 0xFF;
    }

    private static String text(byte[] f, int from, int len) {
        int end = from;
        while (end < from + len && f[end] != 0) {
            end++;
        }
        return new String(f, from, end - from, StandardCharsets.UTF_8);
    }
}
