package uy.com.dormelin.prewebapp.print.impl.btutils;

// Comandos ESC/POS con parametros
public class PrinterCommand {

    // ESC @: inicializa la impresora
    public static byte[] POS_Set_PrtInit() {
        return new byte[]{0x1b, 0x40};
    }

    // ESC J n: imprime y avanza el papel n puntos
    public static byte[] POS_Set_PrtAndFeedPaper(int feed) {
        return new byte[]{0x1b, 0x4a, (byte) feed};
    }

    // GS V 66 n: avanza n puntos y corta el papel
    public static byte[] POS_Set_Cut(int cut) {
        return new byte[]{0x1d, 0x56, 0x42, (byte) cut};
    }
}
