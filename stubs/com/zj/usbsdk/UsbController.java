/*
 * Stand-in for the USB printer SDK (com.zj.usbsdk) that PrintServiceUSBTP was written for, which
 * no registry serves: the members that the project calls, over Android's USB host API. The other
 * stand-ins in stubs/ reach their USB printers through it too.
 */
package com.zj.usbsdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

public class UsbController {
    public static final String ACTION_USB_PERMISSION = "com.zj.usbsdk.USB_PERMISSION";
    private static final int TIMEOUT_MS = 3000;

    private final Context context;
    private final Handler handler;
    private final UsbManager manager;
    private BroadcastReceiver receiver;
    private UsbDeviceConnection connection;
    private UsbInterface claimed;
    private UsbEndpoint out;

    public UsbController(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    // The attached device with these ids, or null
    public UsbDevice getDev(int vendorId, int productId) {
        for (UsbDevice dev : manager.getDeviceList().values()) {
            if (dev.getVendorId() == vendorId && dev.getProductId() == productId) {
                return dev;
            }
        }
        return null;
    }

    // The first attached device with a printer-class interface, or null
    public UsbDevice getPrinter() {
        for (UsbDevice dev : manager.getDeviceList().values()) {
            for (int i = 0; i < dev.getInterfaceCount(); i++) {
                if (dev.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    return dev;
                }
            }
        }
        return null;
    }

    public boolean isHasPermission(UsbDevice dev) {
        return manager.hasPermission(dev);
    }

    // Asks the user for the device; the handler hears 0 once granted and 1 when a device is detached
    public void getPermission(UsbDevice dev) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                        handler.sendEmptyMessage(1);
                    } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        handler.sendEmptyMessage(0);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(receiver, filter);
        }
        manager.requestPermission(dev, PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
    }

    /**
     * Opens the device on first use, claims the interface that has a bulk OUT endpoint and writes
     * there; false when any of it fails.
     */
    public boolean sendByte(byte[] data, UsbDevice dev) {
        if (connection == null) {
            for (int i = 0; i < dev.getInterfaceCount() && out == null; i++) {
                UsbInterface intf = dev.getInterface(i);
                for (int e = 0; e < intf.getEndpointCount(); e++) {
                    UsbEndpoint ep = intf.getEndpoint(e);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        out = ep;
                        claimed = intf;
                    }
                }
            }
            connection = out == null ? null : manager.openDevice(dev);
            if (connection == null || !connection.claimInterface(claimed, true)) {
                close();
                return false;
            }
        }
        return connection.bulkTransfer(out, data, data.length, TIMEOUT_MS) == data.length;
    }

    public void close() {
        if (connection != null) {
            connection.releaseInterface(claimed);
            connection.close();
            connection = null;
        }
        out = null;
        claimed = null;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
