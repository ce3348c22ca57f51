package com.obvabex.fotalib.manager;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 * The upgrade protocol. Frames, integers little-endian, each one write or one notification:
 * <pre>
 * phone -> device
 *   0x01                          ask for the firmware version
 *   0x02 size:u32 crc:u32         start: the image's size and CRC-32
 *   0x03 offset:u32 bytes(1..15)  one chunk of the image
 *   0x04 crc:u32                  end: the CRC-32 of the whole image
 * device -> phone
 *   0x81 version:u16              four 4-bit fields, major first
 *   0x82 code:u8                  start answer: 0 yes, 1 same firmware, 2 key does not
 *                                 correspond, any other: the device refuses (0x1001)
 *   0x83                          pause: no chunk is sent until 0x84
 *   0x84                          continue
 *   0x85 code:u8                  end answer: 0 done, 11 CRC error
 * </pre>
 * The next chunk goes when the previous write completes (runDataSend). An answer or a completed
 * write that does not come within RECEIVE_TIMEOUT fails the upgrade with 0x1003.
 * Runs on the main thread.
 */
public abstract class OtaManager {
    public static final int CHUNK_SIZE = 15;
    public static final long RECEIVE_TIMEOUT = 5000;
    /**
     * isUpdating is true in every state but IDLE.
     */
    private static final int IDLE = 0, WAIT_START = 1, SENDING = 2, WAIT_CHECK = 3;

    private final EventListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted again by every waitAnswer, so it fires only after RECEIVE_TIMEOUT without a new send.
     */
    private final Runnable timeout = () -> fail(0x1003);
    private byte[] otaData;
    private int offset;
    private int state = IDLE;
    protected boolean isUpdatePause = false;

    public OtaManager(EventListener listener) {
        this.listener = listener;
    }

    protected abstract void btSendData(byte[] data);

    public void setOtaData(byte[] data) {
        otaData = data;
    }

    /**
     * The link is ready: report it and ask for the device's version.
     */
    public void prepareToUpdate() {
        listener.onStatusChanged(0, 0);
        btSendData(new byte[]{0x01});
    }

    public void startOTA() {
        // Without an image nothing is sent and no event is reported.
        if (otaData == null) {
            return;
        }
        offset = 0;
        isUpdatePause = false;
        state = WAIT_START;
        // For a 3072-byte image this is 0x02, then 00 0C 00 00, then the CRC's four bytes.
        btSendData(frame(0x02, 8).putInt(otaData.length).putInt(crc(otaData)).array());
        waitAnswer();
    }

    public void handleData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // Byte 1 as unsigned, or 0 for a one-byte frame.
        int code = data.length > 1 ? data[1] & 0xff : 0;
        switch (data[0] & 0xff) {
            case 0x81:
                // Byte 1 is the low half: bytes 81 03 12 give version 0x1203.
                listener.onReceiveVersion(code | (data[2] & 0xff) << 8);
                break;
            case 0x82:
                // Answers outside their state are ignored, such as one that comes after a timeout
                // or a reset.
                if (state != WAIT_START) {
                    break;
                }
                if (code != 0) {
                    // Codes 1 and 2 are passed on as they are; any other code becomes 0x1001.
                    fail(code == 1 || code == 2 ? code : 0x1001);
                } else {
                    state = SENDING;
                    listener.onStatusChanged(1, 0);
                    runDataSend();
                }
                break;
            case 0x83:
                if (state == SENDING) {
                    isUpdatePause = true;
                    // The timer stops while paused, as a pause may last any time; runDataSend
                    // restarts it on continue.
                    handler.removeCallbacks(timeout);
                    listener.onStatusChanged(3, 0);
                }
                break;
            case 0x84:
                // A continue without a pause is ignored, so a second chunk is not started beside
                // the write still in flight.
                if (state == SENDING && isUpdatePause) {
                    isUpdatePause = false;
                    listener.onStatusChanged(4, 0);
                    runDataSend();
                }
                break;
            case 0x85:
                if (state != WAIT_CHECK) {
                    break;
                }
                if (code != 0) {
                    fail(code);
                } else {
                    state = IDLE;
                    // Stopped so the timeout does not fail an upgrade that has already finished.
                    handler.removeCallbacks(timeout);
                    listener.onStatusChanged(5, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the next chunk, or the end frame after the last one.
     */
    protected void runDataSend() {
        // A write that completes during a pause sends nothing; 0x84 resumes from the same offset.
        if (state != SENDING || isUpdatePause) {
            return;
        }
        if (offset < otaData.length) {
            // A 3072-byte image goes as 204 chunks of 15 and one of 12, each frame 1 + 4 + length
            // bytes.
            int length = Math.min(CHUNK_SIZE, otaData.length - offset);
            byte[] chunk = frame(0x03, 4 + length).putInt(offset).put(otaData, offset, length).array();
            offset += length;
            btSendData(chunk);
            // The long product keeps large images from overflowing; 100 is reached with the last
            // chunk, before the end frame.
            listener.onStatusChanged(2, (int) (offset * 100L / otaData.length));
        } else {
            // Only in WAIT_CHECK is the 0x85 answer accepted.
            state = WAIT_CHECK;
            btSendData(frame(0x04, 4).putInt(crc(otaData)).array());
        }
        // Each chunk waits for its write to complete; the end frame waits for the 0x85 answer.
        waitAnswer();
    }

    public boolean isUpdating() {
        return state != IDLE;
    }

    /**
     * Reports nothing; fail adds status 6.
     */
    public void reset() {
        state = IDLE;
        isUpdatePause = false;
        handler.removeCallbacks(timeout);
    }

    private void fail(int code) {
        // Reset first, so isUpdating is already false when the listener hears of the failure.
        reset();
        listener.onStatusChanged(6, code);
    }

    private void waitAnswer() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, RECEIVE_TIMEOUT);
    }

    /**
     * The caller must put exactly length more bytes; array returns the whole buffer.
     */
    private static ByteBuffer frame(int command, int length) {
        return ByteBuffer.allocate(1 + length).order(ByteOrder.LITTLE_ENDIAN).put((byte) command);
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // CRC32 gives an unsigned 32-bit value in a long; the cast keeps its low 32 bits, the four
        // bytes putInt writes.
        return (int) crc.getValue();
    }

    public interface EventListener extends com.obvabex.fotalib.bluetooth.EventListener {
    }
}
