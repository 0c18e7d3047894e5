/*
 * Stand-in for the Xprinter SDK (net.posprinter), which no registry serves: what PosprinterService's
 * binder offers. One port is open at a time; connecting closes the one before.
 */
package net.posprinter.posprinterface;

public interface IMyBinder {
    void connectBtPort(String bluetoothAddress, UiExecute execute);

    // The first attached USB printer
    void connectUsbPort(UiExecute execute);

    void write(byte[] data, UiExecute execute);

    void disconnectCurrentPort(UiExecute execute);
}
