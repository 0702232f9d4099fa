/*
 * Reassembles framed packets from a byte stream that can arrive split or joined across calls. Each
 * onDataReceived call appends the new bytes to a carry-over buffer. It then scans the combined
 * bytes for frames that start with the three header bytes, checks each frame's trailing checksum,
 * and hands accepted frames to the subclass's onPacketReceived. An optional PacketValidator
 * filters frames and decides the return value; without one, every frame that passes the checksum
 * is posted. Unconsumed bytes go back into the buffer for the next call.
 */
package mate.steel.com.t620.packet;

import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import mate.steel.com.t620.queue.Connection;
import mate.steel.com.t620.utils.CommonUtils;
import mate.steel.com.t620.utils.LogUtils2;

public abstract class PacketParser implements Connection {
    private PacketValidator validator;

    /**
     * Holds bytes left over from the previous call. It is drained before each scan and refilled
     * only with the unconsumed tail.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Delivery is posted to the main looper, so onPacketReceived runs on the main thread, possibly
     * after onDataReceived has returned.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public PacketParser() {
    }

    public PacketParser(PacketValidator validator) {
        this.validator = validator;
    }

    @Override
    public boolean onDataReceived(byte[] bytes) {
        // Stays false unless at least one frame is posted; when several frames are posted, the
        // last one decides the value.
        boolean ok = false;

        // Null or empty input still runs the scan below over whatever was buffered earlier.
        if (bytes != null && bytes.length >= 1) {
            try {
                if (validator == null)
                    if (AppUtils.isAppDebug())
                        LogUtils.w("原始数据：" + CommonUtils.bytesToHex(bytes, true));
                buffer.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] stream = buffer.toByteArray();
        buffer.reset();

        if (stream != null) {
            int copyPosition = -1;
            // Stopping before length - 2 keeps the reads of i + 1 and i + 2 in range, and the i +
            // 3 check in the condition guards the read of the length byte.
            for (int i = 0; i < stream.length - 2; i++) {
                if (stream[i] == (byte) 0xaa) {
                    if (stream[i + 1] == (byte) 0xA1 && stream[i + 2] == (byte) 0x41 && i + 3 < stream.length) {
                        // The length byte counts the whole frame, from the first header byte
                        // through the checksum, so a frame of length 6 at i occupies stream[i] to
                        // stream[i + 5].
                        int length = stream[i + 3] & 0xff;

                        //对于超过小于结尾的数据我们判断是否为一个完整的数组，是的话吧这段数据
                        //拿掉其他数据重新缓存起来 继续等待下一次数据接收
                        if (length > 0 && i + length <= stream.length) {
                            byte[] packet = new byte[length];
                            // Byte addition wraps modulo 256. For example, the bytes 0xAA, 0xA1,
                            // 0x41 and 0x05 add up to 0x191, which wraps to 0x91, the value a
                            // 5-byte frame's last byte must hold.
                            byte sum = 0;
                            for (int j = 0; j < length; j++) {
                                packet[j] = stream[i + j];
                                if (j < length - 1) {
                                    sum += packet[j];
                                }
                            }

                            // the last byte is the sum of all preceding bytes
                            boolean valid = packet[length - 1] == sum;

                            if (valid) {
                                boolean canPost;
                                if (validator != null) {
                                    canPost = validator.validate(packet);
                                    LogUtils.i("valid data canpost = " + canPost);
                                } else {
                                    LogUtils.i("解析后数据 = " + CommonUtils.bytesToHex(packet, true));

                                    LogUtils2.logPacket(false, packet);

                                    canPost = true;
                                }

                                if (canPost) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onPacketReceived(packet);
                                        }
                                    });

                                    // The validator can make this call report false even though a
                                    // frame was posted.
                                    if (validator != null)
                                        ok = validator.shouldContinue();
                                    else
                                        ok = true;
                                }

                                // 从此处复制的数据
                                i = i + length - 1;
                                // Together with the jump above and the loop's i++, the scan
                                // resumes right after the frame, and copyPosition marks where the
                                // unconsumed tail begins. A frame that fails the checksum moves
                                // neither.
                                copyPosition = i + 1;
                            }
                        }
                    }
                }
            }

            // For example, 10 bytes holding one 6-byte frame at index 0 give copyPosition 6, so
            // the 4 trailing bytes are rebuffered. When no frame was consumed, the whole stream is
            // kept instead. In both cases, a remainder of 512 bytes or more is dropped.
            if ((copyPosition != -1) && ((stream.length - copyPosition) > 0) && (stream.length - copyPosition) < 512) {
                buffer.write(stream, copyPosition , stream.length - copyPosition);
                System.out.println(">>>>>>>>>>>>>>pix data = " + CommonUtils.bytesToHex( buffer.toByteArray(), true ) );
            } else if((copyPosition == -1) && (stream.length > 0) && (stream.length) < 512){
                buffer.write(stream,  0, stream.length);
                System.out.println(">>>>>>>>>>>>>>pix data = " + CommonUtils.bytesToHex( buffer.toByteArray(), true ) );
            }
        }
        return ok;
    }

    protected abstract void onPacketReceived(byte[] packet);
}
