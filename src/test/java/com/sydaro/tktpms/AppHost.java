package com.sydaro.tktpms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import receiver.StandInReceiver;

/**
 * Plays Android's part for the app under Robolectric (tests and the start): bonds the stand-in receiver
 * and joins it to the RFCOMM socket that mService opens, stores it as FragmentSettingsBT does, fires due
 * alarms, runs the services the app starts and opens the activities it starts.
 */
public class AppHost {
    public static final String MAC = "00:0E:0E:00:00:01";

    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInReceiver receiver;
    public final BluetoothDevice device;
    /** The sounds the app played: MediaPlayer data sources, as sound(R.raw.x) names them. */
    public final List<DataSource> sounds = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private volatile long lastWrite;

    public AppHost(Class<? extends Protocol> protocol) {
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
        // Android plays the app's sounds (MediaPlayer.create(context, R.raw.x)).
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { sounds.add(ds); return new ShadowMediaPlayer.MediaInfo(100, 0); });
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
                    // A real socket's read throws when the link drops; the next connect gets a new socket.
                    socket.getInputStream().close();
                    out.close();
                    ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One turn of the host: the main looper's clock moves on (firing due alarms), then started and stopped services run. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
            if (a.getTriggerAtMs() <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) alarms.fireAlarm(a);
        }
        ShadowApplication sa = shadowOf(app);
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

    /** Ends the services that run and drops the receiver's link. */
    public void stop() {
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        receiver.drop();
    }

    public DataSource sound(int raw) {
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw);
    }

    public ServiceController<? extends Service> service(Class<? extends Service> cls) {
        return services.get(cls);
    }
}
