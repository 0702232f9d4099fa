// Stand-in for the tyre receiver device (the box behind the USB serial chip). Tests and the start
// runner drive it; the app reaches it only through the Android USB API (ShadowReceiverConnection).
package standin.receiver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Keeps tyre readings, limits and sensors waiting to be learnt, and answers each command frame
 * (app to device: AA 41 A1 LEN payload SUM) with device frames (AA A1 41 LEN payload SUM), queued
 * as pending bytes for the chip's bulk IN. LEN counts the whole frame, SUM is the low byte of the
 * sum of all bytes before it, the payload starts with the command type.
 */
public class Receiver {
    /** State byte bits, as the app's TyreInfoBean reads them. */
    public static final int FAST_LEAK = 0x01, SLOW_LEAK = 0x02, HIGH_PRESSURE = 0x04, LOW_PRESSURE = 0x08,
            HIGH_TEMPERATURE = 0x10, LOW_POWER = 0x20, LONG_INVALID = 0x40, SHORT_INVALID = 0x80;
    /** A drop of at least this many raw units (8 x 0.025 = 0.2 bar) between two readings is a fast leak. */
    public static final int FAST_LEAK_DROP = 8;
    private static final int LEARN_OFF = -1, LEARN_ALL = 0;

    /** One tyre (or a sensor waiting to be learnt). Pressure in raw units of 0.025 bar. */
    public static class Tyre {
        public int position, sensorId, raw, celsius;
        /** Flags the sensor reports itself (SLOW_LEAK, LOW_POWER, LONG_INVALID, SHORT_INVALID ...). */
        public int sensorFlags;
        boolean fastLeak;
        public int state;

        Tyre(int position, int sensorId, int raw, int celsius) {
            this.position = position;
            this.sensorId = sensorId & 0xFFFFFF;
            this.raw = raw;
            this.celsius = celsius;
        }

        public double bar() {
            return raw * 0.025;
        }

        /** position, 3-byte sensor id, 2 pressure bytes (10 bits), temperature + 50, state */
        public byte[] record() {
            int t = Math.max(0, Math.min(255, celsius + 50));
            return new byte[]{(byte) position, (byte) (sensorId >> 16), (byte) (sensorId >> 8), (byte) sensorId,
                    (byte) ((raw >> 8) & 0x03), (byte) raw, (byte) t, (byte) state};
        }

        Tyre copy() {
            Tyre t = new Tyre(position, sensorId, raw, celsius);
            t.sensorFlags = sensorFlags;
            t.fastLeak = fastLeak;
            t.state = state;
            return t;
        }
    }

    private final TreeMap<Integer, Tyre> tyres = new TreeMap<>();
    private final List<Tyre> waiting = new ArrayList<>();
    /** Upper / lower pressure limit in tenths of bar, upper temperature in ℃. */
    private int maxPressure = 33, minPressure = 17, maxTemperature = 80;
    private boolean soundOff;
    private int learning = LEARN_OFF;

    /** Device info (0x67): versions as 2 bytes, production time and serial as hex digits. */
    public byte[] softVersion = {0x01, 0x05}, hardwareVersion = {0x01, 0x02};
    public String productionTime = "20240115103000", serial = "12345678901234";

    /** A hung receiver: it still takes frames in but answers none. */
    public volatile boolean silent;

    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final List<byte[]> received = new ArrayList<>();
    private final List<int[]> controlRequests = new ArrayList<>();

    // ---------------------------------------------------------------- set up by tests

    /** A reading for the sensor at position (1..4); a new position gets sensor id 0x1000 + position. */
    public synchronized void setReading(int position, double bar, int celsius) {
        Tyre old = tyres.get(position);
        setReading(position, old != null ? old.sensorId : 0x1000 + position, bar, celsius);
    }

    public synchronized void setReading(int position, int sensorId, double bar, int celsius) {
        Tyre old = tyres.get(position);
        Tyre t = new Tyre(position, sensorId, toRaw(bar), celsius);
        if (old != null && old.sensorId == t.sensorId) {
            t.sensorFlags = old.sensorFlags;
            t.fastLeak = old.raw - t.raw >= FAST_LEAK_DROP;
        }
        store(t, true);
    }

    /** Flags the sensor reports (e.g. SLOW_LEAK | LOW_POWER); they are OR-ed into the state byte. */
    public synchronized void setSensorFlags(int position, int flags) {
        Tyre t = tyres.get(position);
        if (t == null) return;
        t = t.copy();
        t.sensorFlags = flags & 0xFF;
        store(t, true);
    }

    public synchronized void removeTyre(int position) {
        tyres.remove(position);
    }

    /** A sensor waiting to be learnt; pair all puts it at position, pair by position at the chosen one. */
    public synchronized void addWaitingSensor(int position, int sensorId, double bar, int celsius) {
        waiting.add(new Tyre(position, sensorId, toRaw(bar), celsius));
        learnWaiting();
    }

    public synchronized void setLimits(int maxTenthsBar, int minTenthsBar, int maxCelsius) {
        maxPressure = maxTenthsBar;
        minPressure = minTenthsBar;
        maxTemperature = maxCelsius;
        reevaluate();
    }

    /** Queues any device frame (payload from the command type on). */
    public synchronized void queueFrame(byte... payload) {
        byte[] f = frame(false, payload);
        pending.write(f, 0, f.length);
    }

    // ---------------------------------------------------------------- read by tests

    public synchronized Tyre tyre(int position) {
        Tyre t = tyres.get(position);
        return t == null ? null : t.copy();
    }

    public synchronized int getMaxPressure() {
        return maxPressure;
    }

    public synchronized int getMinPressure() {
        return minPressure;
    }

    public synchronized int getMaxTemperature() {
        return maxTemperature;
    }

    public synchronized boolean isSoundOff() {
        return soundOff;
    }

    /** -1 not learning, 0 learning all, 1..4 learning that position. */
    public synchronized int getLearning() {
        return learning;
    }

    /** Every checksum-valid frame the app sent, in order. */
    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    /** The last received frame of this command type (byte 4), or null. */
    public synchronized byte[] lastReceived(int type) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((received.get(i)[4] & 0xFF) == (type & 0xFF)) return received.get(i);
        }
        return null;
    }

    /** Control requests seen on the chip: {requestType, request, value, index, length}. */
    public synchronized List<int[]> controlRequests() {
        return new ArrayList<>(controlRequests);
    }

    public synchronized boolean hasPending() {
        return pending.size() > 0;
    }

    // ---------------------------------------------------------------- the chip's side

    /** Plugged in: the device starts with nothing sent and nothing half received. */
    synchronized void powerUp() {
        inbox.reset();
        pending.reset();
        learning = LEARN_OFF;
    }

    synchronized void control(int requestType, int request, int value, int index, int length) {
        controlRequests.add(new int[]{requestType, request, value, index, length});
    }

    /** Bytes from the bulk OUT endpoint; complete frames are answered. */
    synchronized void receive(byte[] data, int offset, int length) {
        inbox.write(data, offset, length);
        byte[] s = inbox.toByteArray();
        int i = 0;
        while (i + 4 <= s.length) {
            int len = s[i + 3] & 0xFF;
            if (s[i] != (byte) 0xAA || s[i + 1] != 0x41 || s[i + 2] != (byte) 0xA1 || len < 6) {
                i++;
                continue;
            }
            if (i + len > s.length) break;
            byte[] f = Arrays.copyOfRange(s, i, i + len);
            if (f[len - 1] != sum(f, len - 1)) {
                i++;
                continue;
            }
            received.add(f);
            if (!silent) answer(f);
            i += len;
        }
        inbox.reset();
        inbox.write(s, i, s.length - i);
    }

    /** Moves up to max pending bytes into buf at offset; returns how many. */
    synchronized int takePending(byte[] buf, int offset, int max) {
        byte[] p = pending.toByteArray();
        int n = Math.max(0, Math.min(max, p.length));
        System.arraycopy(p, 0, buf, offset, n);
        pending.reset();
        pending.write(p, n, p.length - n);
        return n;
    }

    // ---------------------------------------------------------------- commands

    private void answer(byte[] f) {
        int type = f[4] & 0xFF;
        int n = f.length - 5;
        int sub = n > 1 ? f[5] & 0xFF : -1;
        switch (type) {
            case 0x11: // status
                queueFrame((byte) 0x11, (byte) 0xAA);
                break;
            case 0x67: // device info: 67 AA + 30 bytes
                byte[] info = new byte[32];
                Arrays.fill(info, (byte) 0xFF);
                info[0] = 0x67;
                info[1] = (byte) 0xAA;
                System.arraycopy(softVersion, 0, info, 2, 2);
                hex(productionTime, info, 4, 10);
                hex(serial, info, 14, 16);
                System.arraycopy(hardwareVersion, 0, info, 30, 2);
                queueFrame(info);
                break;
            case 0x63:
                if (n == 9) { // write back of a record (after a swap)
                    Tyre t = new Tyre(f[5] & 0xFF, ((f[6] & 0xFF) << 16) | ((f[7] & 0xFF) << 8) | (f[8] & 0xFF),
                            ((f[9] & 0x03) << 8) | (f[10] & 0xFF), (f[11] & 0xFF) - 50);
                    Tyre old = tyres.get(t.position);
                    if (old != null && old.sensorId == t.sensorId) t.sensorFlags = old.sensorFlags;
                    store(t, false);
                    queueFrame((byte) 0x63, (byte) 0xAA);
                } else if (sub == 0) { // all: count, then one frame per tyre with byte 5 = 0
                    queueFrame((byte) 0x63, (byte) 0, (byte) tyres.size());
                    for (Tyre t : tyres.values()) queueFrame(concat(new byte[]{0x63, 0}, t.record()));
                } else if (tyres.containsKey(sub)) { // one position: record from byte 5
                    queueFrame(concat(new byte[]{0x63}, tyres.get(sub).record()));
                } else {
                    queueFrame((byte) 0x63, (byte) 0xFF);
                }
                break;
            case 0x62: // settings
                if (n >= 13) {
                    maxPressure = f[6] & 0xFF;
                    minPressure = f[7] & 0xFF;
                    maxTemperature = (f[f.length - 2] & 0xFF) - 50;
                    queueFrame((byte) 0x62, (byte) 0xAA);
                    reevaluate();
                } else {
                    queueFrame((byte) 0x62, (byte) 0, (byte) maxPressure, (byte) minPressure, (byte) maxPressure,
                            (byte) minPressure, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                            (byte) (maxTemperature + 50));
                }
                break;
            case 0x66: // learning: 00 all, 1..4 one position, FF cancel
                if (sub == 0xFF) {
                    learning = LEARN_OFF;
                    queueFrame((byte) 0x66, (byte) 0xFF);
                } else if (sub >= 0) {
                    learning = sub;
                    queueFrame((byte) 0x66, (byte) 0xAA);
                    learnWaiting();
                }
                break;
            case 0x68:
                if (sub == 0x0F) { // sound off
                    soundOff = true;
                    queueFrame((byte) 0x68, (byte) 0xAA);
                } else { // send the readings again
                    for (Tyre t : tyres.values()) pushTyre(t);
                }
                break;
            case 0x69: // swap two positions
                if (n >= 3) {
                    Tyre a = tyres.remove(f[5] & 0xFF), b = tyres.remove(f[6] & 0xFF);
                    if (a != null) {
                        a.position = f[6] & 0xFF;
                        tyres.put(a.position, a);
                    }
                    if (b != null) {
                        b.position = f[5] & 0xFF;
                        tyres.put(b.position, b);
                    }
                    queueFrame((byte) 0x69, (byte) 0xAA);
                }
                break;
            case 0x71: // alarm flag: AA while any tyre has an alarm bit
                boolean alarm = false;
                for (Tyre t : tyres.values()) alarm |= (t.state & 0x7F) != 0;
                queueFrame((byte) 0x71, (byte) (alarm ? 0xAA : 0x00));
                break;
            default:
                break;
        }
    }

    /** Learns the waiting sensors when a learning mode is on. */
    private void learnWaiting() {
        if (learning == LEARN_OFF || waiting.isEmpty()) return;
        if (learning == LEARN_ALL) {
            List<Tyre> learnt = new ArrayList<>(waiting);
            waiting.clear();
            queueFrame((byte) 0x66, (byte) 0, (byte) learnt.size());
            for (Tyre t : learnt) {
                learn(t);
                queueFrame(concat(new byte[]{0x66, 0}, tyres.get(t.position).record()));
            }
            // the count tells the app the batch is whole; 66 FF is only the answer to a cancel
        } else {
            Tyre t = waiting.get(0);
            for (Tyre w : waiting) if (w.position == learning) t = w;
            waiting.remove(t);
            t.position = learning;
            learn(t);
            queueFrame(concat(new byte[]{0x66}, tyres.get(t.position).record()));
        }
        learning = LEARN_OFF;
    }

    private void learn(Tyre t) {
        for (Iterator<Tyre> it = tyres.values().iterator(); it.hasNext(); ) {
            if (it.next().sensorId == t.sensorId) it.remove();
        }
        store(t, false);
    }

    /** Stores the tyre with the state this receiver decides; pushes it when push and its record changed. */
    private void store(Tyre t, boolean push) {
        Tyre old = tyres.get(t.position);
        t.state = state(t);
        tyres.put(t.position, t);
        if (push && (old == null || !Arrays.equals(old.record(), t.record()))) pushTyre(t);
    }

    private int state(Tyre t) {
        int s = t.sensorFlags & ~(HIGH_PRESSURE | LOW_PRESSURE | HIGH_TEMPERATURE);
        if (t.raw * 25 > maxPressure * 100) s |= HIGH_PRESSURE;
        if (t.raw * 25 < minPressure * 100) s |= LOW_PRESSURE;
        if (t.celsius > maxTemperature) s |= HIGH_TEMPERATURE;
        if (t.fastLeak) s |= FAST_LEAK;
        return s & 0xFF;
    }

    private void reevaluate() {
        for (Tyre t : new ArrayList<>(tyres.values())) store(t.copy(), true);
    }

    /** A single pushed tyre frame: 63 + record (position at byte 5). */
    private void pushTyre(Tyre t) {
        queueFrame(concat(new byte[]{0x63}, t.record()));
    }

    // ---------------------------------------------------------------- frames

    /** A whole frame around payload: device to app (AA A1 41) or, when fromApp, app to device (AA 41 A1). */
    public static byte[] frame(boolean fromApp, byte... payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) 0xAA;
        f[1] = (byte) (fromApp ? 0x41 : 0xA1);
        f[2] = (byte) (fromApp ? 0xA1 : 0x41);
        f[3] = (byte) f.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[f.length - 1] = sum(f, f.length - 1);
        return f;
    }

    static byte sum(byte[] f, int count) {
        byte s = 0;
        for (int i = 0; i < count; i++) s += f[i];
        return s;
    }

    public static int toRaw(double bar) {
        return Math.max(0, Math.min(1023, (int) Math.round(bar / 0.025)));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** Hex digits into max bytes from offset; an odd count is padded with F, the rest stays FF. */
    private static void hex(String digits, byte[] out, int offset, int max) {
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < d.length() / 2 && i < max; i++) {
            out[offset + i] = (byte) Integer.parseInt(d.substring(2 * i, 2 * i + 2), 16);
        }
    }
}
