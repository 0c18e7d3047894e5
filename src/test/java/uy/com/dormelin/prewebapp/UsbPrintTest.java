/*
 * Drives the three USB printer types through Robolectric. Each test attaches a fake USB device to
 * the shadow UsbManager, stores the printer type in preferences, and triggers a test print or an
 * image print. It then compares the bytes that the shadow connection recorded. setUp resets the
 * printer state and empties the recorded transfers first, since that list is a static field that
 * would otherwise carry bytes from one test into the next. AW_USB and CITIZEN are asserted
 * straight after the call. XP_USB goes through the bound service's worker thread, so its checks
 * wait with TestSupport.await.
 */
package uy.com.dormelin.prewebapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.zj.usbsdk.UsbController;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** AW_USB (UsbController), CITIZEN (ESCPOSPrinter) and XP_USB (PosprinterService's USB port); a USB device is the printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingUsbConnection.class)
public class UsbPrintTest {
    /**
     * Expected byte count of the halfBlackPng image on AW_USB and XP_USB. It has the same shape as
     * the CITIZEN check below: 8 bytes of GS v 0 header, then bytes per row times rows, here 72 ×
     * 288.
     */
    private static final int RASTER = 8 + 72 * 288;

    /**
     * Kept so that a test can re-register the same device later with permission granted.
     */
    private UsbManager usbManager;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrinter();
        // transfers is reached through the class, so it is shared static state and must be emptied
        // before every test.
        TestSupport.RecordingUsbConnection.transfers.clear();
        usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Registers the device with the shadow manager. permission decides what hasPermission reports
     * for it. The device is returned so that the permission test can update it afterwards.
     */
    private UsbDevice attach(int vendorId, int productId, int interfaceClass, boolean permission) {
        UsbDevice device = TestSupport.usbDevice(vendorId, productId, interfaceClass);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private static void testPrint(String type) {
        // commit() stores the type synchronously, so the print that follows already reads the
        // chosen printer type.
        TestSupport.prefs().putString(SettingsActivity.KEY_PREF_PRINTER_TYPE, type).commit();
        TestSupport.testPrint();
    }

    /**
     * sent() joins all recorded transfers, as the 25000-byte test shows, so this is the total
     * number of bytes written since the last clear.
     */
    private static int sentLength() {
        return TestSupport.RecordingUsbConnection.sent().length;
    }

    @Test
    public void awUsbTestPrintAndImageReachTheTablePrinter() throws Exception {
        // The interface class is vendor-specific, not printer. AW_USB still finds this device,
        // while the same class with ids 0x1234/0x5678 fails in withNoPrinterAttachedNothingIsSent,
        // so it goes by the vendor/product pair.
        attach(0x0416, 0x5011, UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        testPrint("AW_USB");
        assertArrayEquals(TestSupport.receipt(), TestSupport.RecordingUsbConnection.sent());

        // Cleared so that the following length check counts only the image and not the receipt.
        TestSupport.RecordingUsbConnection.transfers.clear();
        TestSupport.webApp("AW_USB", null).printImage(TestSupport.halfBlackPng());
        // On AW_USB the image is the bare raster. There is no 3-byte alignment prefix as on
        // CITIZEN.
        assertEquals(RASTER, sentLength());
    }

    @Test
    public void awUsbRawUrlIsSentInTenThousandBytePiecesInOrder() throws Exception {
        attach(0x1cbe, 0x0003, UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        byte[] data = new byte[25000];
        for (int i = 0; i < data.length; i++) {
            // The values run from 1 to 251 and start again, e.g. i = 251 gives 1, so no byte is 0.
            // Because 251 does not divide 10000, the three pieces hold different patterns and a
            // swapped or repeated piece would fail the comparison.
            data[i] = (byte) (i % 251 + 1);
        }
        WebAppInterface webApp = TestSupport.webApp("AW_USB", null);
        // download serves the bytes and hands their URL to the lambda, which prints it as a raw
        // job.
        TestSupport.download(data, url -> webApp.printRawUrl(url, "PreWebApp-Test"));
        int[] sizes = TestSupport.RecordingUsbConnection.transfers.stream().mapToInt(t -> t.length).toArray();
        assertArrayEquals(new int[]{10000, 10000, 5000}, sizes);
        assertArrayEquals(data, TestSupport.RecordingUsbConnection.sent());
    }

    @Test
    public void awUsbAsksPermissionFirstAndPrintsOnceGranted() throws Exception {
        UsbDevice device = attach(0x0483, 0x5740, UsbConstants.USB_CLASS_VENDOR_SPEC, false);
        testPrint("AW_USB");
        // Without permission the first print only requests it and writes nothing.
        assertEquals(0, sentLength());

        // The broadcast alone does not change what hasPermission reports, so the shadow's
        // permission is granted first.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // Plays the system's reply to the permission request, carrying the device and the granted
        // flag.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbController.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Runs the main looper so that the receiver handles the broadcast and shows its toast
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Impresora conectada", ShadowToast.getTextOfLatestToast());
        testPrint("AW_USB");
        assertArrayEquals(TestSupport.receipt(), TestSupport.RecordingUsbConnection.sent());
    }

    @Test
    public void withNoPrinterAttachedNothingIsSent() {
        attach(0x1234, 0x5678, UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        testPrint("AW_USB");
        assertTrue(ShadowToast.showedToast("No se pudo conectar a la impresora"));

        // CITIZEN fails too: its stub connect looks for a printer-class interface, and this device
        // only has a vendor-specific one.
        testPrint("CITIZEN");
        assertEquals("No se pudo conectar a la impresora", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sentLength());
    }

    @Test
    public void citizenTestPrintAndImageReachTheUsbPrinter() throws Exception {
        attach(0x1d90, 0x2168, UsbConstants.USB_CLASS_PRINTER, true);
        testPrint("CITIZEN");
        assertArrayEquals(TestSupport.receipt(), TestSupport.RecordingUsbConnection.sent());

        TestSupport.RecordingUsbConnection.transfers.clear();
        TestSupport.webApp("CITIZEN", null).printImage(TestSupport.halfBlackPng());
        byte[] sent = TestSupport.RecordingUsbConnection.sent();
        // ESC a 1 (centre), then the GS v 0 header with mode 0 and a width of 70 bytes (low byte
        // 70, high byte 0).
        assertArrayEquals(new byte[]{0x1b, 0x61, 1, 0x1d, 0x76, 0x30, 0, 70, 0}, Arrays.copyOf(sent, 9));
        // 3 alignment bytes + 8 header bytes + 70 bytes per row × 280 rows.
        assertEquals(3 + 8 + 70 * 280, sent.length);
    }

    @Test
    public void xpUsbTestPrintAndImageReachTheUsbPrinter() throws Exception {
        attach(0x0fe6, 0x811e, UsbConstants.USB_CLASS_PRINTER, true);
        // XP_USB writes through PosprinterService's binder, so the service is bound before
        // printing.
        TestSupport.bindPosprinterService();
        testPrint("XP_USB");
        byte[] receipt = TestSupport.receipt();
        // The writes finish on the service's worker thread. The check waits for ESC @ (2 bytes)
        // plus the receipt, which arrive as two separate transfers.
        TestSupport.await(() -> sentLength() == 2 + receipt.length);
        assertArrayEquals(new byte[]{0x1b, 0x40}, TestSupport.RecordingUsbConnection.transfers.get(0));
        assertArrayEquals(receipt, TestSupport.RecordingUsbConnection.transfers.get(1));

        TestSupport.webApp("XP_USB", null).printImage(TestSupport.halfBlackPng());
        // transfers is not cleared here, so the total grows by another 2-byte ESC @ and the
        // raster.
        TestSupport.await(() -> sentLength() == 2 + receipt.length + 2 + RASTER);
    }
}
