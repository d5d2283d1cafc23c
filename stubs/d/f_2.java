// Stand-in for the printer maker's SDK class d.f_2, written from this module's calls alone. It
// builds one CPCL page, a command a line; the printer is a device and is not rebuilt: sending a
// page writes it, whole, to the Android log at info level under the tag "f_2".
package d;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class f_2 {
    public static final String d = "TEXT";
    public static final String e = "CENTER";
    public static final String f = "BARCODE";

    private static final String TAG = "f_2";
    /** Address of the open printer port, or null while none is open. */
    private static volatile String port;
    private static StringBuilder page = new StringBuilder();

    /** Opens the printer port at the address: 0 when opened, -1 for an invalid address. */
    public static int o(Context context, String mac) {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            return -1;
        }
        port = mac;
        return 0;
    }

    public static boolean c() {
        return port != null;
    }

    /** Closes the port; false when none was open. */
    public static boolean n() {
        boolean wasOpen = port != null;
        port = null;
        return wasOpen;
    }

    public static void p(String offset, String hRes, String vRes, String height, String qty) {
        page = new StringBuilder();
        line("! " + offset + " " + hRes + " " + vRes + " " + height + " " + qty);
    }

    public static void d(String width) {
        line("PW " + width);
    }

    public static void a(String align) {
        line(align);
    }

    public static void h(String cmd, String font, String size, String x, String y, String text) {
        line(cmd + " " + font + " " + size + " " + x + " " + y + " " + text);
    }

    public static void f(String cmd, String x, String y, String model, String unit, String data) {
        line(cmd + " QR " + x + " " + y + " M " + model + " U " + unit);
        line("MA," + data);
        line("ENDQR");
    }

    public static void b() {
        line("FORM");
    }

    /** Ends the page and sends it to the open port. */
    public static void e() throws IOException {
        if (port == null) {
            throw new IOException("printer port is not open");
        }
        line("PRINT");
        Log.i(TAG, page.toString());
    }

    private static void line(String command) {
        page.append(command).append("\r\n");
    }
}
