package com.sydaro.tktpms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.io.InterruptedIOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import cloud.CloudServer;
import receiver.StandInReceiver;

/**
 * Plays Android's part for the app under Robolectric (tests and the start): bonds the stand-in receiver
 * and joins it to the RFCOMM socket that mService opens (and, with ble(), to mServiceBLE's GATT link), stores
 * it as FragmentSettingsBT does, fires due alarms, runs the services the app starts and opens the activities it
 * starts; each AppHost starts the app as in a new process.
 */
public class AppHost {
    public static final String MAC = "00:0E:0E:00:00:01";
    /** The web service on this machine that the app posts to, unless cloud.url was set before (mServiceBlackBox reads it once). */
    public static final CloudServer CLOUD = new CloudServer();
    static {
        try {
            if (System.getProperty("cloud.url") == null) System.setProperty("cloud.url", "http://127.0.0.1:" + CLOUD.start(0));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInReceiver receiver;
    public final BluetoothDevice device;
    /** The sounds the app played: MediaPlayer data sources, as sound(R.raw.x) names them. */
    public final List<DataSource> sounds = new CopyOnWriteArrayList<>();
    /** The GATT clients the app opened to the receiver over BLE (ble()), oldest first. */
    public final List<BluetoothGatt> gatts = new CopyOnWriteArrayList<>();
    private static final Map<Field, Object> START = new HashMap<>();
    private long wallAhead;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private volatile long lastWrite;

    public AppHost(Class<? extends Protocol> protocol) {
        newProcess();
        receiver = new StandInReceiver(protocol);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("TPMS");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // As FragmentSettingsBT.connect stores a picked receiver.
        PrefStatic.setReceiverMac(app, MAC);
        PrefStatic.setMeasureID(app, 0);
        PrefStatic.putHwName(app, "TPMS");
        DataChopper chopper = new DataChopper(app, 0);
        if (!chopper.checkMac(MAC)) chopper.insertMac(MAC);
        PrefStatic.setReceiverMacID(app, chopper.getMac(MAC));
        // Android lists the app's own task to it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, FragmentActivityTiresScheme.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Android plays the app's sounds (MediaPlayer.create(context, R.raw.x)); each lasts a minute here.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { sounds.add(ds); return new ShadowMediaPlayer.MediaInfo(60000, 0); });
        link();
    }

    /** Joins the receiver to the socket that the next RFCOMM connect gets (Robolectric hands out one socket). */
    public void link() {
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
            final ShadowBluetoothSocket shadow = shadowOf(socket);
            // The app writes to a pipe without flush, which the pipe's reader notices only after up to 1 s: ask
            // often (after 30 s idle, wait in the pipe's read, which ends when the app's side is gone).
            receiver.start(new FilterInputStream(shadow.getOutputStreamSink()) {
                @Override public int read(byte[] b, int off, int len) throws IOException {
                    for (int i = 0; i < 15000 && in.available() == 0; i++) {
                        try { Thread.sleep(2); } catch (InterruptedException e) { throw new InterruptedIOException(); }
                    }
                    lastWrite = SystemClock.uptimeMillis();
                    return in.read(b, off, len);
                }
            }, new FilterOutputStream(shadow.getInputStreamFeeder()) {
                @Override public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); out.flush(); }
                @Override public void close() throws IOException {
                    // The next connect gets a new socket; a real socket's read throws when the link drops.
                    ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
                    socket.getInputStream().close();
                    out.close();
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Joins the receiver to the app's BLE link (mServiceBLE) as well: the phone has BLE, every LE scan sees the
     * receiver, which serves characteristic ffe1 (write without response, notify; descriptors 2901, its user
     * description, then 2902, the client configuration); the app's writes go to the receiver, and once the app has
     * enabled notifications in 2902 (again after each reconnection) the receiver's frames come back as ffe1
     * notifications of at most 20 bytes, a longer frame in parts. Connection changes reach the app on the main
     * looper, as Android's do, and none after the app closed that client.
     */
    public void ble() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Handler main = new Handler(Looper.getMainLooper());
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            gatts.add(gatt);
            BluetoothGattService service = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic ffe1 = new BluetoothGattCharacteristic(uuid("ffe1"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            ffe1.addDescriptor(new BluetoothGattDescriptor(uuid("2901"), BluetoothGattDescriptor.PERMISSION_READ));
            BluetoothGattDescriptor config = new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE);
            ffe1.addDescriptor(config);
            service.addCharacteristic(ffe1);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(ffe1);
            BluetoothGattCallback phone = shadow.getGattCallback();
            AtomicBoolean notify = new AtomicBoolean();
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    if (state == BluetoothGatt.STATE_DISCONNECTED) notify.set(false);
                    main.post(() -> { if (!shadow.isClosed()) phone.onConnectionStateChange(g, status, state); });
                }
                @Override public void onServicesDiscovered(BluetoothGatt g, int status) { phone.onServicesDiscovered(g, status); }
                @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    if (d == config) notify.set(Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
                    phone.onDescriptorWrite(g, d, status);
                }
                @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    receiver.write(c.getValue());
                    phone.onCharacteristicWrite(g, c, status);
                }
            });
            receiver.setOutput(new OutputStream() {
                @Override public void write(int b) { write(new byte[]{(byte) b}, 0, 1); }
                @Override public void write(byte[] b, int off, int len) {
                    for (int i = off; notify.get() && i < off + len; i += 20) {
                        byte[] part = Arrays.copyOfRange(b, i, Math.min(i + 20, off + len));
                        main.post(() -> { ffe1.setValue(part); phone.onCharacteristicChanged(gatt, ffe1); });
                    }
                }
            });
            gatt.connect();
        });
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** One turn of the host: the main looper's clock moves on (firing due alarms), then started and stopped services run. */
    public void pump() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, -60, new byte[0]);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
            if (a.getTriggerAtMs() <= (rtc ? System.currentTimeMillis() + wallAhead : SystemClock.elapsedRealtime())) alarms.fireAlarm(a);
        }
        ShadowApplication sa = shadowOf(app);
        // A service that stopped itself (stopSelf) is destroyed, as Android does.
        services.values().removeIf(c -> shadowOf(c.get()).isStoppedBySelf() && c.destroy() != null);
        for (Intent i; (i = sa.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = services.remove(AppHost.<Service>component(i));
            if (c != null) c.destroy();
        }
        for (Intent i; (i = sa.getNextStartedService()) != null; ) {
            Class<Service> cls = component(i);
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) services.put(cls, c = Robolectric.buildService(cls, i).create());
            c.withIntent(i).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The clock moves on: the main looper's time and the wall clock that RTC alarms fall due by. */
    public void clock(Duration d) {
        wallAhead += d.toMillis();
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Pumps until the condition holds or the time is up; says which. */
    public boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.nanoTime() + ms * 1_000_000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /** Whether the app has written nothing to the receiver for this long of the main looper's time (mService spaces its writes). */
    public boolean quiet(long ms) {
        return SystemClock.uptimeMillis() - lastWrite > ms;
    }

    /** Opens the activity that this one started last, as Android would. */
    public Activity next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        return i == null ? null : Robolectric.buildActivity(AppHost.<Activity>component(i), i).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> component(Intent i) {
        try { return (Class<T>) Class.forName(i.getComponent().getClassName()); }
        catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    /** The user swipes the app's task away from the recent apps: Android tells each running service. */
    public void removeTask() {
        Intent task = new Intent(app, ActivitySplashScreen.class);
        for (ServiceController<? extends Service> c : services.values()) c.get().onTaskRemoved(task);
    }

    /** Ends the services that run and drops the receiver's link. */
    public void stop() {
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        receiver.drop();
    }

    /**
     * Android starts the app in a new process: the app's static fields get back the values they had before the
     * first AppHost of this JVM (which loads every app class), the service's tire lists are emptied. The values are
     * kept as references: an app object a test makes before the first AppHost (e.g. CommandManager.reset) comes back,
     * with all it went through, in every later test.
     */
    @SuppressWarnings("unchecked")
    private static void newProcess() {
        try {
            if (START.isEmpty()) {
                Path root = Paths.get("target/classes");
                for (String pkg : new String[]{"com/sydaro/tktpms", "features"}) {
                    try (Stream<Path> files = Files.walk(root.resolve(pkg))) {
                        for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                            String name = root.relativize(f).toString().replace(f.getFileSystem().getSeparator(), ".");
                            for (Field field : Class.forName(name.substring(0, name.length() - 6)).getDeclaredFields()) {
                                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                                field.setAccessible(true);
                                START.put(field, field.get(null));
                            }
                        }
                    }
                }
            }
            for (Map.Entry<Field, Object> e : START.entrySet()) e.getKey().set(null, e.getValue());
            for (String unit : new String[]{"truck", "trailer1", "trailer2", "trailer3"}) {
                List<TruckAxleTire> tires = ReflectionHelpers.getStaticField(mServiceWork.class, unit);
                for (int i = 0; i < tires.size(); i++) tires.set(i, new TruckAxleTire());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public DataSource sound(int raw) {
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw);
    }

    public ServiceController<? extends Service> service(Class<? extends Service> cls) {
        return services.get(cls);
    }
}
