package uy.com.dormelin.prewebapp.print;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * A printer as PrintService drives it: setActivity, then setup, then any number of jobs, then
 * destroy.
 */
public interface IPrintService {
    void setup();

    void setActivity(Activity activity);

    Activity getActivity();

    void printBitMap(Bitmap bm);

    void printRaw(byte[] data);

    void destroy();
}
