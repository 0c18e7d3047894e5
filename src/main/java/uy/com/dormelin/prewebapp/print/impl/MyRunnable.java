package uy.com.dormelin.prewebapp.print.impl;

import android.graphics.Bitmap;

import uy.com.dormelin.prewebapp.print.PrintService;

//Runnable para reintentar la impresion (imagen o datos crudos) tras una espera
class MyRunnable implements Runnable{
    private Bitmap bm;
    private byte[] data;

    public MyRunnable(Bitmap _bm) {
        bm = _bm;
    }

    public MyRunnable(byte[] _data) {
        data = _data;
    }

    /**
     * Goes through the singleton, so a retry uses whichever service is configured when it runs; a
     * bitmap wins over data.
     */
    @Override
    public void run() {
        if (bm != null) {
            PrintService.getInstance().printImage(bm);
        } else {
            PrintService.getInstance().printRaw(data);
        }
    }

}
