/*
 * Exposes Bluetooth label printing to JavaScript as the native module BlePrintHelper. Scanning,
 * enabling and bond tracking go to the shared BleHelper, which also receives the activity and
 * permission results forwarded here. Each updated device list is relayed to JavaScript as a
 * getBlueToothClientList event. Connecting bonds the chosen device if needed and then calls f_2.o
 * on a worker thread, while printing parses tagged strings into f_2 calls. The helper, context and
 * paper setting are static, so every module instance shares them.
 */
package com.jalronex.btPrinter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import d.f_2;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TSTBtPrintHelper extends ReactContextBaseJavaModule {
    private static final String TAG = "TSTBtPrintHelper";
    public BluetoothAdapter myBluetoothAdapter;
    public static final int REQUEST_ENABLE_BLUETOOTH = 456;
    /**
     * Overwritten by each React-created instance, so the static methods and the bond callback use
     * whichever context was set last.
     */
    private static ReactApplicationContext reactContext;
    /**
     * Null until the React constructor runs, so onActivityResult and onRequestPermissionsResult
     * need a module created first.
     */
    public static BleHelper mBleHepler;
    /**
     * Only the exact string "1" makes the print routines call f_2.b() before f_2.e(); any other
     * value skips that call.
     */
    public static String paper = "1";
    private Activity mActivity;


    /**
     * Sets neither mBleHepler nor reactContext, so an instance made this way relies on a
     * React-created one having set them.
     */
    public TSTBtPrintHelper(Activity activity) {
        mActivity = activity;
    }

    public TSTBtPrintHelper(ReactApplicationContext reactContext) {
        super(reactContext);
        TSTBtPrintHelper.reactContext = reactContext;
        mBleHepler = BleHelper.getInstance(reactContext);
        // Each device becomes "name___address" with three underscores, and the whole list is
        // emitted on every new device. A device with no name shows as "null___" followed by its
        // address.
        BleHelper.setDeviceListListener(new BleHelper.DeviceListListener() {
            @Override
            public void onDeviceListUpdated(ArrayList<BluetoothDevice> devices) {
                ArrayList<String> deviceNames = new ArrayList<String>();
                if (devices != null) {
                    for (BluetoothDevice device : devices) {
                        deviceNames.add(device.getName() + "___" + device.getAddress());
                    }
                }
                Log.d(TAG, "getBlueToothClientList" + deviceNames.toString());
                sendEvent("getBlueToothClientList", convertArrayListToReadableArray(deviceNames));
            }
        });
        Log.d(TAG, "TSTBtPrintHelper: mBleHepler" + mBleHepler);
    }


    /**
     * f_2.o is called off the UI thread, and the toast, of its result or its exception, is posted
     * back to it. Only a result of 0 is reported as success.
     */
    private void connectToBleDevices(String macStr){
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    // Call the method that returns the integer
                    final int result = f_2.o(reactContext.getApplicationContext(), macStr);

                    // Run the UI update on the UI thread
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result == 0){
                                Toast.makeText(reactContext.getCurrentActivity(), "连接设备成功", Toast.LENGTH_LONG).show();
                                Log.d(TAG, "连接设备成功");
                            } else {
                                Toast.makeText(reactContext.getCurrentActivity(), "连接设备失败", Toast.LENGTH_LONG).show();
                                Log.d(TAG, "连接设备失败");
                            }
                        }
                    });

                } catch (Exception e) {
                    // The exception is captured by the Runnable below, and its toString, class
                    // name and message, becomes the toast text.
                    Log.d(TAG, e.toString());
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(reactContext.getCurrentActivity(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };
        thread.start();
    }


    /**
     * Static, so the host activity can forward results without holding the module; BleHelper acts
     * only on codes 1801, 1802 and 1803.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        mBleHepler.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mBleHepler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns whatever f_2.n() returns; a thrown exception is logged, toasted and turned into
     * false.
     */
    public boolean disconnectDevice(){
        try {
            return f_2.n();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            Toast.makeText(reactContext.getCurrentActivity(), e.toString(), Toast.LENGTH_LONG).show();
            return false;
        }
    }



    /**
     * Emits only while the JavaScript instance is active; otherwise the event is dropped without
     * notice.
     */
    private void sendEvent(String eventName, String params) {
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    private void sendEvent(String eventName, ReadableArray params) {
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * Copies the strings in order into a new WritableArray, the form the event emitter accepts.
     */
    public ReadableArray convertArrayListToReadableArray(ArrayList<String> list) {
        WritableArray writableArray = Arguments.createArray();
        for (String str : list) {
            writableArray.pushString(str);
        }
        return writableArray;
    }
    @ReactMethod
    public void emitEventToNative(String macStr, String value, ReadableMap params) {
        Log.d(TAG, "emitEventToNative");
    }

    /**
     * JavaScript finds this module under this name, not the class name.
     */
    @Override
    public String getName() {
        return "BlePrintHelper";
    }

    public void getBleList() {
        Log.d(TAG, "getBleList");
    }



    /**
     * No list comes back from this call; device lists arrive only as getBlueToothClientList events
     * during a search started by setClientBlueToothActive.
     */
    @ReactMethod
    public void getBlueToothClientList() {
        Log.d(TAG, "激活蓝牙");
        Log.d(TAG, "TSTBtPrintHelper: mBleHepler" + mBleHepler);
        getBleList();
    }


    /**
     * Does nothing for an address missing from BleHelper's latest search. Otherwise the bond
     * listener is registered first, so a bond that finishes quickly is still reported. It then
     * connects at once if the device is already bonded, or runs createBond on a new thread and
     * connects from onBonded. A cancelled bond is ignored.
     */
    public void bondSelectAddress(String macStr){
        BluetoothDevice device = mBleHepler.findDevice(macStr);
        if (device == null){
            return;
        }

        BleHelper.startBonding(device, new BleHelper.BondListener() {
            @Override
            public void onBonded() {
                connectToBleDevices(macStr);
            }

            @Override
            public void onBondCancelled() {

            }
        });

        if (device.getBondState() == BluetoothDevice.BOND_BONDED){
            connectToBleDevices(macStr);
        }else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    device.createBond();
                }
            }).start();
        }
    }

    @ReactMethod
    public void setClientConnection(String macStr) {
        Log.d(TAG, "连接蓝牙设备" + macStr);
        Log.d(TAG, "TSTBtPrintHelper: mBleHepler" + mBleHepler);
        bondSelectAddress(macStr);
    }

    @ReactMethod
    public void setClientDisconnect() {
        Log.d(TAG, "断开蓝牙连接");
        disconnectDevice();
    }

    public void setClientBlueToothActive() {
        mBleHepler.activate();
    }

    /**
     * After asking BleHelper to activate, it echoes macStr back as a setClientBlueToothActive
     * event right away, before any search has finished.
     */
    @ReactMethod
    public void setClientBlueToothActive(String macStr) {
        Log.d(TAG, "激活蓝牙");
        Log.d(TAG, "TSTBtPrintHelper: mBleHepler" + mBleHepler);
        setClientBlueToothActive();
        this.sendEvent("setClientBlueToothActive", macStr);
    }

    public void enableBle() {
        mBleHepler.enable();
    }

    /**
     * mBleHepler is static, so tearing down one module releases the receiver and scan for every
     * holder of the shared helper.
     */
    protected void cleanup() {
        if (mBleHepler != null) {
            mBleHepler.release();
        }
    }

    /** React Native calls this when it tears the module down. */
    @Override
    public void invalidate() {
        cleanup();
    }

    public void testPrint() {
        tstQrPrint();
    }

    /**
     * A fixed test label with one QR code and one text line, using the same call order as
     * printWithString and ending with f_2.e(); exceptions are only logged.
     */
    private void tstQrPrint() {
        try {
            // 卡纸，黑标
            f_2.p("0", "200", "200", "480", "1");
            f_2.a(f_2.e);
            // 打印二维码
            f_2.f(f_2.f, "0", "10", "4", "6", "ABC123");

            // 打印文字
            f_2.h(f_2.d, "8", "0", "0", "190", "123456");
            // 打印出纸
            if("1".equals(paper)){
                f_2.b();
            }
            f_2.e();
        } catch (Exception e) {
            Log.e("HPRTSDKSample", "Activity_Main --> onClickWIFI " + e.getMessage());
        }
    }

    /**
     * Finds name='digits' anywhere in the tag text and parses the digits. A missing attribute,
     * double quotes or a minus sign give 0, and too many digits throw NumberFormatException. The
     * match is not anchored, so asking for "w" also matches inside "qw='5'".
     */
    private static int getAttributeValue(String tag, String attributeName) {
        Pattern pattern = Pattern.compile(attributeName + "='(\\d+)'");
        Matcher matcher = pattern.matcher(tag);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return 0;
    }

    /**
     * Handles each DIRECTION, TEXT or QR element in order between the setup calls and the closing
     * calls. An exception at any step, including an oversized number, abandons the rest of the
     * label, and the error is only logged. For example, <TEXT x='10' y='20' font='3'>Hi</TEXT>
     * becomes f_2.h(f_2.d, "3", "0", "10", "20", "Hi").
     */
    public void printWithString(String paramMap) {
        try {
            // 卡纸，黑标
            f_2.p("0", "200", "200", "240", "1");
            f_2.d("500");

            // \1 makes the closing tag repeat the opening name, DOTALL lets content span lines,
            // and the lazy groups stop at the first matching close. Other tag names, or mismatched
            // pairs such as <TEXT>..</QR>, are skipped.
            Pattern pattern = Pattern.compile("<(DIRECTION|TEXT|QR)(.*?)>(.*?)</\\1>", Pattern.DOTALL);
            Matcher matcher = pattern.matcher(paramMap);

            while (matcher.find()) {
                String tag = matcher.group(1);
                String tagAttrs = matcher.group(2).trim();  // Remove leading/trailing whitespace
                String content = matcher.group(3).trim();   // Remove leading/trailing whitespace

                switch (tag) {
                    case "DIRECTION":
                        Log.d(TAG, "Direction: " + content);
                        break;
                    case "TEXT":
                    {
                        int x = getAttributeValue(tagAttrs, "x");
                        int y = getAttributeValue(tagAttrs, "y");
                        int font = getAttributeValue(tagAttrs, "font");
                        int w = getAttributeValue(tagAttrs, "w");
                        int h = getAttributeValue(tagAttrs, "h");
                        int r = getAttributeValue(tagAttrs, "r");

                        Log.d(TAG, "Print Text: " + content + " at (" + x + ", " + y + ")");
                        f_2.h(f_2.d, String.valueOf(font), "0", String.valueOf(x), String.valueOf(y), content);
                        break;
                    }
                    case "QR":
                    {
                        int x = getAttributeValue(tagAttrs, "x");
                        int y = getAttributeValue(tagAttrs, "y");
                        int qw = getAttributeValue(tagAttrs, "w");

                        Log.d(TAG, "Print QR: " + content + " at (" + x + ", " + y + ") with width " + qw);
                        // The width comes from the w attribute: <QR x='10' y='20' w='6'>ABC</QR>
                        // becomes f_2.f(f_2.f, "10", "20", "2", "6", "ABC").
                        f_2.f(f_2.f, String.valueOf(x), String.valueOf(y), "2", String.valueOf(qw), content);
                        break;
                    }
                }
            }

            // 打印出纸
            if("1".equals(paper)){
                f_2.b();
            }
            f_2.e();
        } catch (Exception e) {
            Log.e("HPRTSDKSample", "Activity_Main --> onClickWIFI " + e.getMessage());
        }
    }

    /**
     * Each string is printed as its own label, in array order. A null or empty array returns
     * without calling the callback, so JavaScript gets no reply. Otherwise the callback runs once
     * after all items, even when printing failed, because printWithString only logs its errors.
     */
    @ReactMethod
    public void print(ReadableArray printDataArray, Callback callback) {
        if (printDataArray == null || printDataArray.size() == 0) {
            Log.e(TAG, "打印数据无效");
            return;
        }

        for (int i = 0; i < printDataArray.size(); i++) {
            String item = printDataArray.getString(i);
            System.out.println("Item at index " + i + ": " + item);
            printWithString(item);
        }
        if(callback != null){
            callback.invoke("已传输数据到打印机");
        }
    }

}
