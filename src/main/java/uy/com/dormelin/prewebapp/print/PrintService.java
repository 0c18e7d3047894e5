package uy.com.dormelin.prewebapp.print;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import uy.com.dormelin.prewebapp.print.impl.PrintServiceBT;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceCT;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceUSBTP;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceXPBT;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceXPUSB;

/**
 * Single entry point for printing; the type constants below choose which implementation configure
 * builds.
 */
public class PrintService {
    public final static String PRINTER_CT = "CITIZEN";
    public final static String PRINTER_USB_TP = "AW_USB";
    public final static String PRINTER_BT = "AW_BT";
    public final static String PRINTER_XP_BT = "XP_BT";
    public final static String PRINTER_XP_USB = "XP_USB";
    // El servicio de impresion. Se mantiene una unica instancia (singleton).
    private IPrintService printService;

    private static PrintService singleton;
    private PrintService(){
        // Nada que hacer
    }

    public static PrintService getInstance(){
        if (singleton == null){
            singleton = new PrintService();
        }
        return singleton;
    }

    private String currentType;
    private String currentName;

    // Se configura el servicio. Si el tipo no cambia solo se actualiza la activity,
    // si cambia se destruye el servicio anterior y se crea uno nuevo del tipo indicado.
    public void configure(Activity activity, String type, String name){
        // type must not be null. A new device name builds a new service too.
        if (printService != null && type.equals(currentType) && TextUtils.equals(name, currentName)) {
            if (printService.getActivity() != activity){
                // Simplemente actualizamos la activity (para poder mostrar Toast)
                printService.setActivity(activity);
            }
        } else {
            // Creamos o recreamos la impresora usando el modo especificado
            currentName = name;
            currentType = type;
            // The previous service is destroyed before the new one takes its place.
            if (printService != null){
                printService.destroy();
            }
            if (currentType.equals(PRINTER_BT)) {
                printService = new PrintServiceBT(name);
            } else if (currentType.equals(PRINTER_CT)) {
                printService = new PrintServiceCT();
            } else if (currentType.equals(PRINTER_USB_TP)) {
                printService = new PrintServiceUSBTP();
            } else if (currentType.equals(PRINTER_XP_BT)) {
                printService = new PrintServiceXPBT(name);
            } else if (currentType.equals(PRINTER_XP_USB)) {
                printService = new PrintServiceXPUSB();
            } else {
                // Sin impresora: no queda ningun servicio, tampoco el destruido
                printService = null;
                return;
            }
            // The activity is set before setup because implementations use it there; BT and USB
            // pass it to their controllers.
            printService.setActivity(activity);
            printService.setup();
        }
    }

    /**
     * printImage and printRaw need the last configure to be with one of the known types; until
     * then printService is null.
     */
    public void printImage(Bitmap bm) {
        printService.printBitMap(bm);
    }

    public void printRaw(byte[] data) {
        printService.printRaw(data);
    }
}
