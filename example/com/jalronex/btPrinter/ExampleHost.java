package com.jalronex.btPrinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Example host, run by `mvn -q test -Dtest=ExampleHost`: Robolectric is the Android host, and this
 * class plays the React Native app, JS, the user and the Bluetooth radio. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** The app's MainActivity: it forwards the results to the module, as a host app must. */
    public static class HostActivity extends Activity {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            TSTBtPrintHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            TSTBtPrintHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Loads the module through its package, as a React Native app does, with js as the JS side. */
    static TSTBtPrintHelper startModule(Activity activity, DeviceEventManagerModule.RCTDeviceEventEmitter js) {
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        context.onHostResume(activity);
        context.attachJSEventEmitter(js);
        return (TSTBtPrintHelper) new TSTBtPrintPackage().createNativeModules(context).get(0);
    }

    /** The user answers the module's last permission request; the result comes back through the Activity. */
    static void answerPermissions(Activity activity, boolean grant) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The radio sends a broadcast and the main thread handles it. */
    static void radio(Activity activity, Intent broadcast) {
        activity.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A broadcast about the device at the address. */
    static Intent about(String action, String address) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    /** The radio reports a device of the given major class found by discovery. */
    static void found(Activity activity, String name, String address, int majorClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        radio(activity, about(BluetoothDevice.ACTION_FOUND, address));
    }

    /** Waits up to two seconds for the module's worker thread to post its toast, and returns its text. */
    static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        TSTBtPrintHelper module = startModule(activity,
                (eventName, data) -> System.out.println("JS got event " + eventName + ": " + data));
        String printer = "00:11:22:33:44:55";

        System.out.println("JS: setClientBlueToothActive(" + printer + ")");
        module.setClientBlueToothActive(printer);
        System.out.println("User grants BLUETOOTH_CONNECT (1801)");
        answerPermissions(activity, true);
        System.out.println("User turns Bluetooth on in the enable dialog (1802)");
        ShadowActivity shadowActivity = shadowOf(activity);
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivity(), Activity.RESULT_OK, null);
        if (shadowActivity.getLastRequestedPermission().requestCode == 1803) {
            System.out.println("User grants the scan permissions (1803)");
            answerPermissions(activity, true);
        }
        System.out.println("Radio finds a printer, a phone, then the printer again");
        found(activity, "P1", printer, BluetoothClass.Device.Major.IMAGING);
        found(activity, "Phone", "66:77:88:99:AA:BB", BluetoothClass.Device.Major.PHONE);
        found(activity, "P1", printer, BluetoothClass.Device.Major.IMAGING);

        System.out.println("JS: setClientConnection(" + printer + ")");
        module.setClientConnection(printer);
        System.out.println("Radio reports the printer bonded");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(printer)).setBondState(BluetoothDevice.BOND_BONDED);
        radio(activity, about(BluetoothDevice.ACTION_BOND_STATE_CHANGED, printer));
        System.out.println("Toast: " + awaitToast());

        System.out.println("JS: print two labels");
        WritableArray labels = Arguments.createArray();
        labels.pushString("<TEXT x='10' y='20'>Hello</TEXT><QR x='10' y='60' w='6'>ABC123</QR>");
        labels.pushString("<TEXT x='10' y='20'>Second label</TEXT><QR x='10' y='60' w='4'>XYZ</QR>");
        module.print(labels, args -> System.out.println("JS callback got: " + args[0]));
        System.out.println("Java: testPrint()");
        module.testPrint();
        System.out.println("JS: setClientDisconnect()");
        module.setClientDisconnect();
        System.out.println("React Native tears the module down: invalidate()");
        module.invalidate();
    }
}
