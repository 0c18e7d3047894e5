/*
 * Stand-in for the Citizen ESC/POS SDK that PrintServiceCT was written for, which no registry
 * serves: the members that the project calls, for a USB printer (connect mode 3) through
 * com.zj.usbsdk.UsbController.
 */
package com.citizen.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.zj.usbsdk.UsbController;

import uy.com.dormelin.prewebapp.print.impl.btutils.PrintPicture;

public class ESCPOSPrinter {
    public static final int CMP_SUCCESS = 0;
    public static final int CMP_E_CONNECTED = 1001;
    public static final int CMP_E_DISCONNECT = 1002;
    public static final int CMP_PORT_USB = 3;
    public static final int CMP_STS_PRINTEROFF = 0x80;

    private Context context;
    private UsbController usb;
    private UsbDevice device;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * USB only: the given device, or the first attached USB printer. Without permission it asks
     * for it and fails; a later connect succeeds once it is granted.
     */
    public int connect(int type, UsbDevice dev) {
        disconnect();
        if (type != CMP_PORT_USB) {
            return CMP_E_CONNECTED;
        }
        usb = new UsbController(context, null);
        device = dev != null ? dev : usb.getPrinter();
        if (device != null && usb.isHasPermission(device)) {
            return CMP_SUCCESS;
        }
        if (device != null) {
            usb.getPermission(device);
        }
        disconnect();
        return CMP_E_CONNECTED;
    }

    public int printData(byte[] data) {
        if (usb == null) {
            return CMP_E_DISCONNECT;
        }
        return usb.sendByte(data, device) ? CMP_SUCCESS : CMP_E_DISCONNECT;
    }

    // alignment as ESC a (0 left, 1 centre, 2 right); the image as a plain raster, whatever mode asks
    public int printBitmap(Bitmap bitmap, int width, int alignment, int mode) {
        int result = printData(new byte[]{0x1b, 0x61, (byte) alignment});
        return result != CMP_SUCCESS ? result : printData(PrintPicture.POS_PrintBMP(bitmap, width, 0));
    }

    public void disconnect() {
        if (usb != null) {
            usb.close();
            usb = null;
        }
    }

    public int printerCheck() {
        return usb != null ? CMP_SUCCESS : CMP_E_DISCONNECT;
    }

    // Only what is known without reading the printer back: offline when not connected
    public int status() {
        return usb != null ? 0 : CMP_STS_PRINTEROFF;
    }
}
