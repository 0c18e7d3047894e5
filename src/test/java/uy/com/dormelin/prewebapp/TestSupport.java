/*
 * Gathers the helpers the Robolectric tests lean on. Static printer state is cleared through
 * reflection and field writes. Jobs are started the way users start them, through a fresh
 * MainActivity or WebActivity. Asynchronous results are awaited by pumping the main looper. Output
 * is captured by Recorder for a Bluetooth socket and by the RecordingUsbConnection shadow for USB
 * bulk transfers, while download serves a body over local HTTP for the URL printing paths.
 */
package uy.com.dormelin.prewebapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;
import android.util.Base64;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.posprinter.service.PosprinterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import uy.com.dormelin.prewebapp.print.PrintService;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceXPBT;

/** What the tests share: settings, a fresh printer singleton, waiting for worker threads. */
final class TestSupport {
    /**
     * Used both as the socket's device and as the saved printer address, so the app connects to
     * the socket the test records.
     */
    static final String PRINTER_ADDRESS = "00:11:22:33:44:55";

    private TestSupport() {
    }

    /**
     * Callers must commit() the returned editor; nothing is saved before that.
     */
    static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** The app keeps its printer in statics; each test starts with none configured. */
    static void resetPrinter() throws Exception {
        // singleton is private, hence the reflection; as a static field, set() takes null as its
        // target.
        Field singleton = PrintService.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // The XP binder is static too; clearing it keeps one test's bound service from reaching
        // the next.
        PrintServiceXPBT.binder = null;
    }

    /** Runs the main looper until the condition holds, giving worker threads time. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds with a 10 ms sleep each, about five seconds. Idling the main
        // looper each round delivers messages and toasts posted by worker threads.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check, so a condition met during the final sleep still passes.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** The main screen's test print with the printer in the settings. */
    static void testPrint() {
        // A new activity per call reads the prefs as they are at that moment.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btnPrintTest).performClick();
    }

    /** The page's "WebApp" interface in a WebActivity opened for this printer. */
    static WebAppInterface webApp(String type, String name) {
        // In these tests, printName carries the printer's Bluetooth address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("printType", type).putExtra("printName", name);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        return (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("WebApp");
    }

    /** The host's part of binding: PosprinterService's own binder answers bindService. */
    static void bindPosprinterService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PosprinterService.class);
        // Robolectric answers bindService for this component with the service's real binder;
        // without it, the XP service is never bound.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PosprinterService.class),
                Robolectric.buildService(PosprinterService.class, intent).create().get().onBind(intent));
    }

    static byte[] receipt() throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("My_receipt.bin")) {
            return in.readAllBytes();
        }
    }

    /** A 4x2 PNG, left half black, right half white, as base64. */
    static String halfBlackPng() {
        // Scaled to 576 dots wide, this 4x2 image becomes 288 rows, black up to dot 288 in every
        // row.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 2; y++) {
                bitmap.setPixel(x, y, x < 2 ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Serves body on 127.0.0.1 with a cookie set for it while job runs with its URL; returns the
     * Cookie and User-Agent that the download sent.
     */
    static Map<String, String> download(byte[] body, Consumer<String> job) throws IOException {
        Map<String, String> seen = new HashMap<>();
        // Port 0 lets the system choose a free port; the URL below reads the real one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the first value of each header is kept; a missing header is stored as null.
            seen.put("Cookie", exchange.getRequestHeaders().getFirst("Cookie"));
            seen.put("User-Agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ticket";
            // The cookie is set in the WebView cookie store, so the download sends it only if the
            // app reads cookies from there.
            CookieManager.getInstance().setCookie(url, "sesion=abc");
            job.accept(url);
        } finally {
            // The server stops as soon as job returns, so the download must finish inside job.
            server.stop(0);
        }
        return seen;
    }

    /** Stands for the Bluetooth printer: keeps what is written to the socket. */
    static class Recorder extends PipedOutputStream {
        /**
         * Writes are kept here rather than passed to a pipe, so the stream needs no connected
         * reader.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        /**
         * Synchronized because the app writes from its worker thread while the test reads sent().
         */
        @Override
        public synchronized void write(int b) {
            bytes.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            bytes.write(b, off, len);
        }

        synchronized byte[] sent() {
            return bytes.toByteArray();
        }
    }

    /** A USB device with one interface of the given class and a bulk IN and OUT endpoint. */
    static UsbDevice usbDevice(int vendorId, int productId, int interfaceClass) {
        // Endpoint 0x81 has the IN direction bit set and 0x01 is OUT, both bulk with 64-byte
        // packets.
        UsbInterface intf = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new Parcelable[]{intf});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Stands for the USB printer: keeps each bulk transfer, in order. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Static, so transfers from every shadowed connection gather in one list; it is
         * synchronized on itself because writers run on worker threads.
         */
        static final List<byte[]> transfers = new ArrayList<>();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            synchronized (transfers) {
                // Copies only length bytes, since buffer can be longer than the transfer;
                // returning length reports every byte sent.
                transfers.add(Arrays.copyOf(buffer, length));
            }
            return length;
        }

        static byte[] sent() {
            // Joins the transfers in the order they were made.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            synchronized (transfers) {
                for (byte[] transfer : transfers) {
                    all.writeBytes(transfer);
                }
            }
            return all.toByteArray();
        }
    }
}
