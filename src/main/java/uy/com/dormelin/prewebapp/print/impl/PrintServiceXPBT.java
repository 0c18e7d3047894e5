/*
 * Prints over Bluetooth through the PosprinterService. setup binds the service, and when the bind
 * completes connectToDevice opens the port through connectPort. printRaw caches each job in
 * dataCache; while not connected it starts a connect and returns, and the connect's success
 * callback sends the cached bytes. printBitMap converts the image to raw bytes and goes through
 * printRaw. sendDataByte writes an initialize command and then the job, and a failed write clears
 * connected so the next job reconnects.
 */
package uy.com.dormelin.prewebapp.print.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.DataForSendToPrinterPos80;

import uy.com.dormelin.prewebapp.MyApplication;
import uy.com.dormelin.prewebapp.R;
import uy.com.dormelin.prewebapp.print.IPrintService;
import uy.com.dormelin.prewebapp.print.impl.btutils.PrintPicture;

/**
 * Bluetooth printing through the bound PosprinterService. binder is static, set once the service
 * binds and cleared by destroy; while it is null connectToDevice does nothing.
 */
public class PrintServiceXPBT implements IPrintService {
    /**
     * Shared by every instance; PrintService.configure destroys the old service before making the
     * new one, so the new instance waits for its own bind.
     */
    public static IMyBinder binder;
    private Activity activity;

    private boolean connected = false;
    /**
     * Set while a connect is pending so repeated print calls don't start overlapping attempts.
     */
    private boolean connecting = false;

    /**
     * Holds one job only: a second printRaw before the connect succeeds replaces the first, and
     * only the latest is sent.
     */
    private byte[] dataCache;
    private String deviceName;

    public PrintServiceXPBT() {

    }

    public PrintServiceXPBT(String deviceName) {
        this.deviceName = deviceName;
    }


    @Override
    public void setup() {
        Intent intent = new Intent(MyApplication.getAppContext(), PosprinterService.class);
        // Binding is asynchronous, so binder may still be null when setup returns; a job printed
        // before the bind completes is cached and sent once onServiceConnected connects.
        MyApplication.getAppContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }



    ServiceConnection conn=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder= (IMyBinder) service;
            connectToDevice();
            Log.e("binder","connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("disbinder","disconnected");
        }
    };

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7:
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_no_pudo_contectar, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 4:
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectada, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 6: //impresora desconectada
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 5:

                    Toast.makeText(activity.getApplicationContext(), msg.getData()
                                    .getString("toast"), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 1:
                    break;
            }
        }
    };


    private void connectToDevice() {
        // A connect still pending sends the cached job itself when it succeeds.
        if(binder == null || connecting)  {
            return;
        }
        // Set before the asynchronous connect so calls arriving meanwhile return early above.
        connecting = true;
        Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectando, Toast.LENGTH_SHORT)
                .show();

        // Al conectar se envian los datos pendientes, si los hay
        connectPort(new UiExecute() {
                @Override
                public void onsucess () {
                    connecting = false;
                    connected = true;
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectada, Toast.LENGTH_SHORT)
                            .show();
                    // sendDataByte clears the cache first, so the cached job goes out once.
                    if (dataCache != null){
                        sendDataByte(dataCache);
                    }
                }

                @Override
                public void onfailed () {
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_no_pudo_contectar, Toast.LENGTH_SHORT)
                            .show();
                    // Both flags are cleared, so the next printRaw starts a fresh attempt.
                    connecting = false;
                    connected = false;
                }
        });

    }

    // The Bluetooth port at deviceName; PrintServiceXPUSB opens the USB one instead
    protected void connectPort(UiExecute execute) {
        // binder is non-null here because connectToDevice returns early when it is null.
        binder.connectBtPort(deviceName, execute);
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
        if (bm != null) {
            // Same width 576 and mode 0 that PrintServiceBT uses; a null bitmap prints nothing.
            printRaw(PrintPicture.POS_PrintBMP(bm, 576, 0));
        }
    }

    @Override
    public void printRaw(byte[] data) {
        // Cached before the connection check so a job that triggers a connect is sent from the
        // success callback.
        dataCache = data;

        // connected is cleared only by a failed connect or a failed write.
        if (!connected) {
            connectToDevice();
            return;
        }

        sendDataByte(data);



    }

    @Override
    public void destroy() {
        // binder is null until the service has bound.
        if (binder != null) {
            // Both callbacks are empty, so the disconnect result is ignored.
            binder.disconnectCurrentPort(new UiExecute() {
                @Override
                public void onsucess() {

                }

                @Override
                public void onfailed() {

                }
            });
        }
        // setup bound the service; the next service binds it again.
        MyApplication.getAppContext().unbindService(conn);
        // Cleared after unbinding so later calls see no binder until a new bind completes.
        binder = null;
    }

    private void sendDataByte(byte[] data) {
        // Cleared before writing, so a later connect success does not resend this job.
        dataCache = null;

        // The two writes are issued back to back with independent callbacks; the init command
        // precedes each job.
        binder.write(DataForSendToPrinterPos80.initializePrinter(), new UiExecute() {
            @Override
            public void onsucess() {

            }

            @Override
            public void onfailed() {
                // Failure only marks the link down so the next printRaw reconnects; this job is
                // not resent because dataCache was already cleared.
                connected = false;
                Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada, Toast.LENGTH_SHORT)
                        .show();
            }
        });

        binder.write(data, new UiExecute() {
            @Override
            public void onsucess() {

            }

            @Override
            public void onfailed() {
                connected = false;
                Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }


}
