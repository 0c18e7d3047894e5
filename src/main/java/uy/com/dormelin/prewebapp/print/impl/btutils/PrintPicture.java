package uy.com.dormelin.prewebapp.print.impl.btutils;

import android.graphics.Bitmap;
import android.graphics.Color;

// Conversion de imagenes a raster ESC/POS
public class PrintPicture {

    /**
     * The bitmap scaled to nWidth dots (rounded up to whole bytes) as one GS v 0 raster command,
     * nMode its m parameter. Pixels are read, not drawn, so that no Canvas is needed; a dark,
     * opaque pixel prints black.
     */
    public static byte[] POS_PrintBMP(Bitmap mBitmap, int nWidth, int nMode) {
        int width = (nWidth + 7) / 8 * 8;
        int height = Math.max(1, mBitmap.getHeight() * width / mBitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(mBitmap, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);

        int bytesPerRow = width / 8;
        byte[] data = new byte[8 + bytesPerRow * height];
        data[0] = 0x1d;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = (byte) nMode;
        data[4] = (byte) (bytesPerRow % 256);
        data[5] = (byte) (bytesPerRow / 256);
        data[6] = (byte) (height % 256);
        data[7] = (byte) (height / 256);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int gray = (Color.red(p) * 30 + Color.green(p) * 59 + Color.blue(p) * 11) / 100;
            if (Color.alpha(p) >= 128 && gray < 128) {
                data[8 + i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return data;
    }
}
