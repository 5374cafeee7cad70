package receiver;

import com.sydaro.tktpms.Protocol;
import com.sydaro.tktpms.ProtocolTK2;

import features.ResponseCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static features.ResponseCommand.*;

/**
 * A plain stand-in for the Bluetooth TPMS receiver, the device the app talks to over RFCOMM
 * (mService) or the BLE characteristic ffe1 (mServiceBLE). It holds the receiver's state and speaks
 * the receiver's side of ProtocolTK (hex text) or ProtocolTK2 (binary 55 AA), chosen when it is made:
 * every reply is computed from the state, commands change it.
 */
public class StandInReceiver {

    /** One sensor: its id (0 = none learned) and reading; info holds tyre brand, model, size, id, each
     * 6 bytes (8 characters) + 3 bytes (4 characters) as convertTrailerNameToLong packs them. */
    public static class Tyre {
        public int id, pressure = 400, temperature = 25, voltage = 30;
        public byte[][] info = {ff(9), ff(9), ff(9), ff(9)};
    }

    /** The truck or one trailer: axle types (TruckAxle.AxleType ordinals), tyres, per-axle limits. */
    public static class Unit {
        public int id;
        public byte[] mac = new byte[6], name = ff(12);
        public int[] axles = new int[0], pMin = new int[0], pMax = new int[0], tMax = new int[0];
        public Tyre[] tyres = new Tyre[0];

        public void setAxles(int... types) {
            int n = 0;
            for (int t : types) n += TYRES[t];
            tyres = Arrays.copyOf(tyres, n);
            for (int i = 0; i < n; i++) if (tyres[i] == null) tyres[i] = new Tyre();
            pMin = grow(pMin, types.length, 300);
            pMax = grow(pMax, types.length, 500);
            tMax = grow(tMax, types.length, 80);
            axles = types.clone();
        }

        int axleOf(int pos) {
            for (int a = 0; a < axles.length; a++) if ((pos -= TYRES[axles[a]]) < 0) return a;
            return 0;
        }

        int alarm(int pos) {
            Tyre t = tyres[pos];
            int a = axleOf(pos);
            return t.pressure < pMin[a] || t.pressure > pMax[a] || t.temperature > tMax[a] ? 1 : 0;
        }

        /** Trailer axle formula: 2 bits per axle from bit 15 down, 5 axles, 3 (Emty) for none. */
        int formula() {
            int f = 0;
            for (int a = 0; a < 5; a++) f |= (a < axles.length ? axles[a] : 3) << (14 - 2 * a);
            return f;
        }
    }

    private static final int[] TYRES = {2, 4, 0, 0};

    public final boolean tk2;
    public final Unit truck = new Unit();
    /** Trailers within radio range (found while searching); connected[s] is the one in trailer slot s. */
    public final List<Unit> trailers = new ArrayList<>();
    public final Unit[] connected = new Unit[3];
    /** Per trailer slot: use trailer sensors, searching, auto-learn. */
    public final int[][] slot = new int[3][3];
    /** Sensors heard but not learned; reported while learning mode is on. */
    public final List<Tyre> loose = new ArrayList<>();
    public String pin = "0000", btName = "TPMS", trailerNumber = "000000";
    public int workMode = 1, hwVersion = 9, fwVersion = 1, learnMode, driverId = -1, receiverId, flashBlocks;
    public boolean flashing;
    /** The time the receiver takes to write one block to its flash before it acknowledges it. */
    public volatile int flashWriteMs = 100;
    /** The flash block (counted from 0) that reaches the receiver garbled once, as a radio error would; -1 for none. */
    public volatile int garbledBlock = -1;

    private byte[] buf = new byte[0];
    private boolean maxTurn;
    private InputStream in;
    private OutputStream out;
    private Timer timer;
    private Thread pump;
    private ExecutorService writer;

    public StandInReceiver(Class<? extends Protocol> protocol) {
        tk2 = protocol == ProtocolTK2.class;
        truck.mac = new byte[]{0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
        truck.setAxles(0, 1);
        for (int i = 0; i < truck.tyres.length; i++) truck.tyres[i].id = 0x0A000001 + i;
    }

    // ---- transport

    /** Reads the app's bytes on a daemon thread and writes the replies; toApp also gets readings.
     * Writes to toApp all come from one long-lived thread, as a PipedInputStream's reader wants. */
    public synchronized void start(final InputStream fromApp, OutputStream toApp) {
        if (writer == null) writer = Executors.newSingleThreadExecutor(r -> daemon(r, "StandInReceiverWriter"));
        in = fromApp;
        out = toApp;
        pump = daemon(() -> {
            byte[] b = new byte[1024];
            try {
                for (int n; (n = fromApp.read(b)) > 0; ) write(Arrays.copyOf(b, n));
            } catch (IOException ignored) {
            }
        }, "StandInReceiver");
        pump.start();
    }

    /** Where replies, readings and other frames go, one write per frame (for BLE: a notification of ffe1). */
    public synchronized void setOutput(OutputStream toApp) {
        writer = null;
        out = toApp;
    }

    /** Drops the link: closes both streams (after the frames already sent) so the app has to reconnect. */
    public synchronized void drop() {
        final InputStream i = in;
        final OutputStream o = out;
        final Thread t = pump;
        run(() -> {
            try {
                if (o != null) o.close();
                if (i != null) i.close();
            } catch (IOException ignored) {
            }
            if (t != null) t.interrupt();
        });
        out = null;
        in = null;
    }

    public synchronized void startReadings(long periodMs) {
        stopReadings();
        timer = new Timer("StandInReceiverReadings", true);
        timer.schedule(new TimerTask() {
            public void run() {
                sendReadings();
            }
        }, periodMs, periodMs);
    }

    public synchronized void stopReadings() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    private synchronized void send(final byte[] frame) {
        final OutputStream o = out;
        if (o == null || frame.length == 0) return;
        run(() -> {
            try {
                o.write(frame);
                o.flush();
            } catch (IOException e) {
                synchronized (this) {
                    if (out == o) out = null;
                }
            }
        });
    }

    private void run(Runnable r) {
        if (writer != null) writer.execute(r);
        else r.run();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** The app wrote these bytes (any split): each reply frame goes to the output. */
    public synchronized void write(byte[] fromApp) {
        for (byte[] f : replies(fromApp)) send(f);
    }

    /** The app wrote these bytes (any split): returns the reply frames back to back. */
    public synchronized byte[] receive(byte[] fromApp) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] f : replies(fromApp)) o.write(f, 0, f.length);
        return o.toByteArray();
    }

    private List<byte[]> replies(byte[] fromApp) {
        List<byte[]> o = new ArrayList<>();
        buf = concat(buf, fromApp);
        for (int n; buf.length > 0 && (n = frameLength()) != 0; buf = Arrays.copyOfRange(buf, Math.abs(n), buf.length)) {
            if (n > 0) handle(Arrays.copyOf(buf, n), o);
        }
        return o;
    }

    /** Length of the complete frame at the head of buf, 0 if incomplete, -1 to skip a stray byte. */
    private int frameLength() {
        int l = buf.length;
        String s = new String(buf, 0, Math.min(l, 8), StandardCharsets.ISO_8859_1).toUpperCase();
        if (s.startsWith("AT+NAM")) return l;
        if ("AT+NAM".startsWith(s)) return 0;
        if (buf[0] == 0x55 && l > 1 && (buf[1] == (byte) 0xAA || buf[1] == (byte) 0xAB)) {
            if (l < (buf[1] == (byte) 0xAA ? 4 : 6)) return 0;
            int n = buf[1] == (byte) 0xAA ? 5 + (buf[3] & 0xFF) : 7 + (buf[5] & 0xFF);
            return l < n ? 0 : n;
        }
        if (s.startsWith("55AA") || s.startsWith("55AB")) {
            if (l < 8) return 0;
            int n = s.startsWith("55AA") ? 10 + (unhex(s.substring(6, 8))[0] & 0xFF) : 8 + (buf[6] & 0xFF) / 2;
            return l < n ? 0 : n;
        }
        return "55AA".startsWith(s) || "55AB".startsWith(s) || (l == 1 && buf[0] == 0x55) ? 0 : -1;
    }

    private void handle(byte[] f, List<byte[]> o) {
        String s = new String(f, StandardCharsets.ISO_8859_1);
        if (s.toUpperCase().startsWith("AT+NAM")) {
            btName = s.substring(7);
        } else if (f[0] == 0x55 && f[1] == (byte) 0xAB) {
            flash(Arrays.copyOfRange(f, 2, f.length), o);
        } else if (s.toUpperCase().startsWith("55AB")) {
            flash(Arrays.copyOfRange(f, 4, f.length), o);
        } else if (f[0] == 0x55) {
            if (tk2) tk2(f[2] & 0xFF, Arrays.copyOfRange(f, 4, f.length - 1), o);
        } else {
            int code = unhex(s.substring(4, 6))[0] & 0xFF;
            String p = s.substring(8, s.length() - 2);
            if (!tk2) tk(code, p, unhex(p), o);
            else if (code == 8) tk2(11, p.getBytes(StandardCharsets.ISO_8859_1), o);
        }
    }

    // ---- readings

    /** Sends what the receiver hears now: a frame per learned sensor of the truck and of each
     * trailer slot in use, found sensors while learning, found trailers while a slot searches. */
    public synchronized void sendReadings() {
        for (int i = 0; i < truck.tyres.length; i++) sendReading(0, i);
        for (int s = 0; s < 3; s++)
            for (int i = 0; connected[s] != null && i < connected[s].tyres.length; i++) sendReading(s + 1, i);
        maxTurn = !maxTurn;
        if (learnMode != 0) for (Tyre t : loose) send(foundSensor(t));
        for (int s = 0; s < 3; s++)
            if (slot[s][1] != 0) for (Unit u : trailers) for (byte[] f : foundTrailer(s, u)) send(f);
    }

    private void sendReading(int unit, int pos) {
        Unit u = unit(unit);
        if (u.tyres[pos].id == 0 || unit > 0 && slot[unit - 1][0] == 0) return;
        send(unit == 0 ? frame(5, SENSOR_INFO, reading(u, pos))
                : frame(new int[]{0x1b, 0x1c, 0x30}[unit - 1], trailerCommand(unit - 1, 0), trailerReading(u, pos)));
    }

    /** Sets one reading and sends it; unit 0 is the truck, 1..3 the trailer in slot 1..3. */
    public synchronized void setReading(int unit, int pos, int pressure, int temperature) {
        Tyre t = unit(unit).tyres[pos];
        t.pressure = pressure;
        t.temperature = temperature;
        sendReading(unit, pos);
    }

    /** A puncture: the pressure falls well below the axle's minimum, which raises the alarm flag. */
    public synchronized void puncture(int unit, int pos) {
        Unit u = unit(unit);
        setReading(unit, pos, Math.max(0, u.pMin[u.axleOf(pos)] - 100), u.tyres[pos].temperature);
    }

    /** A hot tyre: the temperature rises above the axle's maximum, which raises the alarm flag. */
    public synchronized void hotTyre(int unit, int pos) {
        Unit u = unit(unit);
        setReading(unit, pos, u.tyres[pos].pressure, u.tMax[u.axleOf(pos)] + 20);
    }

    /** A sensor that is heard but not learned, offered while learning mode is on. */
    public synchronized Tyre hearSensor(int id, int pressure) {
        Tyre t = new Tyre();
        t.id = id;
        t.pressure = pressure;
        loose.add(t);
        return t;
    }

    /** A trailer within range, offered while a trailer slot searches; name1/name2 as convertTrailerNameToLong(.., 8). */
    public synchronized Unit addTrailer(int id, String mac, long name1, long name2, int... axles) {
        Unit u = new Unit();
        u.id = id;
        u.mac = unhex(mac.replace(":", ""));
        u.name = unhex(String.format("%012x%012x", name1 & 0xFFFFFFFFFFFFL, name2 & 0xFFFFFFFFFFFFL));
        u.setAxles(axles);
        for (int i = 0; i < u.tyres.length; i++) u.tyres[i].id = (id << 8) + i + 1;
        trailers.add(u);
        return u;
    }

    public Unit unit(int unit) {
        return unit == 0 ? truck : connected[unit - 1];
    }

    private byte[] reading(Unit u, int i) {
        if (i >= u.tyres.length || u.tyres[i].id == 0) return b(i, 0xFF, 0xFF, 0xFF, 0xFF, 0);
        Tyre t = u.tyres[i];
        return b(i, t.pressure >> 8, t.pressure, t.temperature + 55, t.voltage, u.alarm(i));
    }

    /** Trailer reading: wheel (bit 7 set when the limit is the maximum), limit >> 1, then as reading. */
    private byte[] trailerReading(Unit u, int i) {
        int a = u.axleOf(i);
        byte[] r = reading(u, i);
        return concat(b(i | (maxTurn ? 0x80 : 0), (maxTurn ? u.pMax[a] : u.pMin[a]) >> 1), Arrays.copyOfRange(r, 1, r.length));
    }

    private byte[] foundSensor(Tyre t) {
        return tk2 ? bin(FOUND_SENSOR_ID, concat(num(t.id, 4), b(t.temperature + 55, t.pressure >> 1)))
                : text(1, concat(num(t.id, 4), num(t.pressure, 2)));
    }

    /** ProtocolTK: one 0b frame with the trailer number; ProtocolTK2: MAC, name part 1, name part 2 packets. */
    private List<byte[]> foundTrailer(int s, Unit u) {
        List<byte[]> o = new ArrayList<>();
        if (!tk2) o.add(text(0x0b, number(u)));
        for (int k = 0; tk2 && k < 3; k++) {
            byte[] part = k == 0 ? u.mac : Arrays.copyOfRange(u.name, 6 * (k - 1), 6 * k);
            o.add(bin(FOUND_TRAILER, concat(b((k == 0 ? 0 : k + 1) << 4 | s << 2, u.id >> 8, u.id), part)));
        }
        return o;
    }

    private static byte[] number(Unit u) {
        return num(u.id, 3);
    }

    // ---- ProtocolTK2 requests (command codes in ProtocolTK2.Commands order)

    private void tk2(int c, byte[] p, List<byte[]> o) {
        int a = p.length > 0 ? p[0] & 0xFF : 0;
        if (c >= 23 && c <= 40) {
            trailer2((c - 23) / 9, (c - 23) % 9, p, o);
            return;
        }
        switch (c) {
            case 0: o.add(bin(HW_VERSION, b(hwVersion))); break;
            case 1: learnMode = a; o.add(status(a != 0 ? 4 : 5)); break;
            case 3: setSensorId(a, (int) num(p, 1, p.length)); o.add(status(7)); break;
            case 4: o.add(bin(SENSOR_ID, concat(b(a), num(tyre(a).id, 4)))); break;
            case 5: swap(a, p[1] & 0xFF, p[2] != 0); o.add(status(6)); break;
            case 6: truck.setAxles(ints(p, 0)); // then reply as GET_AXLE_FORMULA
            case 7: o.add(bin(AXLE_FORMULA_TYPE, bytes(truck.axles, 1, 0))); break;
            case 8: workMode = a;
            case 9: o.add(bin(VEHICLE_MODE, b(workMode))); break;
            case 10: pin = new String(p, StandardCharsets.ISO_8859_1); o.add(status(1)); break;
            case 11: o.add(status(new String(p, StandardCharsets.ISO_8859_1).equals(pin) ? 1 : 0)); break;
            case 12: truck.pMin = limits(truck.pMin, ints(p, 0), 2, 0);
            case 13: o.add(bin(P_MIN, bytes(truck.pMin, 2, 0))); break;
            case 14: truck.pMax = limits(truck.pMax, ints(p, 0), 2, 0);
            case 15: o.add(bin(P_MAX, bytes(truck.pMax, 2, 0))); break;
            case 16: truck.tMax = limits(truck.tMax, ints(p, 0), 1, -55);
            case 17: o.add(bin(T_MAX, bytes(truck.tMax, 1, -55))); break;
            case 18: btName = new String(p, StandardCharsets.ISO_8859_1); o.add(status(2)); break;
            case 19: reset(); o.add(status(3)); break;
            case 20: truck.name = p;
            case 21: o.add(bin(VEHICLE_NAME, truck.name)); break;
            case 22: o.add(bin(MAC, truck.mac)); break;
            case 42: o.add(bin(SENSOR_INFO, reading(truck, a))); break;
            case 43: case 44: case 45: case 46: case 47: case 48: case 49: case 50: {
                int k = (c - 43) / 2;
                if (c % 2 == 1) {
                    byte[] v = Arrays.copyOfRange(p, 1, p.length);
                    tyre(a).info[k] = concat(Arrays.copyOf(v, 6), Arrays.copyOfRange(v, 9, 12));
                }
                o.add(bin(ResponseCommand.values()[TIRE_BRAND.ordinal() + k], concat(b(a), tyre(a).info[k])));
                break;
            }
            case 51: flashing = true; flashBlocks = 0; o.add(bin(START_TO_FLASH)); break;
            case 52: receiverId = (int) num(p, 0, p.length); o.add(status(7)); break;
            case 53: o.add(bin(RECEIVER_ID, num(receiverId, 2))); break;
            case 54: driverId = (int) num(p, 0, 4); o.add(bin(GOT_DRIVER_ID)); break;
            case 55: flashing = false; fwVersion++; o.add(bin(BOX_RESET)); break;
        }
    }

    /** Trailer slot s, operation op: set/get settings, set/get id, set/get name, set/get MAC, get formula. */
    private void trailer2(int s, int op, byte[] p, List<byte[]> o) {
        if (op == 0) slot[s] = Arrays.copyOf(ints(p, 0), 3);
        if (op == 2) connect(s, (int) num(p, 0, p.length));
        if (op == 4) slotUnit(s).name = p;
        if (op == 6) slotUnit(s).mac = p;
        Unit u = slotUnit(s);
        byte[][] r = {bytes(slot[s], 1, 0), b(u.id), u.name, u.mac, b(u.formula(), u.formula() >> 8)};
        o.add(bin(trailerCommand(s, op / 2 + 1), r[op / 2]));
    }

    private ResponseCommand trailerCommand(int s, int k) {
        return ResponseCommand.values()[TRAILER1_SENSOR_INFO.ordinal() + 6 * s + k];
    }

    private byte[] status(int st) {
        return bin(SEND_STATUS_COMMAND, b(st));
    }

    // ---- ProtocolTK requests (text; p the payload digits, v the same as bytes)

    private static final int[][] SLOT_CODES = {{0x13, 0x14, 0x29}, {0x15, 0x16, 0x2a}, {0x17, 0x19, 0x2b}, {0x18, 0x1a, 0x2c}, {0x2e, 0x2f, 0x30}};

    private void tk(int c, String p, byte[] v, List<byte[]> o) {
        int a = v.length > 0 ? v[0] & 0xFF : 0;
        for (int s = 0; s < 3; s++) {
            int op = c == 0x09 && s == 0 ? 0 : -1;
            for (int k = 0; k < 5; k++) if (SLOT_CODES[k][s] == c) op = k;
            if (op < 0) continue;
            if (op == 0) slot[s] = Arrays.copyOf(ints(v, 0), 3);
            if (op == 1) connect(s, (int) num(v, 0, v.length));
            if (op == 2) slotUnit(s).name = v;
            if (op == 3) slotUnit(s).mac = v;
            byte[][] r = {bytes(slot[s], 1, 0), num(slotUnit(s).id, 2), slotUnit(s).name, slotUnit(s).mac, bytes(slot[s], 1, 0)};
            if (c != 0x29 && c != 0x2a && c != 0x30) o.add(text(c, r[op])); // these codes mean other things from the receiver
            return;
        }
        switch (c) {
            case 0x00: info(o); break;
            case 0x01: learnMode = a; o.add(text(1, b(learnMode))); break;
            case 0x02: setSensorId(a, (int) num(v, 1, 5)); o.add(text(2, concat(b(a), num(tyre(a).id, 4)))); break;
            case 0x03: swap(a, v[1] & 0xFF, v.length > 2 && v[2] != 0); o.add(text(3, v)); break;
            case 0x04: truck.setAxles(ints(v, 0)); o.add(text(4, bytes(truck.axles, 1, 0))); break;
            case 0x05: workMode = a; o.add(text(0, b(hwVersion, workMode))); break;
            case 0x0a: connect(0, (int) num(v, 0, v.length));
            case 0x06: trailerNumber = p;
            case 0x0f: o.add(text(0x0f, trailerNumber)); break;
            case 0x07: pin = p; o.add(text(7, b(1))); break;
            case 0x08: o.add(text(8, b(p.equals(pin) ? 1 : 0))); break;
            case 0x0b:
                for (Unit u : trailers) o.add(text(0x0b, number(u)));
                if (trailers.isEmpty()) o.add(text(0x0b, new byte[3]));
                break;
            case 0x0c: truck.pMin = limits(truck.pMin, ints(v, 1), 2, 0); o.add(limitsText(c, truck.pMin, 2, 0)); break;
            case 0x0d: truck.pMax = limits(truck.pMax, ints(v, 1), 2, 0); o.add(limitsText(c, truck.pMax, 2, 0)); break;
            case 0x0e: truck.tMax = limits(truck.tMax, ints(v, 1), 1, -55); o.add(limitsText(c, truck.tMax, 1, -55)); break;
            case 0x10: btName = p; o.add(text(0x10, b(1))); break;
            case 0x11: reset(); o.add(text(0x11, b(1))); break;
            case 0x12: truck.name = v; o.add(text(0x12, truck.name)); break;
            case 0x1d: o.add(text(0x1d, concat(b(a), num(tyre(a).id, 4)))); break;
            case 0x21:
                for (int i = 0; i < truck.tyres.length; i++)
                    for (int k = 0; k < 4; k++) o.add(text(0x22 + k, concat(b(i), truck.tyres[i].info[k])));
                break;
            case 0x22: case 0x23: case 0x24: case 0x25:
                tyre(a).info[c - 0x22] = Arrays.copyOf(Arrays.copyOfRange(v, 1, v.length), 9);
                o.add(text(c, concat(b(a), tyre(a).info[c - 0x22])));
                break;
            case 0x2d:
                for (int i = v.length > 0 ? a : 0; i < (v.length > 0 ? a + 1 : truck.tyres.length); i++) o.add(text(5, reading(truck, i)));
                break;
            case 0x26: flashing = true; flashBlocks = 0; o.add(text(0x27, new byte[0])); break;
            case 0x27: flashing = false; fwVersion++; break;
            case 0x28: receiverId = (int) num(v, 0, v.length); break;
        }
    }

    /** Reply to getInfo: version and work mode, axle formula, limits, then every truck tyre. */
    private void info(List<byte[]> o) {
        o.add(text(0, b(hwVersion, workMode)));
        o.add(text(4, bytes(truck.axles, 1, 0)));
        o.add(limitsText(0x0c, truck.pMin, 2, 0));
        o.add(limitsText(0x0d, truck.pMax, 2, 0));
        o.add(limitsText(0x0e, truck.tMax, 1, -55));
        for (int i = 0; i < truck.tyres.length; i++) o.add(text(5, reading(truck, i)));
    }

    private byte[] limitsText(int c, int[] v, int div, int sub) {
        return text(c, concat(b(v.length), bytes(v, div, sub)));
    }

    // ---- firmware flashing: each block is address, size, data, XOR checksum of them

    private void flash(byte[] block, List<byte[]> o) {
        if (flashBlocks == garbledBlock) {
            garbledBlock = -1;
            block[1] ^= 0x10;
        }
        byte x = 0;
        for (int i = 0; i < block.length - 1; i++) x ^= block[i];
        boolean ok = flashing && x == block[block.length - 1];
        if (ok) flashBlocks++;
        try { Thread.sleep(flashWriteMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        o.add(tk2 ? bin(READY_TO_FLASH) : text(ok ? 0x28 : 0x29, Arrays.copyOf(block, 2)));
    }

    // ---- state changes shared by both protocols

    private Tyre tyre(int pos) {
        return pos < truck.tyres.length ? truck.tyres[pos] : new Tyre();
    }

    private void setSensorId(int pos, int id) {
        if (pos >= truck.tyres.length) return;
        for (Tyre t : loose)
            if (t.id == id && id != 0) {
                loose.remove(t);
                t.info = truck.tyres[pos].info;
                truck.tyres[pos] = t;
                return;
            }
        truck.tyres[pos].id = id;
    }

    /** Swaps the sensors of two positions; the tyre info stays with the position unless allData. */
    private void swap(int p1, int p2, boolean allData) {
        Tyre[] t = truck.tyres;
        if (p1 >= t.length || p2 >= t.length) return;
        Tyre x = t[p1];
        t[p1] = t[p2];
        t[p2] = x;
        if (!allData) {
            byte[][] i = t[p1].info;
            t[p1].info = t[p2].info;
            t[p2].info = i;
        }
    }

    private void connect(int s, int id) {
        connected[s] = null;
        for (Unit u : trailers) if (u.id == id) connected[s] = u;
        slotUnit(s).id = id;
    }

    private Unit slotUnit(int s) {
        if (connected[s] == null) connected[s] = new Unit();
        return connected[s];
    }

    private void reset() {
        pin = "0000";
        truck.pMin = new int[0];
        truck.pMax = new int[0];
        truck.tMax = new int[0];
        truck.setAxles(truck.axles);
    }

    // ---- frames and bytes

    /** A reply frame: ProtocolTK text code tkCode, or ProtocolTK2 command c, around the same body. */
    private byte[] frame(int tkCode, ResponseCommand c, byte[] body) {
        return tk2 ? bin(c, body) : text(tkCode, body);
    }

    private static byte[] bin(ResponseCommand c, byte... body) {
        byte[] f = concat(b(0x55, 0xAA, c.ordinal(), body.length), concat(body, new byte[1]));
        for (int i = 2; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        return f;
    }

    /** "55aa", code, length in hex digits, the body as hex digits, XOR of code, length and body. */
    private static byte[] text(int code, byte[] body) {
        return text(code, hex(body));
    }

    private static byte[] text(int code, String payload) {
        if (payload.length() % 2 != 0) payload = "0" + payload;
        String s = String.format("%02x%02x", code, payload.length()) + payload;
        byte x = 0;
        for (byte v : unhex(s)) x ^= v;
        return ("55aa" + s + String.format("%02x", x & 0xFF)).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static int[] ints(byte[] p, int from) {
        int[] r = new int[Math.max(0, p.length - from)];
        for (int i = 0; i < r.length; i++) r[i] = p[from + i] & 0xFF;
        return r;
    }

    /** Limits as sent: value = raw * mul + add, one per axle; axles not sent keep theirs. */
    private static int[] limits(int[] old, int[] raw, int mul, int add) {
        int[] r = old.clone();
        for (int i = 0; i < r.length && i < raw.length; i++) r[i] = raw[i] * mul + add;
        return r;
    }

    private static byte[] bytes(int[] v, int div, int sub) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) ((v[i] - sub) / div);
        return r;
    }

    private static int[] grow(int[] v, int n, int dflt) {
        int[] r = Arrays.copyOf(v, n);
        for (int i = v.length; i < n; i++) r[i] = dflt;
        return r;
    }

    private static long num(byte[] p, int from, int to) {
        long v = 0;
        for (int i = from; i < to && i < p.length; i++) v = v << 8 | (p[i] & 0xFF);
        return v;
    }

    private static byte[] num(long v, int n) {
        byte[] r = new byte[n];
        for (int i = n - 1; i >= 0; i--, v >>= 8) r[i] = (byte) v;
        return r;
    }

    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    private static byte[] ff(int n) {
        byte[] r = new byte[n];
        Arrays.fill(r, (byte) 0xFF);
        return r;
    }

    private static byte[] concat(byte[] x, byte[] y) {
        byte[] r = Arrays.copyOf(x, x.length + y.length);
        System.arraycopy(y, 0, r, x.length, y.length);
        return r;
    }

    private static void put(ByteArrayOutputStream o, byte[] f) {
        o.write(f, 0, f.length);
    }

    static String hex(byte[] v) {
        StringBuilder s = new StringBuilder();
        for (byte x : v) s.append(String.format("%02x", x & 0xFF));
        return s.toString();
    }

    static byte[] unhex(String s) {
        if (s.length() % 2 != 0) s = "0" + s;
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) (Character.digit(s.charAt(2 * i), 16) << 4 | Character.digit(s.charAt(2 * i + 1), 16) & 15);
        return r;
    }
}
