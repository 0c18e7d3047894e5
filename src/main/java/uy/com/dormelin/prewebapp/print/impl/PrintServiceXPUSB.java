package uy.com.dormelin.prewebapp.print.impl;

import net.posprinter.posprinterface.UiExecute;

/**
 * XP printer on USB: PrintServiceXPBT's jobs through PosprinterService's USB port, to the first
 * attached USB printer.
 */
public class PrintServiceXPUSB extends PrintServiceXPBT {

    @Override
    protected void connectPort(UiExecute execute) {
        binder.connectUsbPort(execute);
    }
}
