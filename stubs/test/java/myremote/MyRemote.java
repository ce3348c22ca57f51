/*
 * Acts as a bonded LE remote on Robolectric's shadows. The constructor registers the device with
 * the default adapter and installs a GATT connection interceptor, so each connection builds a
 * Link. The Link exposes the LED and upgrade services and replaces the shadow's callback with
 * itself. It forwards every callback to the app's callback later, on the single radio thread, and
 * passes each written value to onLedFrame or onUpgradeFrame. Those answer through notify only
 * while the connection is up and the client-config descriptor holds the enable value. The instance
 * lock guards the upgrade state.
 */
package myremote;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvabex.fotalib.bluetooth.BleManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * Stand-in for the remote device "MyRemote" and the phone's Bluetooth side, on Robolectric's
 * shadows. MyRemote is bonded, LE, and in range: it takes GATT connections and offers the LED
 * service (the first row of KwBluetoothGattCallback.serviceUuids) and BleManager's upgrade
 * service. Each GATT callback reaches the app later, from MyRemote's own radio thread. It answers
 * what it receives: the LED frame of src/main/jni/obvabex_gatt.c and the upgrade frames of
 * OtaManager. Its input-device link comes up and drops with the system's broadcast.
 */
public final class MyRemote {
    public static final String NAME = "MyRemote";
    public static final String ADDRESS = "00:11:22:33:44:55";
    static final String ACTION_INPUT = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";
    static final UUID LED_SERVICE = UUID.fromString("00001920-0000-1000-8000-00805f9b34fb");
    static final UUID LED_NOTIFY = UUID.fromString("00002b00-0000-1000-8000-00805f9b34fb");
    static final UUID LED_WRITE = UUID.fromString("00002b01-0000-1000-8000-00805f9b34fb");
    /** Time the radio takes for one write, like a connection interval. */
    static final long WRITE_MS = 15;

    private static volatile MyRemote current;

    public final BluetoothDevice device;
    private final Context context;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "MyRemote radio");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean linkUp;

    /** LED state, switched by the LED frame. */
    public volatile boolean ledOn;
    /** Firmware version answered to 0x01. */
    public volatile int version = 0x1203;
    /** A test's call: the start answer (0 yes, else the refusal code). */
    public volatile int startAnswer = 0;
    /** A test's call: pause after this many chunks, continue one second later (0: never). */
    public volatile int pauseAfterChunks = 0;
    /** A test's call: damage one byte of the next chunk received. */
    public volatile boolean damageNextChunk;

    private byte[] image = new byte[0];
    private ByteArrayOutputStream received;
    private int announcedSize;
    private int chunks;

    private MyRemote(Context context) {
        this.context = context;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Link(gatt));
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /** Bonds MyRemote to the phone, its link down. */
    public static MyRemote install(Context context) {
        current = new MyRemote(context);
        return current;
    }

    /** The firmware image MyRemote holds. */
    public synchronized byte[] image() {
        return image.clone();
    }

    public void linkUp() {
        linkUp = true;
        shadowOf(device).setConnected(true);
        broadcast(BluetoothProfile.STATE_CONNECTED);
    }

    /** Drops the input link and every GATT connection. */
    public void linkDown() {
        linkUp = false;
        shadowOf(device).setConnected(false);
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (shadow.isConnected()) {
                shadow.notifyDisconnection(ADDRESS);
            }
        }
        broadcast(BluetoothProfile.STATE_DISCONNECTED);
    }

    private void broadcast(int state) {
        log("link " + (state == BluetoothProfile.STATE_CONNECTED ? "up" : "down"));
        context.sendBroadcast(new Intent(ACTION_INPUT)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private static void log(String msg) {
        Log.i(NAME, msg);
    }

    private static BluetoothGattService service(UUID uuid, UUID notifyUuid, UUID writeUuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BleManager.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** 20-byte LED frame (0xA5 command, 0x5A answer): head, 0x01, state, zeros, low byte of the sum. */
    public static byte[] ledFrame(int head, boolean on) {
        byte[] frame = new byte[20];
        frame[0] = (byte) head;
        frame[1] = 1;
        frame[2] = (byte) (on ? 1 : 0);
        frame[19] = sum(frame);
        return frame;
    }

    static byte sum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < 19; i++) {
            sum += frame[i] & 0xff;
        }
        return (byte) sum;
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    private void onLedFrame(Link link, byte[] frame) {
        if (frame.length != 20 || frame[0] != (byte) 0xA5 || frame[1] != 1 || frame[19] != sum(frame)) {
            log("LED frame refused " + Arrays.toString(frame));
            return;
        }
        ledOn = frame[2] == 1;
        log("LED " + (ledOn ? "on" : "off"));
        link.notify(LED_SERVICE, LED_NOTIFY, ledFrame(0x5A, ledOn));
    }

    private synchronized void onUpgradeFrame(Link link, byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int command = in.get() & 0xff;
        if (command == 0x01) {
            link.notifyUpgrade(0x81, version & 0xff, version >> 8 & 0xff);
        } else if (command == 0x02) {
            announcedSize = in.getInt();
            int code = startAnswer != 0 ? startAnswer : in.getInt() == crc(image) && announcedSize == image.length ? 1 : 0;
            received = code == 0 ? new ByteArrayOutputStream() : null;
            chunks = 0;
            log("upgrade of " + announcedSize + " bytes asked, answer " + code);
            link.notifyUpgrade(0x82, code);
        } else if (command == 0x03 && received != null) {
            in.getInt();
            byte[] chunk = Arrays.copyOfRange(frame, 5, frame.length);
            if (damageNextChunk) {
                damageNextChunk = false;
                chunk[0] ^= 0x55;
            }
            received.write(chunk, 0, chunk.length);
            if (++chunks == pauseAfterChunks) {
                log("upgrade paused after " + chunks + " chunks");
                link.notifyUpgrade(0x83);
                radio.schedule(() -> link.notifyUpgrade(0x84), 1, TimeUnit.SECONDS);
            }
        } else if (command == 0x04 && received != null) {
            byte[] bytes = received.toByteArray();
            boolean intact = bytes.length == announcedSize && crc(bytes) == in.getInt();
            log("image received: " + bytes.length + " bytes, CRC-32 " + Integer.toHexString(crc(bytes))
                    + (intact ? ", intact" : ", CRC error"));
            if (intact) {
                image = bytes;
            }
            received = null;
            link.notifyUpgrade(0x85, intact ? 0 : 11);
        }
    }

    /** One GATT connection to MyRemote: stands between the shadow and the app's callback. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            for (BluetoothGattService service : new BluetoothGattService[]{service(LED_SERVICE, LED_NOTIFY, LED_WRITE),
                    service(BleManager.SERVICE_UUID, BleManager.NOTIFY_UUID, BleManager.WRITE_UUID)}) {
                shadow.addDiscoverableService(service);
                shadow.allowCharacteristicNotification(service.getCharacteristics().get(0));
            }
            shadow.setGattCallback(this);
            radio.schedule(() -> shadow.notifyConnection(ADDRESS), 50, TimeUnit.MILLISECONDS);
        }

        void notifyUpgrade(int... frame) {
            byte[] bytes = new byte[frame.length];
            for (int i = 0; i < frame.length; i++) {
                bytes[i] = (byte) frame[i];
            }
            notify(BleManager.SERVICE_UUID, BleManager.NOTIFY_UUID, bytes);
        }

        void notify(UUID serviceUuid, UUID uuid, byte[] value) {
            BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(uuid);
            byte[] enabled = characteristic.getDescriptor(BleManager.CLIENT_CONFIG_UUID).getValue();
            if (shadowOf(gatt).isConnected() && Arrays.equals(enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic);
            }
        }

        private void later(Runnable event, long delayMs) {
            radio.schedule(() -> {
                try {
                    event.run();
                } catch (RuntimeException e) {
                    Log.e(NAME, "callback failed", e);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> app.onConnectionStateChange(g, status, newState), 5);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status), 20);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            later(() -> app.onDescriptorWrite(g, descriptor, status), WRITE_MS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            UUID uuid = characteristic.getUuid();
            later(() -> {
                if (!shadowOf(g).isConnected()) {
                    return;
                }
                app.onCharacteristicWrite(g, characteristic, status);
                if (uuid.equals(LED_WRITE)) {
                    onLedFrame(this, value);
                } else if (uuid.equals(BleManager.WRITE_UUID)) {
                    onUpgradeFrame(this, value);
                }
            }, WRITE_MS);
        }
    }

    /** The phone's adapter: connected while MyRemote's input link is up. */
    @Implements(BluetoothAdapter.class)
    public static class AdapterShadow extends ShadowBluetoothAdapter {
        @Implementation
        protected int getConnectionState() {
            // This shadow reports connected only while MyRemote's input link is up, as set by
            // linkUp and linkDown; no other device or profile changes the answer.
            return current != null && current.linkUp ? BluetoothAdapter.STATE_CONNECTED : BluetoothAdapter.STATE_DISCONNECTED;
        }
    }
}
