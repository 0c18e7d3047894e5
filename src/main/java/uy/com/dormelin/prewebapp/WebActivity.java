/*
 * Hosts a WebView that loads the URL stored in preferences and applies the zoom, cache, cookie and
 * window preferences. It registers WebAppInterface under the JavaScript name WebApp, whose methods
 * call back into this activity to read config, print, set a back handler or close. Printing uses
 * the PrintService singleton, which is configured here from the extras sent by MainActivity. Links
 * to the app's own origin stay in the WebView; others open in an external app. A load error blanks
 * the page and offers a retry that restarts the activity.
 */
package uy.com.dormelin.prewebapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import uy.com.dormelin.prewebapp.print.PrintService;

public class WebActivity extends AppCompatActivity {

    private WebView         webView;
    private String printType;
    private String printName;
    private String backFunction;
    private String appUrl;
    private boolean imprimirWebApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras, printType and printName stay null and PrintService is not configured
        // here.
        if(extras !=null) {
            printType = extras.getString("printType");
            printName = extras.getString("printName");

            if (extras.getBoolean("fullscreen")){
                // requestWindowFeature has to happen before setContentView below, or Android
                // rejects it.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Status bar color requires API 21; argb(192,0,0,0) is black at about 75%
                    // opacity (192 out of 255).
                    getWindow().setStatusBarColor(Color.argb(192,0,0,0));
                }
            }

            imprimirWebApp = extras.getBoolean("imprimirWebApp");

            PrintService.getInstance().configure(this,printType,printName);
        }

        setContentView(R.layout.activity_web);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // URL
        String  url = preferences.getString(SettingsActivity.KEY_PREF_URL,null);
        appUrl = url;
        // Zoom is stored as a string and defaults to "100"; a value such as "150" sets text zoom
        // to 150%, while 0 and 100 leave the WebView default.
        int zoom = Integer.parseInt(preferences.getString(SettingsActivity.KEY_PREF_ZOOM,"100"));


        this.webView = this.findViewById(R.id.webView);
        this.webView.setWebViewClient(new MyWebViewClient());
        this.webView.setWebChromeClient(new WebChromeClient());
        // JavaScript is needed both for the WebApp interface and for the javascript: URLs used by
        // onBackPressed.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        if ( zoom != 0 && zoom != 100){
            this.webView.getSettings().setTextZoom(zoom);
        }
        // Habilitación de la interfaz javascript
        this.webView.addJavascriptInterface(new WebAppInterface(this), "WebApp");

        // When on, the cache is cleared on every launch of this activity.
        if ( preferences.getBoolean(SettingsActivity.KEY_PREF_CLEAR_CACHE,false)){
            this.webView.clearCache(true);
        }

        if ( preferences.getBoolean(SettingsActivity.KEY_PREF_CLEAR_COOKIES,false)){
            // Removes all WebView cookies, which are also what the print downloads forward to the
            // server.
            CookieManager.getInstance().removeAllCookie();
        }

        // Cleared on each creation, so a page must call setBackFunction again after a restart.
        backFunction = null;
        this.webView.loadUrl(url);
    }

    // Back function
    @Override
    public void onBackPressed() {

        // If the page registered a function name, back runs it in the page; for example "volver"
        // becomes "javascript:volver()". Otherwise the default finishes this activity.
        if ( backFunction != null){
            webView.loadUrl("javascript:" + backFunction + "()");

        } else {
            super.onBackPressed();
        }

    }

    /**
     * With on true the given bits are ORed into the window flags; with on false only those bits
     * are cleared and the others are kept.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    // retornar configuracion
    public String  getConfig(){

        // Returns text like {"imprimirWebApp":true}, or an empty string if building the JSON
        // fails.
        try {
            JSONObject config = new JSONObject();
            config.put("imprimirWebApp",imprimirWebApp);
            return config.toString();
        }catch (JSONException e){
            return "";
        }

    }

    // descargar bitmap
    private Bitmap downloadUrl(String strUrl, String cookie, String userAgent) throws IOException {

        // Sends the WebView's cookie and the page's user agent, so the server sees the same
        // session. Any failure is rethrown as IOException, and the stream is closed in finally.
        // decodeStream returns null for data that is not an image.
        InputStream in = null;
        try {
            URL url = new URL(strUrl);


            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Cookie",cookie);
            conn.setRequestProperty("User-Agent",userAgent);

            conn.connect();

            in = conn.getInputStream();

            return BitmapFactory.decodeStream(in);

        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
    // descargar datos crudos
    private byte[] downloadUrlRaw(String strUrl, String cookie, String userAgent) throws IOException {

        InputStream in = null;
        try {
            URL url = new URL(strUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestProperty("Cookie",cookie);
            conn.setRequestProperty("User-Agent",userAgent);

            conn.connect();

            in = conn.getInputStream();
            // Copies the whole response in 1024-byte chunks until read returns -1, keeping the
            // bytes exactly as received.
            byte[] buffer = new byte[1024];
            int len1 = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len1 = in.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, len1);
            }
            baos.flush();

            return baos.toByteArray();

        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    public static String getCookieFromAppCookieManager(String cookieUrl) throws MalformedURLException {

        CookieManager mCookieManager = CookieManager.getInstance();
        if (mCookieManager == null) {
            return null;
        }

        URL url = new URL(cookieUrl);
        // Cookies are looked up by host only; a malformed URL throws before the lookup.
        return mCookieManager.getCookie(url.getHost());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // interfaz JS - WebAppInterface
    ////////////////////////////////////////////////////////////////////////////////////////////
    public void printString(String imagen){

        PrintService printService = PrintService.getInstance();
        // Expects base64 image data from the page; decodeByteArray yields null if the bytes are
        // not a decodable image.
        byte[] decodedBytes = Base64.decode(imagen, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        printService.printImage(bitmap);
    }

    public void printUrl(String url, String userAgent){

        // Called through the JavaScript bridge, which WebView runs off the UI thread. Any
        // exception, including a failed download or cookie lookup, ends in the failure toast.
        try {

            String cookie = getCookieFromAppCookieManager(url);

            PrintService printService = PrintService.getInstance();
            Bitmap image = downloadUrl(url,cookie,userAgent);
            printService.printImage(image);

        }catch (Exception e){
            Toast.makeText(this, R.string.impresion_fallida, Toast.LENGTH_SHORT).show();
        }
    }

    public void printUrlRaw(String url, String userAgent){

        try {

            String cookie = getCookieFromAppCookieManager(url);

            PrintService printService = PrintService.getInstance();
            byte[] data = downloadUrlRaw(url,cookie,userAgent);
            printService.printRaw(data);

        }catch (Exception e){
            Toast.makeText(this, R.string.impresion_fallida, Toast.LENGTH_SHORT).show();
        }
    }

    public void setBackFunction(String function){

        // A null or empty name removes the handler, so back returns to default behavior.
        if (function != null && !function.equals("")){
            backFunction = function;
        } else {
            backFunction = null;
        }
    }

    // utiles
    public void openConfig (){
        // Only finishes this activity, which returns to whatever screen started it.
        finish();
    }

    ////////////////////////////
    // Cliente web
    ////////////////////////////
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Solo el origen de la app web se abre aqui, junto a la interfaz WebApp;
            // los demas sitios se abren en el navegador
            Uri target = Uri.parse(url), app = Uri.parse(appUrl);
            if ((target.getScheme() + "://" + target.getAuthority())
                    .equalsIgnoreCase(app.getScheme() + "://" + app.getAuthority())) {
                view.loadUrl(url);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, target));
            }
            return true;
        }

        // On receiving error on page load..
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description,
                                    String failingUrl) {

            // Stop loading other web page.
            try { webView.stopLoading(); } catch (Exception e) {}

            // Cleaning
            webView.loadUrl("about:blank");

            // Before the dialog appears, loading is stopped and the page is replaced with
            // about:blank. Retry finishes the activity and starts it again with the same intent,
            // so the original extras and printer settings are reused.
            AlertDialog alertDialog = new AlertDialog.Builder(WebActivity.this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Revise su conexión a Internet y reintente.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Reintentar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Close this activity
                            finish();

                            // Restart it with the same intent
                            Intent intent = getIntent();
                            startActivity(intent);
                        }
                    });
            alertDialog.show();
            // Called after the dialog is shown; the page has already been blanked at this point.
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }
    }
}
