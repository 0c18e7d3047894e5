/*
 * Opens an RFCOMM socket to one device on a worker thread and writes raw bytes to it from the
 * caller's thread. The state and the socket/stream pair are guarded by the object's lock, and
 * every transition goes through setState so the handler sees it. connect must come first, because
 * write drops data unless the state is STATE_CONNECTED.
 */
package uy.com.dormelin.prewebapp.print.impl.btutils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Connexion RFCOMM (puerto serie) con una impresora Bluetooth. Tells its handler 1 on each state
 * change (state in arg1), 4 once connected, 6 when a write fails and 7 when the connection could
 * not be made.
 */
public class BluetoothService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final Handler mHandler;
    private int mState = STATE_NONE;
    private BluetoothSocket mSocket;
    private OutputStream mOutStream;

    public BluetoothService(Context context, Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        // arg1 carries the new state; arg2 is unused at -1.
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    // Conecta en un hilo propio; el estado queda en "conectando" hasta que termina
    public synchronized void connect(final BluetoothDevice device) {
        // Closes any previous socket first, so only one connection is open at a time.
        stop();
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    connected(socket, socket.getOutputStream());
                } catch (IOException e) {
                    // socket is still null if creating it failed; close skips null.
                    close(socket);
                    setState(STATE_NONE);
                    mHandler.sendEmptyMessage(7);
                }
            }
        }).start();
    }

    private synchronized void connected(BluetoothSocket socket, OutputStream out) {
        mSocket = socket;
        mOutStream = out;
        setState(STATE_CONNECTED);
        mHandler.sendEmptyMessage(4);
    }

    public synchronized void write(byte[] out) {
        // Bytes written before the connection completes, or after it dropped, are discarded
        // without any message.
        if (mState != STATE_CONNECTED) {
            return;
        }
        try {
            mOutStream.write(out);
            mOutStream.flush();
        } catch (IOException e) {
            // A failed write tears the connection down, back to STATE_NONE, before reporting 6.
            stop();
            mHandler.sendEmptyMessage(6);
        }
    }

    public synchronized void stop() {
        close(mSocket);
        mSocket = null;
        mOutStream = null;
        // Only posts a state message when the state actually changes, so stopping an idle service
        // sends nothing.
        if (mState != STATE_NONE) {
            setState(STATE_NONE);
        }
    }

    private static void close(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // ya cerrado
            }
        }
    }
}
