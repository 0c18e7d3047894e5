/*
 * Drives the app's two Bluetooth printer types end to end under Robolectric and checks the exact
 * bytes the printer receives. Each test clears the static printer state, then installs a Recorder
 * as the output of the socket for PRINTER_ADDRESS, so anything the app writes after connecting
 * lands in printer. Jobs start from the main screen's test print or from the web page's interface.
 * AW_BT tests then wait for the connected toast and advance the main looper 3 s for the retry,
 * while XP_BT tests bind PosprinterService first.
 */
package uy.com.dormelin.prewebapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** AW_BT (BluetoothService) and XP_BT (PosprinterService's Bluetooth port); the shared RFCOMM socket is the printer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintTest {
    /**
     * ESC @, which XP_BT sends ahead of each job's bytes in these tests.
     */
    private static final byte[] INIT = {0x1b, 0x40};

    private BluetoothSocket socket;
    private final TestSupport.Recorder printer = new TestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrinter();
        // Uses the same address and service UUID as BluetoothService, so this is the socket the
        // app will connect.
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TestSupport.PRINTER_ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setOutputStream(printer);
    }

    private void choose(String type, String address) {
        TestSupport.prefs().putString(SettingsActivity.KEY_PREF_PRINTER_TYPE, type)
                .putString(SettingsActivity.KEY_PREF_PRINTER_BT, address).commit();
    }

    /** The app's own "connected" toast: shown only once the service counts the port as open. */
    private static void awaitConnected() throws InterruptedException {
        TestSupport.await(() -> "Impresora conectada".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** AW_BT connects on the first job and sends it on the retry 3 s later. */
    private void connectAndRetry() throws InterruptedException {
        awaitConnected();
        // Runs the 3 s AW_BT retry delay on the main looper's simulated clock instead of sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.writeBytes(part);
        }
        return all.toByteArray();
    }

    @Test
    public void testPrintSendsTheReceiptToTheChosenPrinterAfterConnecting() throws Exception {
        choose("AW_BT", "no-es-una-mac");
        TestSupport.testPrint();
        // An address that is not a MAC never connects, so the test print only shows this toast.
        assertEquals("La impresora no está conectada", ShadowToast.getTextOfLatestToast());

        choose("AW_BT", TestSupport.PRINTER_ADDRESS);
        TestSupport.testPrint();
        // The first job only starts the connection; nothing is written until the retry.
        assertEquals(0, printer.sent().length);
        connectAndRetry();
        assertArrayEquals(TestSupport.receipt(), printer.sent());
    }

    @Test
    public void printImageSendsInitRasterFeedAndCut() throws Exception {
        TestSupport.webApp("AW_BT", TestSupport.PRINTER_ADDRESS).printImage(TestSupport.halfBlackPng());
        connectAndRetry();

        byte[] sent = printer.sent();
        // GS v 0: 72 bytes a row (576 dots), 288 rows, left half black
        byte[] header = {0x1b, 0x40, 0x0a, 0x1d, 0x76, 0x30, 0, 72, 0, 32, 1};
        assertArrayEquals(header, Arrays.copyOf(sent, header.length));
        // 11 header bytes, then 72 × 288 raster bytes, then ESC J 30 (3), GS V 66 1 (4) and a
        // closing ESC @ (2).
        assertEquals(header.length + 72 * 288 + 3 + 4 + 2, sent.length);
        // The first byte of row 0 is eight black dots and its last byte eight white ones: the 4x2
        // image scaled to 576 dots is black up to dot 288.
        assertEquals((byte) 0xff, sent[header.length]);
        assertEquals(0, sent[header.length + 71]);
        assertArrayEquals(new byte[]{0x1b, 0x4a, 30, 0x1d, 0x56, 0x42, 1, 0x1b, 0x40},
                Arrays.copyOfRange(sent, sent.length - 9, sent.length));
    }

    @Test
    public void printRawUrlPrintsTheDownloadWithCookieAndUserAgent() throws Exception {
        byte[] raw = "hola\n".getBytes();
        WebAppInterface webApp = TestSupport.webApp("AW_BT", TestSupport.PRINTER_ADDRESS);
        Map<String, String> seen = TestSupport.download(raw, url -> webApp.printRawUrl(url, "PreWebApp-Test"));
        connectAndRetry();

        assertArrayEquals(raw, printer.sent());
        assertEquals("sesion=abc", seen.get("Cookie"));
        assertEquals("PreWebApp-Test", seen.get("User-Agent"));
    }

    @Test
    public void printImageUrlPrintsTheDownloadedImage() throws Exception {
        WebAppInterface webApp = TestSupport.webApp("AW_BT", TestSupport.PRINTER_ADDRESS);
        Map<String, String> seen = TestSupport.download(android.util.Base64.decode(TestSupport.halfBlackPng(), 0),
                url -> webApp.printImageUrl(url, "PreWebApp-Test"));
        connectAndRetry();

        // 3 for ESC @ and LF, 8 for the raster header, 72 × 288 raster bytes, and 9 for feed, cut
        // and ESC @.
        assertEquals(3 + 8 + 72 * 288 + 9, printer.sent().length);
        assertEquals("sesion=abc", seen.get("Cookie"));
        assertEquals("PreWebApp-Test", seen.get("User-Agent"));
    }

    @Test
    public void aRetryThatFindsItStillConnectingTriesAgain() throws Exception {
        choose("AW_BT", TestSupport.PRINTER_ADDRESS);
        // Holds connect so the first retry, 3 s later, finds the service still connecting; after
        // unblocking, the next retry sends the receipt.
        shadowOf(socket).blockConnect();
        TestSupport.testPrint();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(socket).unblockConnect();
        connectAndRetry();
        assertArrayEquals(TestSupport.receipt(), printer.sent());
    }

    @Test
    public void failedConnectionSendsNothing() throws Exception {
        choose("AW_BT", TestSupport.PRINTER_ADDRESS);
        shadowOf(socket).setConnectException(new IOException("sin impresora"));
        socket.close();
        TestSupport.testPrint();
        TestSupport.await(() -> "No se pudo conectar a la impresora".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Even after the retry delay, nothing reaches the socket.
        assertEquals(0, printer.sent().length);
    }

    @Test
    public void xpTestPrintMadeBeforeConnectingIsSentOnceConnected() throws Exception {
        TestSupport.bindPosprinterService();
        choose("XP_BT", TestSupport.PRINTER_ADDRESS);
        TestSupport.testPrint();

        // XP_BT puts ESC @ before the receipt, and the job made before the port opened arrives
        // exactly once.
        byte[] expected = concat(INIT, TestSupport.receipt());
        // Polls, because XP_BT writes from another thread.
        TestSupport.await(() -> printer.sent().length == expected.length);
        assertArrayEquals(expected, printer.sent());
    }

    @Test
    public void xpPrintImageSendsTheRaster() throws Exception {
        TestSupport.bindPosprinterService();
        WebAppInterface webApp = TestSupport.webApp("XP_BT", TestSupport.PRINTER_ADDRESS);
        awaitConnected();
        webApp.printImage(TestSupport.halfBlackPng());

        // ESC @ plus header plus raster, without the LF and the feed-and-cut tail that AW_BT adds.
        TestSupport.await(() -> printer.sent().length == 2 + 8 + 72 * 288);
        assertArrayEquals(new byte[]{0x1b, 0x40, 0x1d, 0x76, 0x30, 0, 72, 0, 32, 1}, Arrays.copyOf(printer.sent(), 10));
    }

    @Test
    public void anXpPrinterNotYetBoundCanBeReplaced() throws Exception {
        // PosprinterService is never bound here, so the XP_BT printer never connects. Switching to
        // AW_BT must still connect and print, and exactly one receipt reaches the socket.
        choose("XP_BT", TestSupport.PRINTER_ADDRESS);
        TestSupport.testPrint();
        choose("AW_BT", TestSupport.PRINTER_ADDRESS);
        TestSupport.testPrint();
        connectAndRetry();
        assertArrayEquals(TestSupport.receipt(), printer.sent());
    }

    @Test
    public void xpFailedConnectionSendsNothing() throws Exception {
        TestSupport.bindPosprinterService();
        shadowOf(socket).setConnectException(new IOException("sin impresora"));
        socket.close();
        choose("XP_BT", TestSupport.PRINTER_ADDRESS);
        TestSupport.testPrint();

        TestSupport.await(() -> "No se pudo conectar a la impresora".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, printer.sent().length);
    }
}
