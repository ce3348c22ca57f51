/*
 * Screen that upgrades a remote's firmware over Bluetooth from a .fot file bundled in assets, and
 * switches the remote's LEDs on or off. After every requested permission is granted, init
 * registers the activity with KwManager for connection and LED callbacks and with KwBleManager for
 * upgrade callbacks. Tapping a file selects it, connects to the first bonded device named
 * "MyRemote" and starts the upgrade ten seconds later. onStatusChanged then routes each stage code
 * to a method that updates the status text, the progress bar and the keep-screen-on flag.
 * bleDevice comes only from the connection callback, and the LED buttons need it.
 */
package com.obvabex.keyota;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvabex.fotalib.abota.KwBleManager;
import com.obvabex.fotalib.bluetooth.EventListener;
import com.obvabex.fotalib.utils.LogUtils;
import com.obvabex.gattsdk.gatt.KwBluetoothDevice;
import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceGattConnectStatusListener;
import com.obvabex.gattsdk.manager.KwManager;
import com.obvabex.keyota.databinding.ActivityBluetoothOtaBinding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public final class ABOtaActivity extends AppCompatActivity implements EventListener, EasyPermissions.PermissionCallbacks, OnDeviceEventListener, OnDeviceGattConnectStatusListener {


    /**
     * Passed to EasyPermissions and checked again in onRequestPermissionsResult to recognise this
     * screen's request.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 999;
    private List<String> permissions;
    /**
     * Holds the rationale text built by initRequiredPermissions, which resets it to empty first so
     * that repeated calls do not pile up reasons.
     */
    private final String[] rationale = {""};

    TextView device_status; //连接状态

    RecyclerView recyclerView = null;
    KwBleManager kwBleManager = null;        //ble 升级管理器
    /**
     * True from the ready stage until finish or failure.
     */
    boolean isOta = false;                   //是否在升级

    String errorDescription = "unknown error";  //错误描述

    private ActivityBluetoothOtaBinding binding;    //viewbinding
    private KwManager kwManager;                //蓝牙 GATT 管理类
    /**
     * Set and cleared only in onDeviceGattConnectStatus. It is null until a connection arrives and
     * again after a disconnect or connect exception.
     */
    KwBluetoothDevice bleDevice = null; //可控蓝牙设备

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityBluetoothOtaBinding.inflate(getLayoutInflater());     //获取Binding的主键
        setContentView(binding.getRoot());
        LogUtils.setDebugMode(true);                                            //设置debug模式，这样就会在logcat中打出日志

        recyclerView = binding.rvBrandGrid;     //中部的列表控件
        device_status = binding.deviceStatus;   //连接状态文本框

        binding.closeLed.setOnClickListener(view -> {
            if (kwManager != null && bleDevice != null) {   //判断Manager和蓝牙设备是否连接上了
                // The two buttons send 0 for off and 1 for on; the device's reply arrives in
                // onOpenLedCallBack.
                bleDevice.openLed(0);                       //关闭所有的LED灯，bleDevice需要在onDeviceGattConnectStatus回调中获得
            } else {
                Toast.makeText(this, "Please check if the device is connected", Toast.LENGTH_SHORT).show();
            }

        });
        binding.openLed.setOnClickListener(view -> {
            if (kwManager != null && bleDevice != null) {
                bleDevice.openLed(1);           //打开所有的LED灯
            } else {
                Toast.makeText(this, "Please check if the device is connected", Toast.LENGTH_SHORT).show();
            }
        });


        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The asset list is read once here, so the rows never change while the screen is open.
        List<String> data = getAllBrandData(ABOtaActivity.this);        //获取assets下面的fot结尾的文件

        // kwBleManager is assigned in init(), which runs only after every required permission is
        // granted; until then a tapped file only shows a toast.
        BrandGridAdapter adapter = new BrandGridAdapter(data, (brand, position) -> {    //点击监听回调，可以获得文件下标和名称，用于选择文件
            LogUtils.v("brand=" + brand + "   position=" + position);
            if (kwBleManager == null) {
                Toast.makeText(this, "Please grant the requested permissions first", Toast.LENGTH_SHORT).show();
                return;
            }
            kwBleManager.selectedAesFile(brand);            //选择fot文件
            // Only bonded devices are searched, and the name must match exactly, case included. If
            // none matches, no connection is requested, but the start below is still scheduled.
            Set<BluetoothDevice> set = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for (BluetoothDevice bluetoothDevice : set) {
                if ("MyRemote".equals(bluetoothDevice.getName())) {
                    kwBleManager.connectDevice(bluetoothDevice);    //根据蓝牙广播名称选择蓝牙连接
                    break;
                }
            }
            // startOTA runs on the main thread ten seconds after each tap, whether or not a
            // matching device was found.
            new Handler(Looper.getMainLooper()).postDelayed(() -> kwBleManager.startOTA(), 10000);//十秒之后，升级对应的蓝牙设备
        });
        recyclerView.setAdapter(adapter);
        initRequiredPermissions();              //请求权限
        requestPermissions();
    }

    //在升级工具的assets目录下面，可以插多个fot文件, 这里可以获取所有的fot文件
    public List<String> getAllBrandData(Context context) {
        List<String> listStr = new ArrayList<>();
        // 获取资产文件夹中的所有文件
        try {
            // list("") returns only top-level asset entries, so .fot files in subfolders are not
            // found. The suffix check is case-sensitive, so "X.FOT" is skipped. An IOException
            // from list leaves the result empty.
            String[] fileNames = context.getAssets().list("");
            if (fileNames != null) {            //文件不是空时，记录所有的文件名字
                for (String fileName : fileNames) {
                    if (fileName.endsWith(".fot")) {  //指定为fot结尾
                        listStr.add(fileName);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return listStr;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are rebuilt and checked on every resume, so coming back from settings with
        // them granted runs init. init can therefore run several times; KwManager returns its
        // existing instance and skips listeners already registered.
        initRequiredPermissions();
        requestPermissions();
    }

    public void init() {
        // Reached only when every permission in the current list is held.
        kwManager = KwManager.getInstance(this);
        kwManager.registerOnDeviceEventListener(this);              //打开灯的回调
        kwManager.registerRemoteDeviceConnectStatusListener(this);  //蓝牙连接状态的回调
        kwBleManager = KwBleManager.getInstance(this, this);        //ota升级Manager


    }


    private void initRequiredPermissions() {
        rationale[0] = "";
        permissions = new ArrayList<String>() {
            {
                // Storage access is requested below Android 10, or on 10 and later while the app
                // still has legacy external storage. The short-circuit keeps
                // isExternalStorageLegacy, which exists only from Android 10, from being called on
                // older systems.
                if (!PermissionUtils.isAndroidQOrAbove() || Environment.isExternalStorageLegacy()) {//储存的读写权限
                    add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    rationale[0] += "\n";
                    rationale[0] += getString(R.string.permission_rationale_storage);
                }
                // Android 12 and later add runtime Bluetooth scan and connect permissions.
                if (PermissionUtils.isAndroidSOrAbove()) {                              //这里是Android 12以上的蓝牙权限
                    add(Manifest.permission.BLUETOOTH_SCAN);
                    add(Manifest.permission.BLUETOOTH_CONNECT);
                    rationale[0] += "\n";
                    rationale[0] += getString(R.string.permission_rationale_bluetooth);
                }
                // Location is requested on every version. Each group adds a leading newline, so
                // the rationale always starts with "\n".
                add(Manifest.permission.ACCESS_FINE_LOCATION);      //位置权限
                add(Manifest.permission.ACCESS_COARSE_LOCATION);
                rationale[0] += "\n";
                rationale[0] += getString(R.string.permission_rationale_location);
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Back is refused only while isUpdating reports true. Before init, kwBleManager is null
        // and back behaves normally.
        if (kwBleManager == null || !kwBleManager.isUpdating()) {       //如果在升级中，则不允许返回按钮，当然应用管理里面的强制停止还是可以的。
            super.onBackPressed();
        } else {
            Toast.makeText(this, "Upgrading in progress, please do not leave this interface", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestPermissions() {
        // If every permission is already held, init runs at once. Otherwise all of them are
        // requested together with the combined rationale.
        if (EasyPermissions.hasPermissions(this, permissions.toArray(new String[0]))) {
            init();
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    rationale[0],
                    PERMISSIONS_REQUEST_CODE,
                    permissions.toArray(new String[0])
            );
        }
    }

    @Override
    protected void onDestroy() {
        // The upgrade manager is destroyed and the two listeners are removed. KwManager itself
        // stays alive as a process-wide instance.
        super.onDestroy();
        if (kwBleManager != null) {
            kwBleManager.destroy();     //停止升级
        }
        if (kwManager != null) {
            kwManager.unregisterOnDeviceEventListener(this);
            kwManager.unregisterRemoteDeviceConnectStatusListener(this);
        }

    }

    private void showProgress(int percent) {
        binding.progressBar.setProgress(percent);
    }

    /**
     * 当我们进入升级阶段时，设置屏幕保持常亮，以免因没有触碰手机导致手机自动锁屏，打断升级
     *
     * @param isOn
     */
    private void setKeepScreenOn(boolean isOn) {
        // The keep-screen-on flag is tied to the progress bar view, so it lasts while that view is
        // shown.
        binding.progressBar.setKeepScreenOn(isOn);
    }

    private void otaReady() {                   //准备升级
        isOta = true;
        LogUtils.v("ready to update");
        binding.statusTextView.setText("ready to update");
    }

    private void otaStart() {
        binding.statusTextView.setText("Upgrading firmware...");    //正在升级
        setKeepScreenOn(true);                                      //开始升级后，屏幕不能锁屏
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every Back press destroys the upgrade manager, whether or not an upgrade is running.
        // Returning false reports the key as not consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {                     //升级中按下返回键的监听
            if (kwBleManager != null) {
                kwBleManager.destroy();
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void otaUpdating(int percent) {
        showProgress(percent);
    }

    private void otaPause() {
        binding.statusTextView.setText("Upgrade paused");
    }

    private void otaContinue() {
        binding.statusTextView.setText("Upgrading firmware...");
    }

    private void otaFinish() {
        binding.statusTextView.setText("Upgrade completed");
        setKeepScreenOn(false);
        isOta = false;                  //升级结束
        kwBleManager.destroy();
    }

    private void otaStatusFail(int otaStatusNumber) {   //升级失败
        LogUtils.v("otaStatusFail ===" + otaStatusNumber);
        // This path changes views through runOnUiThread, so it works from any calling thread.
        runOnUiThread(() -> setKeepScreenOn(false));      //不在保持屏幕常亮
        // An unlisted code leaves errorDescription unchanged: "unknown error" at first, or the
        // text from an earlier failure.
        switch (otaStatusNumber) {
            case 1:
                errorDescription = "Same firmware";
                break;
            case 2:
                errorDescription = "Key does not correspond";
                break;
            case 11:
                errorDescription = "CRC error";
                break;
            case 0x1001:
                errorDescription = "The device refuses to upgrade";
                break;
            case 0x1003:               // 0x1003 接收超时
                errorDescription = "receive timeout";
                break;
            case 0x1004:       //0x1004 tws断开连接 停止升级
                errorDescription = "TWS has been disconnected, stop upgrading";
                break;
        }
        isOta = false;
        kwBleManager.destroy();
        runOnUiThread(() -> binding.statusTextView.setText(String.format(Locale.getDefault(), "error: %s", errorDescription)));
    }

    /**
     * @param status 升级状态
     * @param data   进度或错误码
     */
    @Override
    public void onStatusChanged(int status, int data) {         //升级的不同阶段，后面两个可以是进度和错误码
        // Codes 0 to 6 are ready, start, progress, pause, continue, finish and fail. data is a
        // percentage only for 2 and an error code only for 6; any other status is ignored.
        switch (status) {
            case 0:     //准备升级阶段
                otaReady();
                break;
            case 1:     //开始升级阶段
                otaStart();
                break;
            case 2:   //正在升级阶段
                otaUpdating(data);
                break;
            case 3:    //暂停升级阶段
                otaPause();
                break;
            case 4: //升级继续阶段
                otaContinue();
                break;
            case 5:  //升级完成阶段
                otaFinish();
                break;
            case 6:      //升级失败阶段
                otaStatusFail(data);
                break;

            default:
                break;
        }
    }

    @Override
    public void onReceiveVersion(int version) {         //获得固件的版本号
        String versionInfo;
        versionInfo = String.format(
                Locale.getDefault(),
                "Version：%d.%d.%d.%d",
                (version >> 12) & 0xf,
                (version >> 8) & 0xf,
                (version >> 4) & 0xf,
                version & 0xf
        );
        LogUtils.v("Obtain firmware version number：" + versionInfo);
        binding.versionTextView.setText(versionInfo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Only the first result is checked. If it is granted, the full list is checked again,
            // and either init runs or the rest are requested. Otherwise EasyPermissions routes the
            // result to onPermissionsGranted or onPermissionsDenied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initRequiredPermissions();
                requestPermissions();
            } else {
                EasyPermissions.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults,
                        this
                );
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // perms holds only this request's grants, so the whole list is checked again before init.
        if (EasyPermissions.hasPermissions(this, permissions.toArray(new String[0]))) {
            init();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Opens the app settings screen when any listed permission is permanently denied.
        // Otherwise nothing happens here, and the next onResume asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, permissions)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }


    @Override
    public void onDeviceGattConnectStatus(int status, KwBluetoothDevice kwBluetoothDevice) {             //用于判断蓝牙连接状态的回调
        // Any other status leaves bleDevice and the label unchanged.
        if (status == BaseKwDevice.GATT_CONNECTED) {
            bleDevice = kwBluetoothDevice;
            runOnUiThread(() -> device_status.setText("Connected"));
        } else if (status == BaseKwDevice.GATT_DISCONNECTED || status == BaseKwDevice.GATT_CONNECT_EXCEPTION) {
            bleDevice = null;
            runOnUiThread(() -> device_status.setText("Disconnect"));
        }
    }

    @Override
    public void onOpenLedCallBack(int flag, String deviceMac) {           //通过 bleDevice.openLed(0)发送命令的回调
        LogUtils.v("onOpenLedCallBack type=" + flag);
    }
}
