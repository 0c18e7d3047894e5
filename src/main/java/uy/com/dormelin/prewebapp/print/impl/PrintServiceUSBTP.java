package uy.com.dormelin.prewebapp.print.impl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zj.usbsdk.UsbController;

import java.util.Arrays;

import uy.com.dormelin.prewebapp.R;
import uy.com.dormelin.prewebapp.print.IPrintService;
import uy.com.dormelin.prewebapp.print.impl.btutils.PrintPicture;

/**
 * Prints to a USB printer through UsbController. connected, usbCtrl and dev are static, so every
 * instance shares one connection state.
 */
public class PrintServiceUSBTP implements IPrintService {
    private Activity activity;
    private String deviceName;

    //util
    private int nPaperWidth = 576;

    private boolean waiting = false;
    private int nMode = 0;

    //USB
    static boolean connected = false;
    static UsbController usbCtrl;
    static UsbDevice dev;

    //Handler para los mensajes de conexion/desconexion del USB
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    connected = true; //indico que estoy conectado
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectada, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 1: //impresora desconectada
                    connected = false;//indico que me desconecte
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada, Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }
    };


    // Pares vendorId / productId de las impresoras USB reconocidas
    private int[][] u_infor = new int[][]{
            {0x1cbe, 0x0003},
            {0x1cb0, 0x0003},
            {0x0483, 0x5740},
            {0x0493, 0x8760},
            {0x0416, 0x5011},
            {0x0416, 0xaabb},
            {0x1659, 0x8965},
            {0x0483, 0x5741},
    };

    public PrintServiceUSBTP(){

    }

    @Override
    public void setup() {
        usbCtrl = new UsbController(activity, mHandler);
    }

    // Busca en los dispositivos conectados el primero que se encuentre en una lista (u_infor)
    // de vendorID productID y pide permisos sobre el dispositivo para interactuar con él.
    // Si lo encuentra y tiene permiso directamente conecta.
    private void connectToDevice() {

        Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectando, Toast.LENGTH_SHORT)
                .show();
        // The previous controller is closed and reused, or created anew if disconnected() cleared
        // it.
        connected = false; //desconecto la impresora de forma manual
        if (usbCtrl != null) {
            usbCtrl.close();
        } else {
            usbCtrl = new UsbController(activity, mHandler);
        }

        // The first row with an attached device wins, in table order.
        for (int i = 0; i < u_infor.length; i++) {
            dev = usbCtrl.getDev(u_infor[i][0], u_infor[i][1]);
            if (dev != null) {
                break;
            }
        }
        if (dev != null) {
            // Without permission a request is made and connected stays false, so the current job
            // is dropped; a later job prints once connected is set.
            if (!usbCtrl.isHasPermission(dev))
                usbCtrl.getPermission(dev);
            else {
                connected = true;
            }
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.impresora_no_pudo_contectar, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void printBitMap(Bitmap bm) {

        if (!connected) {
            connectToDevice();
        }

        if (!connected) {
            return;
        }
        sendBitmapToPrinter(bm);
    }

    @Override
    public void printRaw(byte[] data) {

        if (!connected) {
            connectToDevice();
        }

        if (!connected) { //veo si me conecte de nuevo para imprimir, sino no tengo como seguir
            Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // Data over 10000 bytes is sent in 10000-byte pieces; e.g. 25000 bytes gives ceil(2.5) = 3
        // sends starting at 0, 10000 and 20000, the last one of 5000 bytes.
        if (data.length > 10000){
            // Se envia en bloques de 10000 bytes
            double totalBytes = data.length;
            int bytesPerSend = 10000;
            double pieces = Math.ceil(totalBytes/bytesPerSend);
            int startIndex = 0;
            int endIndex = bytesPerSend;
            for (int i = 0; i < (int)pieces; i++) {
                byte[] piece = Arrays.copyOfRange(data, startIndex, Math.min(endIndex, data.length));

                usbCtrl.sendByte(piece, dev);
                startIndex = endIndex;
                endIndex = startIndex + bytesPerSend;
            }
        }else{
            usbCtrl.sendByte(data, dev);
        }
        // Every job ends disconnected, so the next one searches for the device again.
        disconnected();
    }

    private void sendBitmapToPrinter(Bitmap bm) {

        if (bm != null) {
            byte[] imageByte = PrintPicture.POS_PrintBMP(bm, nPaperWidth, nMode);

            usbCtrl.sendByte(imageByte, dev);
            disconnected();
        }
    }

    private void disconnected() {
        // Closes the controller and then drops it, so connectToDevice builds a fresh one next
        // time.
        destroy();
        connected = false;
        usbCtrl = null;
        Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada, Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void destroy() {
        if (usbCtrl != null) {
            usbCtrl.close();
        }
    }
}
