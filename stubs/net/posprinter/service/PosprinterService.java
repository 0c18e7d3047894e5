/*
 * Stand-in for the Xprinter SDK (net.posprinter), which no registry serves: the bound service
 * whose binder opens a Bluetooth (RFCOMM) or USB port and writes to it. The port work runs on a
 * thread of its own; every UiExecute is answered on the main thread.
 */
package net.posprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zj.usbsdk.UsbController;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.UiExecute;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PosprinterService extends Service {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private OutputStream port;
    private Closeable portCloser;

    private interface PortTask {
        void run() throws IOException;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    private class MyBinder extends Binder implements IMyBinder {
        @Override
        public void connectBtPort(final String bluetoothAddress, UiExecute execute) {
            run(execute, new PortTask() {
                @Override
                public void run() throws IOException {
                    closePort();
                    BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothAddress)
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                    portCloser = socket;
                    socket.connect();
                    port = socket.getOutputStream();
                }
            });
        }

        @Override
        public void connectUsbPort(UiExecute execute) {
            run(execute, new PortTask() {
                @Override
                public void run() throws IOException {
                    closePort();
                    final UsbController usb = new UsbController(PosprinterService.this, null);
                    final UsbDevice printer = usb.getPrinter();
                    if (printer == null || !usb.isHasPermission(printer)) {
                        throw new IOException("no USB printer to use");
                    }
                    portCloser = new Closeable() {
                        @Override
                        public void close() {
                            usb.close();
                        }
                    };
                    port = new OutputStream() {
                        @Override
                        public void write(int b) throws IOException {
                            write(new byte[]{(byte) b});
                        }

                        @Override
                        public void write(byte[] data) throws IOException {
                            if (!usb.sendByte(data, printer)) {
                                throw new IOException("USB write failed");
                            }
                        }
                    };
                }
            });
        }

        @Override
        public void write(final byte[] data, UiExecute execute) {
            run(execute, new PortTask() {
                @Override
                public void run() throws IOException {
                    if (port == null) {
                        throw new IOException("no port open");
                    }
                    port.write(data);
                }
            });
        }

        @Override
        public void disconnectCurrentPort(UiExecute execute) {
            run(execute, new PortTask() {
                @Override
                public void run() throws IOException {
                    closePort();
                }
            });
        }
    }

    private void closePort() throws IOException {
        port = null;
        if (portCloser != null) {
            Closeable closer = portCloser;
            portCloser = null;
            closer.close();
        }
    }

    private void run(final UiExecute execute, final PortTask task) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    task.run();
                    ok = true;
                } catch (IOException | RuntimeException e) {
                    ok = false;
                }
                final boolean success = ok;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            execute.onsucess();
                        } else {
                            execute.onfailed();
                        }
                    }
                });
            }
        });
    }
}
