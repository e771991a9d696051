/*
 * Host wiring for the fiscal printer stand-in under Robolectric: pair() bonds a Bluetooth device
 * with the printer's name, and this shadow of the app's RFCOMM socket (named in the test's
 * @Config) hands it the printer's streams, which any reader thread may use, and lets it connect
 * again after each close, as a new socket to a real printer would.
 */
package stubs;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Connects and closes without doing anything, so connect never fails and close leaves the shared
 * printer streams open, unlike Android's BluetoothSocket, whose close also closes its streams.
 */
@Implements(BluetoothSocket.class)
public class PrinterSocketShadow extends ShadowBluetoothSocket {

    private static FiscalPrinter printer;

    public static FiscalPrinter pair(String name) {
        printer = new FiscalPrinter();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return printer;
    }

    @Implementation
    protected void connect() {
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected InputStream getInputStream() {
        return printer.out;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return printer.in;
    }
}
