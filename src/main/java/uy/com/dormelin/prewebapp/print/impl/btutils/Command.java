/*
 * Fixed ESC/POS sequences: a printer reset (ESC @) and one line feed.
 */
package uy.com.dormelin.prewebapp.print.impl.btutils;

// Comandos ESC/POS simples
public class Command {
    public static final byte[] ESC_Init = new byte[]{0x1b, 0x40};
    public static final byte[] LF = new byte[]{0x0a};
}
