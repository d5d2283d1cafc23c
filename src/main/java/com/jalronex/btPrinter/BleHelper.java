/*
 * Wraps the default Bluetooth adapter for a React Native module. It turns the adapter on, checks
 * or requests runtime permissions, registers one broadcast receiver and runs device discovery.
 * Found devices reach the receiver, which filters them by class and hands them to foundListener.
 * The listener installed by startSearch dedupes them into devices and pushes the list to the
 * static deviceListListener. Bonding is tracked through static fields set by startBonding, which
 * the receiver compares against bond and ACL-disconnect broadcasts. Permission and enable-dialog
 * results return through onRequestPermissionsResult and onActivityResult, keyed by request codes
 * 1801, 1802 and 1803, and release undoes the receiver and any running scan.
 */
package com.jalronex.btPrinter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ReactApplicationContext;

import d.f_2;

import java.util.ArrayList;

/**
 * Most state is static, so the context, list listener and bond tracking are shared by every
 * caller, whichever instance it holds.
 */
public class BleHelper {
    /**
     * Set only by the constructor, which getInstance runs once, so a later getInstance call with a
     * different context keeps the first one.
     */
    private static ReactApplicationContext reactContext;
    private static DeviceListListener deviceListListener;
    /**
     * Set by startBonding and cleared only by release; the receiver reports bond changes for
     * bondDevice only while it is true.
     */
    public static boolean bondPending;
    /**
     * Filled lazily from the default adapter by getAdapter or startDiscovery; it stays null on
     * hardware without Bluetooth.
     */
    private BluetoothAdapter adapter;
    private static BluetoothDevice bondDevice;
    private static BondListener bondListener;

    /**
     * Replaced on each startSearch call with a listener that fills devices; the receiver skips the
     * callback while it is null.
     */
    DeviceFoundListener foundListener;
    /**
     * Created on the first getInstance call and never reset.
     */
    static BleHelper instance;

    private BleHelper(ReactApplicationContext reactContext) {
        BleHelper.reactContext = reactContext;
    }

    /**
     * Starts a fresh scan only when every permission from getPermissions is granted; otherwise it
     * just logs. A scan already running is cancelled first, so the new one begins from scratch.
     * Results arrive as ACTION_FOUND broadcasts, so registerReceiver must already have run for
     * anything to be seen.
     */
    private void startDiscovery() {
        String[] permissions = getPermissions();
        if (hasPermissions(permissions)) {
            if (adapter == null) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }

            if (!adapter.isEnabled()) {
                adapter.enable();
            }

            // If we're already discovering, stop it
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }

            // Request discover from BluetoothAdapter
            adapter.startDiscovery();
        } else {
            Log.w(TAG, "no bluetooth permission");
        }
    }

    /**
     * Returns the one shared helper; the context argument is used only on the first call.
     */
    public static BleHelper getInstance(ReactApplicationContext reactContext) {
        if (instance == null) {
            instance = new BleHelper(reactContext);
        }
        return instance;
    }

    private static final String TAG = "TSTBleHepler";
    /**
     * Discovered devices, deduplicated by address. It is null until the first startSearch, which
     * replaces it with a new list each time, so findDevice returns null before any search.
     */
    private ArrayList<BluetoothDevice> devices;

    /**
     * Returns null when the hardware has no adapter; init and enableAdapter check that before
     * using the adapter field directly.
     */
    private BluetoothAdapter getAdapter() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter;
    }

    /**
     * On Android 12 (S) and later BLUETOOTH_SCAN is added, giving four permissions instead of
     * three. hasPermissions needs every one granted, so a missing scan grant blocks discovery on
     * those versions.
     */
    private String[] getPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN  // 添加 BLUETOOTH_SCAN 权限
            };
        }


        return permissions;
    }


    /**
     * Returns false at the first permission not granted, so an empty array counts as granted. The
     * current activity is the context for each check.
     */
    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            int permissionStatus = ContextCompat.checkSelfPermission(reactContext.getCurrentActivity(), permission);
            Log.d(TAG, permission + " = " + permissionStatus);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps registerReceiver idempotent, so init can run on every search without registering the
     * receiver twice.
     */
    private boolean receiverRegistered = false;

    /**
     * The flag is cleared by release, so a search after it registers the receiver again.
     */
    private void registerReceiver() {
        if (receiverRegistered) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // 进行了搜索
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is bound to the activity that is current now, and release unregisters it
        // from whatever activity is current then, so both must be the same activity.
        reactContext.getCurrentActivity().registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    /**
     * Acts on five broadcast actions and only logs the states it does not act on; like any
     * receiver registered without a handler, it runs on the main thread.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // ERROR is the fallback when the extra is absent, so it matches none of the
                    // cases below.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.d("Print", "STATE_TURNING_ON 手机蓝牙正在开启");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.d("Print", "STATE_ON 手机蓝牙开启");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.d("Print", "STATE_TURNING_OFF 手机蓝牙正在关闭");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Log.d("Print", "STATE_OFF 手机蓝牙关闭");
                            // 此处蓝牙断开采取断开连接操作
                            if (f_2.c()) {
                                Log.d("Print", "BluetoothBroadcastReceiver:Bluetooth close");
                                try {
                                    f_2.n();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(reactContext.getCurrentActivity(), "STATE_OFF 手机蓝牙关闭", Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    Log.d("Print", "搜索完成");
                    break;


                case BluetoothDevice.ACTION_FOUND:
                    // The device extra is read without a null check, so every ACTION_FOUND
                    // broadcast must carry one.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Bluetooth printers report the Imaging major class. Devices of any other
                    // class, or of none, never reach foundListener.
                    if (device.getBluetoothClass() != null
                            && device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                        if (foundListener != null) {
                            foundListener.onDeviceFound(device);
                        }
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: // 配对状态被改变
                    BluetoothDevice changedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The bond state is read from the device object in the broadcast, not from the
                    // intent's bond-state extra.
                    switch (changedDevice.getBondState()) {
                        case BluetoothDevice.BOND_BONDING:
                            Log.d("Print", "正在配对......");
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            Log.d("Print", "完成配对");
                            // 是当前配对设备才处理
                            if (bondListener != null && bondDevice != null && bondPending &&
                                    bondDevice.getAddress().equals(changedDevice.getAddress())) {
                                // bondPending is not cleared here, so later BOND_BONDED broadcasts
                                // for the same address also reach onBonded until release runs.
                                bondListener.onBonded();
                            }
                            break;
                        case BluetoothDevice.BOND_NONE:
                            Log.d("Print", "取消配对");

                            if (bondListener != null && bondDevice != null && bondPending &&
                                    bondDevice.getAddress().equals(changedDevice.getAddress())) {
                                bondListener.onBondCancelled();
                            }
                            break;
                    }

                    break;
                // This fires for the ACL link of any device, and each time f_2.n() is called. Only
                // the printer's, the device last passed to startBonding, closes the port.
                case BluetoothDevice.ACTION_ACL_DISCONNECTED: // 断开连接
                    BluetoothDevice disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // With no bondDevice, meaning startBonding was never called, every disconnect
                    // is ignored; addresses are compared as exact strings.
                    if (bondDevice == null || !bondDevice.getAddress().equals(disconnectedDevice.getAddress())) {
                        break;
                    }
                    try {
                        f_2.n();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(reactContext.getCurrentActivity(), "蓝牙断开连接", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Shows the system enable-Bluetooth dialog only on Android 12 and later with BLUETOOTH_CONNECT
     * granted; on older versions it does nothing. The user's answer returns through
     * onActivityResult under code 1802.
     */
    private void requestEnable() {
        // 检查 Bluetooth Connect 权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(
                        reactContext.getCurrentActivity(),
                        Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            reactContext.getCurrentActivity().startActivityForResult(enableBtIntent, 1802);
        }
    }

    /**
     * Static, so one listener serves every instance and the latest call replaces the previous one.
     */
    public static void setDeviceListListener(DeviceListListener listener) {
        deviceListListener = listener;
    }

    public interface DeviceListListener {
        void onDeviceListUpdated(ArrayList<BluetoothDevice> devices);
    }

    /**
     * Only records which device and listener the receiver should report to; it does not start
     * bonding, so the caller calls createBond afterwards. A second call replaces the first device
     * and listener.
     */
    public static void startBonding(BluetoothDevice device, BondListener listener) {
        bondPending = true;
        bondDevice = device;
        bondListener = listener;
    }

    interface BondListener {
        void onBondCancelled();

        void onBonded();
    }

    /**
     * Clears bondPending, unregisters the receiver when one is registered and an activity is
     * current, and cancels a running scan. With no current activity the flag stays true, so a
     * later registerReceiver skips registering.
     */
    @SuppressLint("MissingPermission")
    public void release() {
        bondPending = false;

        if (receiverRegistered && reactContext.getCurrentActivity() != null) {
            reactContext.getCurrentActivity().unregisterReceiver(receiver);
            receiverRegistered = false;
        }

        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    /**
     * Does nothing without a current activity. Otherwise it calls enable when the adapter is off,
     * registers the receiver once, then either starts discovery or requests the permissions under
     * code 1803. A grant under that code resumes at startDiscovery through
     * onRequestPermissionsResult.
     */
    @SuppressLint("MissingPermission")
    public void init() {
        if (reactContext.getCurrentActivity() != null) {
            if (getAdapter() == null) {
                Log.w(TAG, "Device does not support Bluetooth");
                return;
            }

            if (!adapter.isEnabled()) {
                adapter.enable();
            }

            registerReceiver();

            String[] permissions = getPermissions();
            if (hasPermissions(permissions)) {
                Log.d(TAG, "Permissions already granted");
                startDiscovery();
            } else {
                Log.d(TAG, "Requesting permissions");
                ActivityCompat.requestPermissions(reactContext.getCurrentActivity(), permissions, 1803);
            }
        }
    }


    public void enable() {
        enableAdapter();
    }

    /**
     * On Android 12 and later it returns silently without BLUETOOTH_CONNECT. It then calls enable,
     * waits a fixed 500 ms on the calling thread, and starts a search only if the adapter reports
     * enabled by then. An adapter still turning on after 500 ms gets no search.
     */
    private void enableAdapter() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(reactContext.getCurrentActivity(),
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (getAdapter() == null) {
            Log.d("PRTLIB", "BTO_EnableBluetooth --> Open failed");
            return;
        }

        adapter.enable();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        if (!adapter.isEnabled()) {
            return;
        }
        Log.d("PRTLIB", "BTO_EnableBluetooth --> Open OK");
        startSearch();
    }

    public void setFoundListener(DeviceFoundListener listener) {
        this.foundListener = listener;
    }

    public interface DeviceFoundListener {
        void onDeviceFound(BluetoothDevice device);
    }

    /**
     * Looks only in the list from the latest startSearch, so an address not seen since then
     * returns null. Matching is exact string equality, so letter case must match the address
     * Android reports.
     */
    public BluetoothDevice findDevice(String address) {
        if (devices == null || address == null) {
            return null;
        }
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }


    /**
     * Each call discards earlier results by creating a new list, runs init to register the
     * receiver and start discovery, and then installs the found listener.
     */
    public void startSearch() {
        devices = new ArrayList<>();
        Log.d("TAG", "initBT:");
        devices.clear();
        init();
        setFoundListener(new DeviceFoundListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                // Dedupes by address: if devices already holds 00:11:22:33:44:55 and it is found
                // again, check becomes false and the method returns without notifying; a new
                // address is appended and the whole list is sent.
                boolean check = true;
                for (BluetoothDevice dev : devices) {
                    if (device.getAddress().equals(dev.getAddress())) {
                        check = false;
                    }
                }
                if (check) {
                    devices.add(device);
                    for (BluetoothDevice d : devices) {
                        Log.d(TAG, d.getName() + "_" + d.getAddress());
                    }
                } else {
                    return;
                }
                // The same list object is passed every time, so a listener holding it sees later
                // additions too.
                if (deviceListListener != null) {
                    deviceListListener.onDeviceListUpdated(devices);
                }
            }
        });
    }

    /**
     * Only code 1802, from requestEnable, is handled; when the user accepts, enableAdapter runs to
     * confirm the adapter is on and start a search.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1802) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "Bluetooth enabled, proceeding with BT activity");
                enableAdapter();
            } else {
                Log.d(TAG, "Bluetooth not enabled, cannot proceed");
            }
        }
    }

    /**
     * Code 1801 comes from activate's BLUETOOTH_CONNECT request and leads to the enable dialog or
     * a search; code 1803 comes from init and resumes discovery. Both re-check the permissions
     * themselves rather than reading grantResults.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1801) {
            if (hasPermissions(permissions)) {
                Log.d(TAG, "Permissions granted");
                // Reads the adapter field directly; activate has already filled it through
                // getAdapter before requesting under code 1801.
                if (!adapter.isEnabled()) {
                    requestEnable();
                } else {
                    startSearch();
                }
            } else {
                Log.d(TAG, "Permissions denied");
            }
        } else if (requestCode == 1803) {
            if (hasPermissions(permissions)) {
                Log.d(TAG, "Permissions granted");
                startDiscovery();
            } else {
                Log.d(TAG, "Permissions denied");
            }
        }
    }

    /**
     * Turns Bluetooth on and searches. On Android 12 and later it needs BLUETOOTH_CONNECT first
     * and requests it under code 1801 if missing. Below that it searches at once if the adapter is
     * on, and otherwise calls enableAdapter, which searches once the adapter is on.
     */
    public void activate() {
        // 获取默认的蓝牙适配器
        if (getAdapter() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String[] permissions = new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                };
                if (hasPermissions(permissions)) {
                    Log.d(TAG, "Permissions already granted");
                    Log.d(TAG, "权限已经授予，执行后续操作 打开蓝牙的操作");
                    enableAdapter();
                } else {
                    Log.d(TAG, "Requesting permissions");
                    Log.d(TAG, "请求权限");
                    ActivityCompat.requestPermissions(reactContext.getCurrentActivity(), permissions, 1801);
                }
            } else {
                // 判断蓝牙是否打开
                if (adapter.isEnabled()) {
                    Log.d(TAG, "蓝牙已经打开");
                    startSearch();
                } else {
                    Log.d(TAG, "安卓12以下直接打开蓝牙");
                    enableAdapter();
                }
            }
        } else {
            Log.d("HPRTSDKSample", "EnableBluetooth: Bluetooth Adapter is null.");
        }
    }
}
