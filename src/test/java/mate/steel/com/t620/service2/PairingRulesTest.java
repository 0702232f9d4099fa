/*
 * Tests the pairing rules of TyreService against a fake DeviceLink that records every packet sent
 * and keeps only the latest validator and callback, so each test feeds device frames to them by
 * hand. The service is a shared instance. setUp injects the fake into its "connection" field and
 * tearDown removes it and clears the stored tyres, so no state carries from one test to the next.
 * Single-position tyre queries get an immediate answer, which the collector test relies on to fill
 * the positions that never arrived.
 */
package mate.steel.com.t620.service2;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.packet.PacketCallback;
import mate.steel.com.t620.packet.PacketValidator;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.queue.WriteRequest;
import standin.receiver.Receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules pairing rests on: the collect and single-position validators, the collector and its retry, the swap. */
@RunWith(RobolectricTestRunner.class)
public class PairingRulesTest {
    /**
     * One instance serves every test, which is why setUp and tearDown swap its connection and
     * clear its tyre map.
     */
    private final TyreService service = TyreService.getInstance();
    private Link link;

    /** Keeps what each request sends, its validator and callback; answers tyre queries (63 1..4) at once. */
    private static class Link extends DeviceLink {
        final List<byte[]> sent = new ArrayList<>();
        /**
         * Overwritten on each send, so after several requests these hold the last request's
         * validator and callback.
         */
        PacketValidator validator;
        PacketCallback callback;

        Link() {
            super(RuntimeEnvironment.getApplication(), null, null, null, false);
        }

        @Override
        public WriteRequest sendPacket(byte[] packet, PacketValidator validator, PacketCallback callback) {
            sent.add(packet);
            this.validator = validator;
            this.callback = callback;
            // Byte 4 is the command type and a 7-byte frame carries one parameter byte, so only 63
            // queries for positions 1..4 are answered. The answer's sensor id is 0x30 plus the
            // position, e.g. position 4 gives 0x34, checked later as "0x000034".
            if (packet[4] == 0x63 && packet.length == 7 && packet[5] >= 1 && packet[5] <= 4) {
                callback.onResponse(frame(0x63, record(packet[5], 0x30 + packet[5])));
            }
            return null;
        }

        @Override
        public boolean isConnected(Object[] params) {
            return true;
        }

        boolean sent(int... payload) {
            // Compares against a whole app-to-device frame built from the payload, so header,
            // length and checksum must match as well.
            return sent.stream().anyMatch(p -> Arrays.equals(p, Receiver.frame(true, bytes(payload))));
        }
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // Each int is narrowed to a byte, so values such as 0xAA wrap to negative bytes.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** position, sensor id, 2.5 bar, 30 ℃, state 0 */
    private static int[] record(int position, int sensorId) {
        // Pressure low byte 100 gives 100 x 0.025 = 2.5 bar, and temperature byte 80 minus 50
        // gives 30 ℃.
        return new int[]{position, 0, 0, sensorId, 0, 100, 80, 0};
    }

    /** A device frame: type, then the rest. */
    private static byte[] frame(int type, int... rest) {
        byte[] b = new byte[rest.length + 1];
        b[0] = (byte) type;
        for (int i = 0; i < rest.length; i++) b[i + 1] = (byte) rest[i];
        return Receiver.frame(false, b);
    }

    /** A tyre frame of a learning batch: 00, then the record. */
    private static int[] batch(int position, int sensorId) {
        // b[0] keeps its default 0 and the 8 record bytes fill b[1..8].
        int[] r = record(position, sensorId), b = new int[9];
        System.arraycopy(r, 0, b, 1, 8);
        return b;
    }

    /**
     * Collects every value passed to accept in arrival order, nulls included, so tests can assert
     * on sequences and indexes.
     */
    private static class Got<T> implements ResultCallback<T> {
        final List<T> values = new ArrayList<>();

        @Override
        public void accept(T t) { values.add(t); }
    }

    @Before
    public void setUp() {
        link = new Link();
        // The private connection field is replaced by reflection, so every request the service
        // makes goes to the fake.
        ReflectionHelpers.setField(service, "connection", link);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setField(service, "connection", null);
        service.getTyres().clear();
    }

    @Test
    public void collectValidatorFinishesOnTheCountTheEndMarkerOrACountOfZero() {
        // Null callbacks: only the validator taken from the link is exercised here.
        service.collectTyres(null, null, null, null);
        assertTrue(link.sent(0x66, 0x00));
        PacketValidator v = link.validator;
        // A frame of the wrong type (63) is refused even though its shape is that of a count
        // frame.
        assertFalse(v.validate(frame(0x63, 0x00, 2)));
        assertFalse(v.validate(frame(0x66, 0x05)));
        // The ack AA is accepted but does not finish the exchange. The count frame 00 2 then
        // announces two tyres, and only the second batch frame finishes it.
        assertTrue(v.validate(frame(0x66, 0xAA)));
        assertFalse(v.shouldContinue());
        assertTrue(v.validate(frame(0x66, 0x00, 2)));
        assertTrue(v.validate(frame(0x66, batch(1, 0xA1))));
        assertFalse(v.shouldContinue());
        assertTrue(v.validate(frame(0x66, batch(2, 0xA2))));
        assertTrue(v.shouldContinue());

        // Each call installs a fresh validator, so the end marker and the zero count are checked
        // on validators with no earlier frames.
        service.collectTyres(null, null, null, null);
        assertTrue(link.validator.validate(frame(0x66, 0xFF)));
        assertTrue(link.validator.shouldContinue());
        service.collectTyres(null, null, null, null);
        assertTrue(link.validator.validate(frame(0x66, 0x00, 0)));
        assertTrue(link.validator.shouldContinue());
    }

    @Test
    public void singlePositionValidatorTakesTheAckAndFinishesOnItsPositionOrTheEndMarker() {
        Got<TyreInfoBean> tyre = new Got<>();
        Got<Boolean> acked = new Got<>(), ended = new Got<>();
        service.requestTyreById(2, tyre, acked, ended);
        assertTrue(link.sent(0x66, 0x02));
        PacketValidator v = link.validator;
        assertTrue(v.validate(frame(0x66, 0xAA)));
        assertFalse(v.shouldContinue());
        // Feeding the ack to the callback reports true to acked and sets the service's resetAcked
        // flag.
        link.callback.onResponse(frame(0x66, 0xAA));
        assertEquals(Arrays.asList(true), acked.values);
        assertTrue(service.resetAcked);
        // A record for another position, or the right position in a 63 frame, is refused.
        assertFalse(v.validate(frame(0x66, record(3, 0xB3))));
        assertFalse(v.validate(frame(0x63, record(2, 0xB2))));
        assertTrue(v.validate(frame(0x66, record(2, 0xB2))));
        assertTrue(v.shouldContinue());
        link.callback.onResponse(frame(0x66, record(2, 0xB2)));
        // The sensor id is formatted as 0x followed by six hex digits.
        assertEquals("0x0000B2", tyre.values.get(0).getSensorId());
        assertEquals(2, tyre.values.get(0).getPosition());

        // The same Got objects are reused, so index 1 of tyre belongs to this request. The end
        // marker delivers null there.
        service.requestTyreById(4, tyre, acked, ended);
        assertTrue(link.validator.validate(frame(0x66, 0xFF)));
        assertTrue(link.validator.shouldContinue());
        link.callback.onResponse(frame(0x66, 0xFF));
        assertEquals(Arrays.asList(true), ended.values);
        assertNull(tyre.values.get(1));
    }

    @Test
    public void collectorFillsTheMapAndQueriesTheMissingPositionsWhenTheRestDoesNotCome() throws Exception {
        HashMap<Integer, TyreInfoBean> map = new HashMap<>();
        Got<HashMap<Integer, TyreInfoBean>> complete = new Got<>();
        Got<Boolean> acked = new Got<>(), ended = new Got<>(), progress = new Got<>();
        TyreInfoCollector collector = new TyreInfoCollector(service, map, complete, acked, ended, progress);
        // Cleared first so the next assertion shows that the ack sets it.
        service.resetAcked = false;
        collector.onResponse(frame(0x66, 0xAA));
        assertTrue(service.resetAcked);
        // Four tyres are announced but only two batch frames follow, so completion has to wait for
        // the missing positions.
        collector.onResponse(frame(0x66, 0x00, 4));
        collector.onResponse(frame(0x66, batch(1, 0xA1)));
        collector.onResponse(frame(0x66, batch(2, 0xA2)));
        assertEquals(Arrays.asList(true, true, true), progress.values);
        assertTrue(complete.values.isEmpty());

        // a second without frames: 3 and 4 are asked for and fill the map
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Polls up to 100 rounds of 20 ms, draining the main looper each time, until complete has
        // received a map.
        for (int i = 0; i < 100 && complete.values.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the missing positions 3 and 4 are queried, and position 1, already in the map, is
        // not.
        assertTrue(link.sent(0x63, 3) && link.sent(0x63, 4));
        assertFalse(link.sent(0x63, 1));
        assertEquals(4, complete.values.get(0).size());
        assertEquals("0x000034", map.get(4).getSensorId());

        // a count of 0 completes at once; the end marker ends and completes
        HashMap<Integer, TyreInfoBean> none = new HashMap<>();
        TyreInfoCollector empty = new TyreInfoCollector(service, none, complete, acked, ended, progress);
        empty.onResponse(frame(0x66, 0x00, 0));
        // Index 3 is the fourth progress value, the one from the empty collector's zero count, and
        // it is false.
        assertEquals(false, progress.values.get(3));
        assertEquals(2, complete.values.size());
        // The end marker reports true to ended and completes again, bringing complete to three
        // maps.
        empty.onResponse(frame(0x66, 0xFF));
        assertEquals(Arrays.asList(true), ended.values);
        assertEquals(3, complete.values.size());
    }

    @Test
    public void swapExchangesTheStoredTyresOnTheAckAndReadsBackTheFirstValidRecord() {
        // Both tyres are parsed from raw record bytes, so their positions and sensor ids come from
        // those bytes.
        TyreInfoBean a = service.parseTyre(bytes(record(1, 0xC1))), c = service.parseTyre(bytes(record(3, 0xC3)));
        service.getTyres().put(1, a);
        service.getTyres().put(3, c);
        Got<Boolean> done = new Got<>();
        service.swapTyres(1, 3, done);
        assertTrue(link.sent(0x69, 1, 3));
        // A reply to 69 that is not AA is refused.
        assertFalse(link.validator.validate(frame(0x69, 0x00)));
        assertTrue(link.validator.validate(frame(0x69, 0xAA)));
        // On the ack the stored tyres trade places and each gets its new position. A
        // single-position query 63 1 is then sent.
        link.callback.onResponse(frame(0x69, 0xAA));
        assertEquals(Arrays.asList(true), done.values);
        assertEquals("0x0000C3", service.getTyres().get(1).getSensorId());
        assertEquals(1, service.getTyres().get(1).getPosition());
        assertEquals(3, service.getTyres().get(3).getPosition());
        assertEquals("0x0000C1", service.getTyres().get(3).getSensorId());
        assertTrue(link.sent(0x63, 1));

        // one side empty: the tyre moves, its old place holds nothing
        service.swapTyres(3, 4, done);
        link.callback.onResponse(frame(0x69, 0xAA));
        assertEquals(4, service.getTyres().get(4).getPosition());
        assertNull(service.getTyres().get(3));
    }
}
