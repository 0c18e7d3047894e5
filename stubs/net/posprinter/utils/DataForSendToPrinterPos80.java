/*
 * Stand-in for the Xprinter SDK (net.posprinter), which no registry serves: the one ESC/POS
 * command that the project sends.
 */
package net.posprinter.utils;

public class DataForSendToPrinterPos80 {
    // ESC @
    public static byte[] initializePrinter() {
        return new byte[]{0x1b, 0x40};
    }
}
