/*
 * Tests the GATT SDK under Robolectric against the simulated MyRemote. It covers KwManager's
 * connect, disconnect, close and destroy cycle, KwDevice's connection steps, the name filter,
 * parcelling, LED frames, and the write and read worker loops. The two listeners record what they
 * hear as strings in one list, so whole event sequences can be compared. Worker tests run a
 * runnable on a plain Thread, sleep in real time, and stop it by setting running to false.
 */
package com.obvabex.gattsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Parcel;

import com.obvabex.gattsdk.gatt.KwBluetoothDevice;
import com.obvabex.gattsdk.gatt.KwDevice;
import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceGattConnectStatusListener;
import com.obvabex.gattsdk.gatt.runnable.bean.ReadObvabexData;
import com.obvabex.gattsdk.gatt.runnable.bean.WriteObvabexData;
import com.obvabex.gattsdk.gatt.utils.KwBleUtil;
import com.obvabex.gattsdk.manager.KwManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.ble.gatt.KwBluetoothGattManager;
import device.queue.ReadRunnable;
import device.queue.WriteRunnable;
import myremote.MyRemote;
import myremote.Start;
import obvezo.BaseGattTask;

/**
 * The GATT SDK's public calls and the rules the LED job rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class GattSdkTest {
    private static final String MAC = MyRemote.ADDRESS;
    private final List<String> heard = new ArrayList<>();
    /**
     * Both listeners append to the same list, so heard keeps the order in which status and LED
     * events arrived.
     */
    private final OnDeviceGattConnectStatusListener statusListener = (status, device) -> heard.add("status " + status);
    private final OnDeviceEventListener ledListener = (flag, mac) -> heard.add("led " + flag + " " + mac);
    private KwManager manager;

    @Before
    public void setUp() {
        manager = KwManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        KwManager.getInstance(RuntimeEnvironment.getApplication()).destroy();
    }

    @Test
    public void kwManagerConnectsDisconnectsAndIsDestroyed() throws Exception {
        MyRemote remote = MyRemote.install(RuntimeEnvironment.getApplication());
        manager.registerRemoteDeviceConnectStatusListener(statusListener);
        // Registered a second time; the expected sequence below has status 1 twice, then each
        // later status once.
        manager.registerRemoteDeviceConnectStatusListener(statusListener);
        manager.registerOnDeviceEventListener(ledListener);
        assertTrue(manager.requestGattConnect(remote.device));
        // A second request for a device that is already being connected returns false.
        assertFalse(manager.requestGattConnect(remote.device));
        Start.pass(1500);
        assertEquals("[status 1, status 1, status 2, status 3, status 4, status 5]", heard.toString());
        KwDevice device = (KwDevice) KwBluetoothGattManager.instance.client.connectedDevices.getFirst();

        heard.clear();
        manager.disconnectDevice(remote.device);
        // Only the last event is checked. After disconnectDevice the final status heard is 0, no
        // device is listed as connected, and the device has dropped its GATT callback.
        assertEquals("status 0", heard.get(heard.size() - 1));
        assertTrue(KwBluetoothGattManager.instance.client.connectedDevices.isEmpty());
        assertNull(device.gattCallback);

        assertTrue(manager.requestGattConnect(remote.device));
        Start.pass(1500);
        manager.unregisterRemoteDeviceConnectStatusListener(statusListener);
        manager.unregisterOnDeviceEventListener(ledListener);
        heard.clear();
        manager.closeAllDevices();
        // Nothing is heard because both listeners were unregistered before closeAllDevices.
        assertTrue(heard.isEmpty());
        assertTrue(KwBluetoothGattManager.instance.client.connectedDevices.isEmpty());
        assertTrue(manager.requestGattConnect(remote.device));
        // Taken from tempDevices right after the request, before it connects, to show that
        // closeAllDevices also clears devices that are still connecting.
        KwDevice pending = (KwDevice) KwBluetoothGattManager.instance.client.tempDevices.getFirst();
        manager.closeAllDevices();
        assertNull(pending.gattCallback);

        // After destroy, closeAllDevices may still be called, the LED command and the connect
        // request both return false, the static gatt manager instance is null, and getInstance
        // builds a new KwManager.
        manager.destroy();
        manager.closeAllDevices();
        assertFalse(BaseKwDevice.openLed(new WriteObvabexData(null, MAC, "x"), 1));
        assertFalse(manager.requestGattConnect(remote.device));
        assertNull(KwBluetoothGattManager.instance);
        assertNotSame(manager, KwManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aClosedDeviceQueuesNoLedCommandAndConnectsAgain() throws Exception {
        MyRemote remote = MyRemote.install(RuntimeEnvironment.getApplication());
        KwDevice device = new KwDevice(MyRemote.NAME, MAC);
        // closeGatt on a device that was never connected, followed by openLed, must not throw, and
        // the device must still be able to connect afterwards.
        device.closeGatt();
        device.openLed(1);
        device.connect(RuntimeEnvironment.getApplication(), remote.device, false);
        assertTrue(device.connectDevice(RuntimeEnvironment.getApplication(), remote.device));
        Start.pass(1500);
        assertEquals(BaseKwDevice.GATT_CONNECTED, device.getDeviceStatus());
        device.closeGatt();
    }

    @Test
    public void theUpperCaseServiceRowIsMatched() throws Exception {
        MyRemote remote = MyRemote.install(RuntimeEnvironment.getApplication());
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(remote.device);
        // UUID.fromString accepts either case of hex, and toString always returns lower case.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000ff05-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        KwDevice device = new KwDevice(MyRemote.NAME, MAC);
        // The step is set by hand because no connection comes before this direct call to
        // onServicesDiscovered.
        device.gattCallback.deviceStatus = BaseKwDevice.GATT_DISCOVERING_SERVICES;
        device.gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // The ff04 characteristic becomes the outgoing one, and the device moves on to enabling
        // notifications.
        assertSame(write, device.gattCallback.outCharacteristic);
        assertEquals(BaseKwDevice.GATT_ENABLING_NOTIFY, device.getDeviceStatus());
        device.closeGatt();
    }

    @Test
    public void nameFilterAndParcels() {
        KwBleUtil util = new KwBleUtil();
        // Names are matched after trimming and ignoring case; an empty name never matches.
        assertTrue(util.isKwBLEDevice(" myremote "));
        assertFalse(util.isKwBLEDevice("Other"));
        assertFalse(util.isKwBLEDevice(""));
        assertTrue(util.addName("Other"));
        assertTrue(util.isKwBLEDevice("OTHER"));
        // Removal also ignores case, so the built-in MyRemote entry is gone afterwards.
        util.removeName("MyRemote");
        assertFalse(util.isKwBLEDevice("MyRemote"));

        KwDevice device = new KwDevice("MyRemote", MAC);
        KwBluetoothDevice wrapped = new KwBluetoothDevice(device);
        Parcel parcel = Parcel.obtain();
        // Round trip through a Parcel: name and MAC survive, and a device that never connected
        // carries status 0.
        parcel.writeParcelable(wrapped, 0);
        parcel.setDataPosition(0);
        KwBluetoothDevice copy = parcel.readParcelable(KwBluetoothDevice.class.getClassLoader());
        assertEquals("MyRemote", copy.getRemoteDeviceName());
        assertEquals(MAC, copy.getMacAddress());
        assertEquals(0, copy.getDeviceStatus());
        device.closeGatt();
    }

    @Test
    public void nativeFramesAreBuiltAndChecked() {
        WriteObvabexData command = new WriteObvabexData(null, MAC, "MyRemote");
        // Closing the LED builds a 20-byte command whose first byte is 0xA5.
        assertTrue(BaseKwDevice.openLed(command, 0));
        assertEquals(WriteObvabexData.TYPE_EVENT_SET_LED_CLOSE, command.getType());
        assertEquals(20, command.getData().length);
        assertEquals((byte) 0xA5, command.getData()[0]);

        byte[] on = MyRemote.ledFrame(0x5A, true);
        ReadObvabexData read = new ReadObvabexData(on, MAC, "MyRemote");
        assertTrue(BaseKwDevice.parseData(read, on));
        assertEquals(ReadObvabexData.TYPE_EVENT_SET_LED_OPEN, read.getType());
        assertTrue(read.getDevideStates());
        assertTrue(BaseKwDevice.parseData(read, MyRemote.ledFrame(0x5A, false)));
        assertEquals(ReadObvabexData.TYPE_EVENT_SET_LED_CLOSE, read.getType());

        byte[] damaged = MyRemote.ledFrame(0x5A, true);
        // Changing only the last of the 20 bytes is enough for parseData to reject the frame.
        damaged[19]++;
        assertFalse(BaseKwDevice.parseData(read, damaged));
        assertFalse(BaseKwDevice.parseData(read, new byte[19]));
        // Too short an array is rejected, and so is the phone's own command frame.
        assertFalse(BaseKwDevice.parseData(read, command.getData()));
    }

    @Test
    public void writeRunnableSendsOnePacketASecondAndOneOfEachType() throws Exception {
        MyRemote remote = MyRemote.install(RuntimeEnvironment.getApplication());
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(remote.device);
        List<byte[]> written = new ArrayList<>();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue());
            }
        });
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
        service.addCharacteristic(characteristic);
        WriteRunnable writer = new WriteRunnable(gatt, characteristic);
        WriteObvabexData on = new WriteObvabexData(null, MAC, "MyRemote");
        WriteObvabexData onAgain = new WriteObvabexData(null, MAC, "MyRemote");
        WriteObvabexData off = new WriteObvabexData(null, MAC, "MyRemote");
        BaseKwDevice.openLed(on, 1);
        BaseKwDevice.openLed(onAgain, 1);
        BaseKwDevice.openLed(off, 0);
        writer.enqueue(on);
        writer.enqueue(onAgain);
        writer.enqueue(off);
        // The repeated LED-on is not queued, because only one command of each type waits; that
        // leaves two pending.
        assertEquals(2, writer.pendingData.size());

        new Thread(writer).start();
        // At 500 ms one packet has been written, and at 1300 ms the second, which is the off
        // command.
        Thread.sleep(500);
        assertEquals(1, written.size());
        Thread.sleep(800);
        assertEquals(2, written.size());
        assertArrayEquals(off.getData(), written.get(1));
        // An answer of type 1 clears only the sent on command; the off command stays in sentData
        // until type 0 arrives.
        writer.onOpenLedCallBack(1, MAC);
        assertEquals(1, writer.sentData.size());
        writer.onOpenLedCallBack(0, MAC);
        assertTrue(writer.sentData.isEmpty());

        // With a 50 ms timer and no answer, the on command is handed back to the writer and
        // written again within the following 1200 ms, for three writes in all.
        on.startWriteTimer(writer, 50);
        Thread.sleep(1200);
        assertEquals(3, written.size());
        // Stops the loop and clears the type 1 task so that no timer outlives the test.
        writer.running = false;
        writer.removeTasksByType(1);
    }

    @Test
    public void readRunnableDispatchesLedAnswersOfTwentyOrFiftyThreeBytes() throws Exception {
        ReadRunnable reader = new ReadRunnable();
        reader.deviceListener = ledListener;
        new Thread(reader).start();
        ReadObvabexData on = new ReadObvabexData(MyRemote.ledFrame(0x5A, true), MAC, "MyRemote");
        BaseKwDevice.parseData(on, MyRemote.ledFrame(0x5A, true));
        // All three entries hold a parsed LED frame; they differ only in the length of the array
        // given to the constructor. Lengths 20 and 53 are dispatched and 19 is not, so heard holds
        // exactly two events.
        ReadObvabexData offButShort = new ReadObvabexData(new byte[19], MAC, "MyRemote");
        BaseKwDevice.parseData(offButShort, MyRemote.ledFrame(0x5A, false));
        ReadObvabexData off = new ReadObvabexData(new byte[53], MAC, "MyRemote");
        BaseKwDevice.parseData(off, MyRemote.ledFrame(0x5A, false));
        reader.dataQueue.add(on);
        reader.dataQueue.add(offButShort);
        reader.dataQueue.add(off);
        // Gives the reader thread time to drain the queue before the loop is stopped and the
        // result checked.
        Thread.sleep(200);
        reader.running = false;
        assertEquals("[led 1 " + MAC + ", led 0 " + MAC + "]", heard.toString());
    }

    /** A read that only counts its runs; its answer never comes. */
    private static final class Read extends BaseGattTask {
        /**
         * Incremented on the reader thread and read by the test thread after its sleeps.
         */
        int runs;

        Read() {
            // Every task of this class has type 4, which removeTasksByType(4) matches below.
            taskType = 4;
        }

        @Override
        public void destroy() {
            cancelTimer();
        }

        @Override
        public boolean execute() {
            // Returns true while no answer ever arrives, so the task stays running until it times
            // out.
            runs++;
            return true;
        }
    }

    @Test
    public void aSecondReadWaitsUntilTheFirstIsReadOrTimedOut() throws Exception {
        ReadRunnable reader = new ReadRunnable();
        new Thread(reader).start();
        Read first = new Read();
        Read second = new Read();
        // Both are queued together, yet after 300 ms only the first has run: the reader holds the
        // second back while a read is outstanding.
        reader.taskQueue.add(first);
        reader.taskQueue.add(second);
        Thread.sleep(300);
        assertEquals(1, first.runs);
        assertEquals(0, second.runs);

        // Removing the type 4 tasks and marking the characteristic as read frees the reader, so
        // the second task runs once.
        reader.removeTasksByType(4);
        reader.characteristicRead = true;
        Thread.sleep(300);
        assertEquals(1, second.runs);

        // With no answer, the second task runs again within the next 1800 ms, while the removed
        // first task is never rerun; one running task remains.
        Thread.sleep(1800);
        assertEquals(2, second.runs);
        assertEquals(1, first.runs);
        assertEquals(1, reader.runningTasks.size());
        reader.running = false;
        // Cancels the timer of the task still running so that it does not fire after the test.
        second.destroy();
    }
}
