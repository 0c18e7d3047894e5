package uy.com.dormelin.prewebapp;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/** Instantiate the interface and set the context */
public class WebAppInterface {
    Context mContext;

    /** Constructor que se instancia al momento que se crea la WebView */
    WebAppInterface(Context c) { mContext = c; }

    /** Este método se ejecuta directamente desde un script js de la app web*/
    @JavascriptInterface
    public String getConfig() {
        return ((WebActivity)this.mContext).getConfig();
    }

    @JavascriptInterface
    public void printImage(String imagen){

        Toast.makeText(this.mContext, "Imprimiendo ...", Toast.LENGTH_SHORT).show();

        if (mContext instanceof WebActivity) {
            ((WebActivity) mContext).printString(imagen);
        }
    }

    @JavascriptInterface
    public void printImageUrl(String url, String userAgent){

        Toast.makeText(this.mContext, "Imprimiendo ...", Toast.LENGTH_SHORT).show();

        if (mContext instanceof WebActivity) {
            ((WebActivity) mContext).printUrl(url,userAgent);
        }
    }

    @JavascriptInterface
    public void printRawUrl(String url, String userAgent){

        Toast.makeText(this.mContext, "Imprimiendo ...", Toast.LENGTH_SHORT).show();

        if (mContext instanceof WebActivity) {
            ((WebActivity) mContext).printUrlRaw(url,userAgent);
        }
    }

    @JavascriptInterface
    public void openConfig(){

        ((WebActivity)this.mContext).openConfig();
    }

    @JavascriptInterface
    public void setBackFunction(String functionName){

        ((WebActivity)this.mContext).setBackFunction(functionName);
    }

    /** Muestra un Toast desde la web*/
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
}
