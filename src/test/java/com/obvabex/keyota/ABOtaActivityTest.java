/*
 * Drives ABOtaActivity under Robolectric the way a user would: granting or refusing permissions,
 * tapping firmware rows, pressing the LED buttons and back, with MyRemote optionally bonded.
 * Helper methods wrap the waits. An upgrade is started by a tap followed by the app's 10 s delay,
 * and its end is polled through the activity's kwBleManager. Results are read from on-screen text,
 * toasts, the log and the remote's received image. tearDown destroys KwManager and clears
 * KwBleManager's static instance by reflection so each test starts from a fresh manager.
 */
package com.obvabex.keyota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvabex.fotalib.abota.KwBleManager;
import com.obvabex.fotalib.utils.FileUtils;
import com.obvabex.gattsdk.gatt.KwDevice;
import com.obvabex.gattsdk.manager.KwManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import app.ble.gatt.KwBluetoothGattManager;
import device.queue.WriteRunnable;
import myremote.MyRemote;
import myremote.Start;

/**
 * The jobs as a user runs them: ABOtaActivity in Robolectric with MyRemote bonded and in range.
 */
@RunWith(RobolectricTestRunner.class)
public class ABOtaActivityTest {
    private MyRemote remote;
    private ABOtaActivity activity;

    private ABOtaActivity start(boolean bonded) {
        // Without bonding, no MyRemote exists, which is the case the receive-timeout test needs.
        if (bonded) {
            remote = MyRemote.install(RuntimeEnvironment.getApplication());
        }
        activity = Robolectric.setupActivity(ABOtaActivity.class);
        return activity;
    }

    private void answer(boolean granted) {
        Start.answerPermissions(activity, granted);
    }

    private void tap(int row) {
        RecyclerView rows = activity.findViewById(R.id.rv_brand_grid);
        // Assumes the row is already laid out; findViewHolderForAdapterPosition returns null for a
        // row that is not.
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row and waits through the app's 10 s delay until the upgrade has started. */
    private void tapAndStart(int row) throws Exception {
        tap(row);
        Start.pass(1000);
        // 1000 ms passed plus 9000 ms of main-looper time make up the 10 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
    }

    private String waitForEnd() throws Exception {
        // Polls at most 150 times at 100 ms, about 15 s, and stops as soon as the upgrade is no
        // longer running.
        for (int i = 0; i < 150 && activity.kwBleManager.isUpdating(); i++) {
            Start.pass(100);
        }
        return text(R.id.status_text_view);
    }

    private String upgrade(int row) throws Exception {
        tapAndStart(row);
        return waitForEnd();
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(msg));
    }

    @After
    public void tearDown() throws Exception {
        KwManager.getInstance(RuntimeEnvironment.getApplication()).destroy();
        Field instance = KwBleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Resets the private static field so that the next test's activity cannot reuse this
        // test's manager.
        instance.set(null, null);
    }

    @Test
    public void startListsTheFirmwareFiles() {
        start(true);
        RecyclerView rows = activity.findViewById(R.id.rv_brand_grid);
        // Measuring and laying out the list creates its child views so that they can be read by
        // index.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("OTA.fot", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_brand_name)).getText().toString());
        assertEquals("OTA1.fot", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_brand_name)).getText().toString());
    }

    @Test
    public void grantedPermissionsSetUpBothManagersThatFindTheLinkedRemote() throws Exception {
        start(true);
        remote.linkUp();
        // No manager exists before the permission answer arrives.
        assertEquals(null, activity.kwBleManager);
        answer(true);
        assertNotNull(activity.kwBleManager);
        assertTrue(KwBluetoothGattManager.instance.gattStatusListeners.contains(activity));
        Start.pass(1500);
        assertEquals("Connected", text(R.id.device_status));
    }

    @Test
    public void permanentRefusalOpensTheAppSettings() {
        start(true);
        // Takes the activity started earlier so that the next read sees only what the refusal
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        answer(false);
        assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        tap(0);
        // Once permissions are refused, tapping a firmware row only shows a toast.
        assertEquals("Please grant the requested permissions first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ledJobSwitchesTheRemoteAndClearsTheSentPacket() throws Exception {
        start(true);
        answer(true);
        remote.linkUp();
        Start.pass(1500);
        assertEquals("Connected", text(R.id.device_status));
        activity.findViewById(R.id.open_led).performClick();
        Start.pass(500);
        assertTrue(remote.ledOn);
        assertTrue(logged("onOpenLedCallBack type=1"));
        KwDevice device = (KwDevice) KwBluetoothGattManager.instance.client.connectedDevices.getFirst();
        // After the device's answer, the write worker holds no sent packet.
        assertTrue(((WriteRunnable) device.gattCallback.writeCallback).sentData.isEmpty());
        activity.findViewById(R.id.close_led).performClick();
        Start.pass(1500);
        assertFalse(remote.ledOn);
        assertTrue(logged("onOpenLedCallBack type=0"));
        remote.linkDown();
        Start.pass(300);
        assertEquals("Disconnect", text(R.id.device_status));
    }

    @Test
    public void ledWithNoDeviceAsksToConnect() {
        start(true);
        answer(true);
        activity.findViewById(R.id.open_led).performClick();
        assertEquals("Please check if the device is connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeWritesTheWholeImage() throws Exception {
        start(true);
        answer(true);
        tap(1);
        Start.pass(500);
        // A row tapped beforehand does not decide the image: the remote ends up holding OTA.fot,
        // row 0's file.
        assertEquals("Upgrade completed", upgrade(0));
        assertEquals("Version：1.2.0.3", text(R.id.version_text_view));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertArrayEquals(FileUtils.readFile(activity, "OTA.fot"), remote.image());
        // After completion, none of the remote's GATT connections is still connected.
        assertTrue(shadowOf(remote.device).getBluetoothGatts().stream().noneMatch(gatt -> shadowOf(gatt).isConnected()));
    }

    @Test
    public void backIsRefusedDuringAnUpgradeAndTheBackKeyStopsIt() throws Exception {
        start(true);
        answer(true);
        tapAndStart(1);
        Start.pass(300);
        assertTrue(activity.kwBleManager.isUpdating());
        activity.onBackPressed();
        assertEquals("Upgrading in progress, please do not leave this interface", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Unlike onBackPressed, the back key event stops the running upgrade.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.kwBleManager.isUpdating());
    }

    @Test
    public void eachRefusalShowsItsError() throws Exception {
        start(true);
        answer(true);
        // A start answer outside 0, 1 and 2 is shown as a refusal.
        remote.startAnswer = 0xFF;
        assertEquals("error: The device refuses to upgrade", upgrade(0));
        remote.startAnswer = 2;
        assertEquals("error: Key does not correspond", upgrade(0));
        remote.startAnswer = 0;
        assertEquals("Upgrade completed", upgrade(0));
        // Uploading the same file a second time is answered as same firmware.
        assertEquals("error: Same firmware", upgrade(0));
        remote.damageNextChunk = true;
        assertEquals("error: CRC error", upgrade(1));
        // A CRC failure leaves the remote with the image from the last completed upgrade.
        assertArrayEquals(FileUtils.readFile(activity, "OTA.fot"), remote.image());
    }

    @Test
    public void noAnswerOrALostLinkFailsTheUpgrade() throws Exception {
        start(false);
        answer(true);
        tap(0);
        // 16 s covers the 10 s start delay plus the 5 s wait for an answer, with no remote
        // present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("error: receive timeout", text(R.id.status_text_view));
        // Called directly so the second half of the test starts from a fresh manager.
        tearDown();
        start(true);
        tapAndStart(0);
        Start.pass(1000);
        remote.linkDown();
        Start.pass(300);
        assertEquals("error: TWS has been disconnected, stop upgrading", text(R.id.status_text_view));
    }

    @Test
    public void pauseAndContinueLoseNoChunk() throws Exception {
        start(true);
        answer(true);
        // The remote pauses after 30 chunks; the loop below polls for up to 2 s in 20 ms steps.
        remote.pauseAfterChunks = 30;
        tapAndStart(1);
        boolean paused = false;
        for (int i = 0; i < 100 && !paused; i++) {
            Start.pass(20);
            paused = text(R.id.status_text_view).equals("Upgrade paused");
        }
        assertTrue(paused);
        Start.pass(1500);
        assertEquals("Upgrading firmware...", text(R.id.status_text_view));
        assertEquals("Upgrade completed", waitForEnd());
        // The full OTA1.fot image arriving intact shows that no chunk was lost across the pause.
        assertArrayEquals(FileUtils.readFile(activity, "OTA1.fot"), remote.image());
    }
}
