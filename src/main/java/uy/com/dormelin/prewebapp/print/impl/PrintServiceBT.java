package uy.com.dormelin.prewebapp.print.impl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import uy.com.dormelin.prewebapp.R;
import uy.com.dormelin.prewebapp.print.IPrintService;
import uy.com.dormelin.prewebapp.print.impl.btutils.BluetoothService;
import uy.com.dormelin.prewebapp.print.impl.btutils.Command;
import uy.com.dormelin.prewebapp.print.impl.btutils.PrintPicture;
import uy.com.dormelin.prewebapp.print.impl.btutils.PrinterCommand;

/**
 * Prints over classic Bluetooth through BluetoothService. deviceName must be a Bluetooth MAC
 * address, otherwise connectToDevice only shows its toast.
 */
public class PrintServiceBT implements IPrintService {
    private Activity activity;

    //util
    private int nPaperWidth = 576;

    private boolean waiting = false; //booleano utilizado para no programar varios reintentos mientras se conecta

    //Blue tooth
    private int nMode = 0;
    private BluetoothService mService = null;

    /**
     * Built at field initialization, so it is bound to the looper of the thread creating this
     * object; every toast here needs activity set.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: // cambio de estado
                    break;
                case 4:          //impresora encontrada
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectada, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 5:
                    Toast.makeText(activity.getApplicationContext(), msg.getData()
                                    .getString("toast"), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 6: //impresora desconectada
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 7:     //impresora no puede conectarse
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_no_pudo_contectar, Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }
    };


    private String deviceName;

    public PrintServiceBT(){

    }

    public PrintServiceBT(String deviceName){
        this.deviceName = deviceName;
    }

    // Inicializamos el servicio de bluetooth
    @Override
    public void setup() {
        // setActivity must run before setup, since both the handler and BluetoothService use the
        // activity.
        mService = new BluetoothService(activity,mHandler);
    }

    // Conecta al dispositivo especificado (no es un scan)
    private void connectToDevice(){
            Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectando, Toast.LENGTH_SHORT)
                    .show();
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Invalid addresses are skipped with no further message after the "connecting" toast.
            if (BluetoothAdapter.checkBluetoothAddress(deviceName)) {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceName);
                mService.connect(device);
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
        // Si estamos desconectados (estado 0 o 1), intentamos conectarnos a la impresora
        if (mService.getState() == BluetoothService.STATE_NONE
            ||mService.getState() == BluetoothService.STATE_LISTEN) {
            connectToDevice();
        }

        // Conectando: se reintenta mas tarde
        if (mService.getState() == BluetoothService.STATE_CONNECTING) {
            // waiting allows only one delayed retry at a time; a call made while one is pending
            // returns without printing its own job.
            if (!waiting) {
                waiting = true;
                // new Handler() uses the calling thread's looper. After 3000 ms MyRunnable
                // re-enters through PrintService, which checks the state again and may schedule
                // another retry, since the retry clears waiting first.
                new Handler().postDelayed(new MyRunnable(bm) {
                    @Override
                    public void run() {
                        waiting = false;
                        super.run();
                    }
                }, 3000);
            }
            return;
        }
        // Ya no estamos conectando
        waiting = false;
        sendBitmapToPrinter(bm);
    }

    @Override
    public void printRaw(byte[] data) {
        // Si estamos desconectados (estado 0 o 1), intentamos conectarnos a la impresora
        if (mService.getState() == BluetoothService.STATE_NONE
                ||mService.getState() == BluetoothService.STATE_LISTEN) {
            connectToDevice();
        }

        // Conectando: se reintenta mas tarde
        if (mService.getState() == BluetoothService.STATE_CONNECTING) {
            if (!waiting) {
                waiting = true;
                new Handler().postDelayed(new MyRunnable(data) {
                    @Override
                    public void run() {
                        waiting = false;
                        super.run();
                    }
                }, 3000);
            }
            return;
        }
        // Ya no estamos conectando
        waiting = false;
        SendDataByte(data);
    }

    private void sendBitmapToPrinter(Bitmap bm) {
        if (bm != null) {
            // Sent in order: init, line feed, image, feed by 30, cut, init again. Each piece
            // checks for STATE_CONNECTED on its own, so a drop mid-job skips the rest with one
            // toast per piece.
            byte[] imageByte = PrintPicture.POS_PrintBMP(bm, nPaperWidth, nMode);
            SendDataByte(Command.ESC_Init);
            SendDataByte(Command.LF);
            SendDataByte(imageByte);
            SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(30));
            SendDataByte(PrinterCommand.POS_Set_Cut(1));//corte
            SendDataByte(PrinterCommand.POS_Set_PrtInit());
        }
    }

    @Override
    public void destroy() {
        // mService is null until setup has run.
        if (mService != null){
            mService.stop();
        }
    }

    /**
     * Send data
     */
    private void SendDataString(String data) {

        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(activity, R.string.not_connected,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (data.length() > 0) {
            try {
                mService.write(data.getBytes("GBK"));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

    }

    private void SendDataByte(byte[] data) {

        // Solo se envia si el estado es conectado (3)
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(activity, R.string.not_connected,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        mService.write(data);

    }
}
