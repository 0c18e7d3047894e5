/*
 * Prints through the Citizen ESCPOSPrinter SDK. Each print call makes a new ESCPOSPrinter,
 * connects it with mode 3 and no UsbDevice, sends the bitmap or raw bytes, then disconnects, so no
 * connection is kept between jobs. The instance in posPtr_USB is created by setup, has its context
 * refreshed by setActivity and is disconnected by destroy. connect and the toast helper read
 * activity, so setActivity must run before any print, as PrintService.configure does before setup.
 */
package uy.com.dormelin.prewebapp.print.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.widget.Toast;

import com.citizen.sdk.ESCPOSPrinter;

import uy.com.dormelin.prewebapp.R;
import uy.com.dormelin.prewebapp.print.IPrintService;

public class PrintServiceCT implements IPrintService {
    private Activity activity;

    //CITIZEN
    private ESCPOSPrinter posPtr_USB;
    private boolean conectado;

    @Override
    public void setup() {
        // A repeated setup keeps the existing instance. If activity is still null here, a later
        // setActivity supplies the context.
        if (posPtr_USB == null){
            posPtr_USB = new ESCPOSPrinter();
            if (activity != null){
                posPtr_USB.setContext(activity);
            }
        }
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
        // Keeps the held printer's context in step, since PrintService.configure only swaps the
        // activity when the type and name are unchanged.
        if (posPtr_USB != null){
            posPtr_USB.setContext(activity);
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void printBitMap(Bitmap bm) {
        //** Citizen **
        ESCPOSPrinter posPtr_ct = new ESCPOSPrinter();
        // A failed connect has already shown a toast, so the job is dropped with no retry.
        if (connect(posPtr_ct, 3, null)){
            posPtr_ct.printBitmap(bm, 560, 1, 33);
            posPtr_ct.disconnect();
        }
    }

    @Override
    public void printRaw(byte[] data) {
        ESCPOSPrinter posPtr_ct = new ESCPOSPrinter();
        if (connect(posPtr_ct, 3, null)){
            posPtr_ct.printData(data);
            posPtr_ct.disconnect();
        }
    }

    @Override
    public void destroy() {
        // Only the held instance is disconnected here; the per-job printers were disconnected
        // right after printing.
        disconnect(posPtr_USB);
    }

    //citizen***************************************************************
    private boolean connect(ESCPOSPrinter posPtr, int mode, UsbDevice dev) {
        int connectResult;

        if (posPtr == null) {
            toast("ESCPOSPrinter() : Instance is not created", Toast.LENGTH_LONG);
            return false;
        }

        // Resources come from activity, so activity must be non-null before any connect.
        toast(activity.getResources().getString(R.string.impresora_conectando), Toast.LENGTH_SHORT);

        // The context is set on every call because each per-job printer is a new instance.
        posPtr.setContext(activity);
        connectResult = posPtr.connect(mode, dev);
        // The SDK returns 0 for a successful connect; any other code is treated as a failure and
        // reported with a long toast.
        if (connectResult == 0) {
            toast(activity.getResources().getString(R.string.impresora_conectada), Toast.LENGTH_SHORT);
            return true;
        } else {
            toast(activity.getResources().getString(R.string.impresora_no_pudo_contectar), Toast.LENGTH_LONG);
            return false;
        }
    }

    private boolean disconnect(ESCPOSPrinter posPtr) {



        if (posPtr == null) {
            toast("ESCPOSPrinter() : Instance is not created", Toast.LENGTH_LONG);
            return false;
        }
        posPtr.disconnect();
        return false;
    }

    private boolean printerCheck(ESCPOSPrinter posPtr) {
        boolean rtn = false;
        String msg = "";
        int result = 0;
        int status = 0;

        if (posPtr == null) {
            msg += "\nESCPOSPrinter() : Instance is not created";
        } else {
            // status is read only when printerCheck returns 0. A status of 0 means no error;
            // otherwise each set bit among 0x10, 0x20 and 0x80 adds its line, e.g. 0x30 lists both
            // Cover Open and Paper Empty.
            result = posPtr.printerCheck();
            if (result == 0) {
                msg += "\nprinterCheck() : Success\n";

                status = posPtr.status();
                msg += "\nstatus() : ";

                if (status == 0) {
                    rtn = true;
                    msg += "\n\t * Normal ( No Error )";
                } else {
                    if ((status & 0x10) > 0)
                        msg += "\n\t * Cover Open";
                    if ((status & 0x20) > 0)
                        msg += "\n\t * Paper Empty";
                    if ((status & 0x80) > 0)
                        msg += "\n\t * Printer Offline";
                }
            } else
                msg += "\nprinterCheck() Error : " + result;
        }

        // Every branch above appends text, so the dialog is shown on each call.
        if (!msg.equals(""))
            alertDialog("printerCheck() & staus() result", msg);


        return rtn;
    }

    private void alertDialog(String title, String msg) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();


    }

    private void toast(String msg, int length) {
        // The application context is reached through activity, so activity must be set before any
        // toast.
        Toast.makeText(activity.getApplicationContext(), msg, length).show();
    }
}
