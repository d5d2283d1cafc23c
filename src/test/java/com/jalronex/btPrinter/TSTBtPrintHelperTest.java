/*
 * Drives TSTBtPrintHelper through a Robolectric Activity, with ExampleHost's helpers playing the
 * user, the radio and JS. Each test records JS events and print callbacks in lists, and reads each
 * page sent to the printer back from the log that f_2 writes under its own tag. setUp rebuilds the
 * Activity and module and resets shared static state, so every test starts with no port open.
 * Search-based tests must answer the permission requests in the order the module asks for them.
 */
package com.jalronex.btPrinter;

import static com.jalronex.btPrinter.ExampleHost.about;
import static com.jalronex.btPrinter.ExampleHost.answerPermissions;
import static com.jalronex.btPrinter.ExampleHost.awaitToast;
import static com.jalronex.btPrinter.ExampleHost.found;
import static com.jalronex.btPrinter.ExampleHost.radio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;

import d.f_2;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TSTBtPrintHelperTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String OTHER = "66:77:88:99:AA:BB";
    private static final int IMAGING = BluetoothClass.Device.Major.IMAGING;
    /**
     * The exact text the print callback receives once the labels are handed over.
     */
    private static final String DONE = "已传输数据到打印机";

    /**
     * Each JS event as the name, a space, then the data, in emit order; the emitter built in setUp
     * fills it.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The first argument of each print callback call.
     */
    private final List<Object> callbacks = new ArrayList<>();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private Activity activity;
    private TSTBtPrintHelper module;

    @Before
    public void setUp() {
        // These statics outlive a single test, so they are reset before each one; paper starts at
        // "1", so pages end with FORM unless a test changes it.
        BleHelper.instance = null;
        BleHelper.bondPending = false;
        TSTBtPrintHelper.paper = "1";
        // Closes any printer port an earlier test left open, since f_2 keeps the port in a static
        // field.
        f_2.n();
        activity = Robolectric.buildActivity(ExampleHost.HostActivity.class).setup().get();
        module = ExampleHost.startModule(activity, (eventName, data) -> events.add(eventName + " " + data));
    }

    /** Search with the radio on: BLUETOOTH_CONNECT and the scan permissions granted, the printer found. */
    private void search() {
        shadowOf(adapter).setEnabled(true);
        module.setClientBlueToothActive(PRINTER);
        // With the radio on no enable dialog comes, so the first answer covers BLUETOOTH_CONNECT
        // and the second the scan permissions.
        answerPermissions(activity, true);
        answerPermissions(activity, true);
        found(activity, "P1", PRINTER, IMAGING);
    }

    private void print(String... labels) {
        WritableArray array = Arguments.createArray();
        for (String label : labels) {
            array.pushString(label);
        }
        // Only the first callback argument is kept, which is where print's result text arrives.
        module.print(array, args -> callbacks.add(args[0]));
    }

    /**
     * f_2 logs each sent page whole as one info message, so this list holds one entry per printed
     * page, in order.
     */
    private static List<String> pages() {
        return ShadowLog.getLogsForTag("f_2").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Ends every line with CRLF as f_2 does, so page("A", "B") is "A\r\nB\r\n".
     */
    private static String page(String... lines) {
        return String.join("\r\n", lines) + "\r\n";
    }

    @Test
    public void searchSendsEachPrinterOnce() {
        // With the radio off the order is: connect permission, then the enable dialog, then the
        // scan permissions, and only then discovery.
        shadowOf(adapter).setEnabled(false);
        module.setClientBlueToothActive(PRINTER);
        answerPermissions(activity, true);
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        answerPermissions(activity, true);
        assertTrue(adapter.isDiscovering());

        found(activity, "P1", PRINTER, IMAGING);
        found(activity, "Phone", OTHER, BluetoothClass.Device.Major.PHONE);
        found(activity, "P1", PRINTER, IMAGING);
        // A found device with no name or class, after a phone and a repeat of P1; only the first
        // P1 yields an event, listed as name___address.
        radio(activity, about(BluetoothDevice.ACTION_FOUND, "AA:BB:CC:DD:EE:FF"));
        assertEquals(List.of("setClientBlueToothActive " + PRINTER, "getBlueToothClientList [P1___" + PRINTER + "]"),
                events);
    }

    @Test
    public void connectBondsThenOpensThePort() throws InterruptedException {
        search();
        module.setClientConnection(PRINTER);
        // Connecting waits for bonding, so no port is open yet.
        assertFalse(f_2.c());

        shadowOf(adapter.getRemoteDevice(PRINTER)).setBondState(BluetoothDevice.BOND_BONDED);
        radio(activity, about(BluetoothDevice.ACTION_BOND_STATE_CHANGED, PRINTER));
        // The toast comes from the module's worker thread, so awaitToast polls the main looper for
        // up to two seconds.
        assertEquals("连接设备成功", awaitToast());
        assertTrue(f_2.c());
    }

    @Test
    public void printSendsOnePageThenCallsBack() {
        // Opening the port directly skips search and bonding; print needs only an open port.
        f_2.o(activity, PRINTER);
        print("<TEXT x='10' y='20'>Hi</TEXT><QR x='5' y='40' w='6'>ABC</QR>");
        // Attribute values pass through as written: x='10' y='20' gives TEXT 0 0 10 20, and w='6'
        // becomes the QR unit U 6 with model 2 fixed; height 240 and width 500 do not depend on
        // the label.
        assertEquals(List.of(page("! 0 200 200 240 1", "PW 500", "TEXT 0 0 10 20 Hi",
                "BARCODE QR 5 40 M 2 U 6", "MA,ABC", "ENDQR", "FORM", "PRINT")), pages());
        assertEquals(List.of(DONE), callbacks);
    }

    @Test
    public void testPrintSendsTheTestLabel() {
        f_2.o(activity, PRINTER);
        module.testPrint();
        assertEquals(List.of(page("! 0 200 200 480 1", "CENTER", "BARCODE QR 0 10 M 4 U 6", "MA,ABC123",
                "ENDQR", "TEXT 8 0 0 190 123456", "FORM", "PRINT")), pages());
    }

    @Test
    public void disconnectClosesThePort() {
        f_2.o(activity, PRINTER);
        module.setClientDisconnect();
        assertFalse(f_2.c());
    }

    @Test
    public void linkLossClosesThePortAndToasts() throws InterruptedException {
        search();
        // The printer is marked bonded before connecting, so no bond broadcast is needed before
        // the success toast.
        shadowOf(adapter.getRemoteDevice(PRINTER)).setBondState(BluetoothDevice.BOND_BONDED);
        module.setClientConnection(PRINTER);
        assertEquals("连接设备成功", awaitToast());
        // Bluetooth turning off must close the port and toast the reason.
        radio(activity, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(f_2.c());
        assertEquals("STATE_OFF 手机蓝牙关闭", ShadowToast.getTextOfLatestToast());

        // The port is reopened so the checks below start from an open port; a disconnect from
        // another device must leave it open.
        f_2.o(activity, PRINTER);
        radio(activity, about(BluetoothDevice.ACTION_ACL_DISCONNECTED, OTHER));
        assertTrue(f_2.c());
        radio(activity, about(BluetoothDevice.ACTION_ACL_DISCONNECTED, PRINTER));
        assertFalse(f_2.c());
        assertEquals("蓝牙断开连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invalidateStopsDiscoveryAndEventsUntilTheNextSearch() {
        // Invalidating before any search has started must do no harm.
        module.invalidate();
        search();
        events.clear();
        module.invalidate();
        assertFalse(adapter.isDiscovering());
        // A device found after invalidate must produce no event.
        found(activity, "P2", OTHER, IMAGING);
        assertEquals(List.of(), events);

        // A new search resumes events after the invalidate.
        module.setClientBlueToothActive(PRINTER);
        found(activity, "P2", OTHER, IMAGING);
        assertEquals("getBlueToothClientList [P2___" + OTHER + "]", events.get(events.size() - 1));
    }

    @Test
    public void tagsThatDoNotMatchAreSkippedAndMissingValuesGiveZero() {
        f_2.o(activity, PRINTER);
        // Four labels give four pages: a TEXT closed by </QR> and an unknown BOX tag leave empty
        // pages, x in double quotes is not read and counts as 0, and a QR without w gets unit 0.
        print("<TEXT x='1' y='2'>A</QR>", "<BOX x='1'>B</BOX>", "<TEXT x=\"3\" y='4'>C</TEXT>", "<QR x='5' y='6'>D</QR>");
        String empty = page("! 0 200 200 240 1", "PW 500", "FORM", "PRINT");
        assertEquals(List.of(empty, empty,
                page("! 0 200 200 240 1", "PW 500", "TEXT 0 0 0 4 C", "FORM", "PRINT"),
                page("! 0 200 200 240 1", "PW 500", "BARCODE QR 5 6 M 2 U 0", "MA,D", "ENDQR", "FORM", "PRINT")),
                pages());
    }

    @Test
    public void paperOtherThanOneFeedsNoForm() {
        f_2.o(activity, PRINTER);
        // Any paper value other than "1" leaves FORM out of the page.
        TSTBtPrintHelper.paper = "0";
        print("<TEXT x='1' y='2'>A</TEXT>");
        assertEquals(List.of(page("! 0 200 200 240 1", "PW 500", "TEXT 0 0 1 2 A", "PRINT")), pages());
    }

    @Test
    public void printWithoutDataCallsNothingAndWithoutPortSendsNothing() {
        // An empty array yields no callback at all.
        print();
        assertEquals(List.of(), callbacks);

        // With no port open the callback still gets DONE, yet no page reaches the log.
        print("<TEXT x='1' y='2'>A</TEXT>");
        assertEquals(List.of(DONE), callbacks);
        assertEquals(List.of(), pages());
    }

    @Test
    public void deniedConnectPermissionStartsNoDiscovery() {
        shadowOf(adapter).setEnabled(true);
        module.setClientBlueToothActive(PRINTER);
        // Denying the connect permission ends the flow: no enable dialog or further request is
        // started, and discovery never begins.
        answerPermissions(activity, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void addressNoSearchFoundConnectsNothing() throws InterruptedException {
        search();
        // OTHER was never found by search, so bonding the printer afterwards connects nothing and
        // shows no toast.
        module.setClientConnection(OTHER);
        shadowOf(adapter.getRemoteDevice(PRINTER)).setBondState(BluetoothDevice.BOND_BONDED);
        radio(activity, about(BluetoothDevice.ACTION_BOND_STATE_CHANGED, PRINTER));
        // awaitToast gives null here only after its full two-second wait.
        assertNull(awaitToast());
        assertFalse(f_2.c());
    }
}
