/*
 * Tests the byte-level rules under the USB link without any device. It covers how ByteUtils frames
 * a payload, how PacketParser rebuilds frames from arbitrary chunks, how TyreService reads
 * eight-byte tyre records and holds back pressure jumps, how DeviceInfo decodes the 0x67 reply,
 * and how TyreInfoBean state flags map to alarms. Device frames are made from app frames by
 * swapping the two address bytes.
 */
package mate.steel.com.t620.service2;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mate.steel.com.t620.bean.DeviceInfo;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.packet.PacketParser;
import mate.steel.com.t620.utils.ByteUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the USB link rests on: frames, parsing, tyre records, device info, state flags. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** A device frame: the app's frame with bytes 1 and 2 swapped. */
    private static byte[] deviceFrame(int... payload) {
        // Swapping bytes 1 and 2 leaves their sum unchanged, so the checksum built by buildPacket
        // stays valid for the device frame.
        byte[] frame = ByteUtils.buildPacket(bytes(payload));
        frame[1] = (byte) 0xA1;
        frame[2] = (byte) 0x41;
        return frame;
    }

    @Test
    public void buildPacketCountsTheWholeFrameAndSumsItsBytes() {
        // The layout is AA 41 A1, the total length, the payload, then the low byte of the sum of
        // all earlier bytes: 0xAA+0x41+0xA1+0x06+0x11 = 0x1A3 gives 0xA3, with length 6 for one
        // payload byte.
        assertArrayEquals(bytes(0xAA, 0x41, 0xA1, 0x06, 0x11, 0xA3), ByteUtils.buildPacket(bytes(0x11)));
        // Two payload bytes make the length 7, and the sum 0x1FA leaves 0xFA.
        assertArrayEquals(bytes(0xAA, 0x41, 0xA1, 0x07, 0x67, 0x00, 0xFA), ByteUtils.buildPacket(bytes(0x67, 0x00)));
    }

    @Test
    public void parserJoinsSplitChunksSplitsJoinedOnesAndDropsBadChecksums() {
        final List<byte[]> got = new ArrayList<>();
        PacketParser parser = new PacketParser() {
            @Override
            protected void onPacketReceived(byte[] packet) {
                got.add(packet);
            }
        };
        byte[] status = deviceFrame(0x11, 0xAA);
        byte[] count = deviceFrame(0x63, 0x00, 0x04);
        byte[] bad = deviceFrame(0x63, 0x00, 0x02);
        // Bumping the last byte breaks the checksum, so the parser must drop this frame.
        bad[bad.length - 1]++;

        // Three header bytes alone are no whole frame, so the call returns false.
        assertFalse(parser.onDataReceived(new byte[] {status[0], status[1], status[2]}));
        byte[] rest = new byte[status.length - 3 + 2 + bad.length + count.length];
        System.arraycopy(status, 3, rest, 0, status.length - 3);
        rest[status.length - 3] = 0x00; // noise between frames
        rest[status.length - 2] = 0x55;
        System.arraycopy(bad, 0, rest, status.length - 1, bad.length);
        System.arraycopy(count, 0, rest, status.length - 1 + bad.length, count.length);
        // This one chunk holds the rest of status, two noise bytes, the bad frame and count;
        // packets reach onPacketReceived only after the main looper is idled, and only status and
        // count arrive.
        assertTrue(parser.onDataReceived(rest));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, got.size());
        assertArrayEquals(status, got.get(0));
        assertArrayEquals(count, got.get(1));
    }

    @Test
    public void parseTyreReadsPositionSensorTenBitPressureAndOffsetTemperature() {
        // Record: position 4, sensor 0x123456, two pressure bytes, temperature byte 78 read as 28
        // ℃, and state 0x08 read as low pressure.
        TyreInfoBean tyre = TyreService.getInstance().parseTyre(bytes(4, 0x12, 0x34, 0x56, 0xFC, 0x40, 78, 0x08));
        assertEquals(4, tyre.getPosition());
        assertEquals("0x123456", tyre.getSensorId());
        assertEquals(1.6f, tyre.getAirValue(), 0.001f); // only the low 2 bits of 0xFC count: 0x040 = 64 * 0.025
        assertEquals(28, tyre.getTemperatureValue());
        assertTrue(tyre.isLowAp());
        // A seven-byte record is too short and yields null.
        assertNull(TyreService.getInstance().parseTyre(new byte[7]));
    }

    @Test
    public void aJumpIsHeldBackUntilItRepeats() {
        TyreService service = TyreService.getInstance();
        service.getTyres().clear();
        // After 0x63 comes one record: position 2, sensor 0x001002, pressure 96 × 0.025 = 2.4 Bar,
        // temperature byte 81 and state 0. The first reading for a position is taken as it is.
        service.handleTyreFrame(deviceFrame(0x63, 2, 0x00, 0x10, 0x02, 0x00, 96, 81, 0));
        assertEquals(2.4f, service.getTyres().get(2).getAirValue(), 0.001f);

        // A pressure byte of 144 gives 3.6 Bar, a jump of 1.2 that is held back once and taken
        // when the same value comes again.
        service.handleTyreFrame(deviceFrame(0x63, 2, 0x00, 0x10, 0x02, 0x00, 144, 81, 0));
        assertEquals(2.4f, service.getTyres().get(2).getAirValue(), 0.001f);
        service.handleTyreFrame(deviceFrame(0x63, 2, 0x00, 0x10, 0x02, 0x00, 144, 81, 0));
        assertEquals(3.6f, service.getTyres().get(2).getAirValue(), 0.001f);

        // A new sensor at the position is taken at once.
        service.handleTyreFrame(deviceFrame(0x63, 2, 0x00, 0x20, 0x02, 0x00, 80, 81, 0));
        // Sensor 0x002002 replaces 0x001002, so 80 × 0.025 = 2.0 Bar shows without waiting; the
        // clear afterwards leaves the singleton's map empty for other tests.
        assertEquals(2.0f, service.getTyres().get(2).getAirValue(), 0.001f);
        service.getTyres().clear();
    }

    @Test
    public void deviceInfoReadsVersionsTimeAndSerialUpToTheFirstFF() {
        byte[] payload = new byte[32];
        payload[0] = 0x67;
        payload[1] = (byte) 0xAA;
        byte[] data = bytes(0x01, 0x05, 0x20, 0x24, 0x01, 0x15, 0x10, 0x30, 0x00, 0xFF, 0xFF, 0xFF,
                0x12, 0x34, 0x56, 0x78, 0x90, 0x12, 0x3F, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x01, 0x02);
        System.arraycopy(data, 0, payload, 2, data.length);
        // deviceFrame takes ints, so each byte is widened back with & 0xFF to keep 0xAA and 0xFF
        // unsigned.
        int[] p = new int[payload.length];
        for (int i = 0; i < p.length; i++) p[i] = payload[i] & 0xFF;
        DeviceInfo info = DeviceInfo.getDeviceInfo(deviceFrame(p));
        // Bytes 0x01 0x05 give 1.05 and the BCD run 20 24 01 15 10 30 00 gives the production
        // time. The serial reads hex digits up to the first F nibble, so 3F ends it after the 3,
        // and the last two bytes give 1.02.
        assertEquals("1.05", info.softVersion);
        assertEquals("20240115103000", info.productionTime);
        assertEquals("1234567890123", info.devSn);
        assertEquals("1.02", info.hardwareVersion);
        // A reply with no data bytes gives an empty serial rather than failing.
        assertEquals("", DeviceInfo.getDeviceInfo(deviceFrame(0x67, 0x00)).devSn);
    }

    @Test
    public void stateFlagsNameEachAlarm() {
        TyreInfoBean tyre = new TyreInfoBean();
        // HIGH_TEMPERATURE counts as abnormal but sets no pressure or leak flag, while
        // SHORT_INVALID is flagged but not counted as abnormal.
        tyre.setState(TyreInfoBean.HIGH_TEMPERATURE);
        assertTrue(tyre.isTpAbnormal() && tyre.isAbnormal());
        assertFalse(tyre.isHightAp() || tyre.isLowAp() || tyre.isFastLeak());
        tyre.setState(TyreInfoBean.SHORT_INVALID);
        assertTrue(tyre.isTyreShortInvalid());
        assertFalse(tyre.isAbnormal());
        // Flags combine with OR: FAST_LEAK and LOW_POWER are separate bits, and neither sets slow
        // leak.
        tyre.setState(TyreInfoBean.FAST_LEAK | TyreInfoBean.LOW_POWER);
        assertTrue(tyre.isFastLeak() && tyre.isLowPower() && !tyre.isSlowLeak());
    }
}
