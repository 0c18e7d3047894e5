/*
 * Launches WebActivity under Robolectric with a stored URL and intent extras. Each test checks one
 * part of its behaviour: how it sets up the WebView and the window, which links stay in the
 * WebView, what happens on a load error, what the back key does, and the JavaScript object it
 * registers as WebApp. Every test builds a fresh activity through launch. Preferences such as zoom
 * or clearing cookies are committed before launch so that the activity already sees them while it
 * is created.
 */
package uy.com.dormelin.prewebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * Loaded by every launch. It is also the base that the navigation test compares other URLs
     * against.
     */
    private static final String URL = "http://127.0.0.1/app";

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrinter();
        // The activity loads the URL from this preference, not from the intent.
        TestSupport.prefs().putString(SettingsActivity.KEY_PREF_URL, URL).commit();
    }

    /**
     * setup() runs the activity through create, start and resume, so the page load and the window
     * flags are in place when it returns.
     */
    private WebActivity launch(boolean fullscreen, boolean imprimirWebApp) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("printType", "NINGUNA").putExtra("fullscreen", fullscreen)
                .putExtra("imprimirWebApp", imprimirWebApp);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static WebView webView(WebActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static WebAppInterface webApp(WebActivity activity) {
        // The object registered under the JavaScript name WebApp, so the tests call it directly,
        // as the page would.
        return (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("WebApp");
    }

    @Test
    public void loadsTheUrlWithJavaScriptZoomAndTranslucentStatusBar() {
        // The zoom is stored as the text "150" and comes back as text zoom 150, so the activity
        // parses it into an int.
        TestSupport.prefs().putString(SettingsActivity.KEY_PREF_ZOOM, "150").commit();
        WebActivity activity = launch(false, true);

        assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertEquals(150, webView(activity).getSettings().getTextZoom());
        // Black at alpha 192, so the status bar stays partly see-through.
        assertEquals(Color.argb(192, 0, 0, 0), activity.getWindow().getStatusBarColor());
        // getConfig reports the imprimirWebApp extra as JSON.
        assertEquals("{\"imprimirWebApp\":true}", webApp(activity).getConfig());
    }

    @Test
    public void fullscreenClearsCookiesAndLeavesZoomAtOneHundred() {
        // Set before launch so that the cleared-cookies preference can be seen to remove it.
        CookieManager.getInstance().setCookie(URL, "sesion=1");
        TestSupport.prefs().putString(SettingsActivity.KEY_PREF_ZOOM, "100")
                .putBoolean(SettingsActivity.KEY_PREF_CLEAR_COOKIES, true).commit();
        WebActivity activity = launch(true, false);

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(CookieManager.getInstance().getCookie(URL));
        assertEquals(100, webView(activity).getSettings().getTextZoom());
        assertEquals("{\"imprimirWebApp\":false}", webApp(activity).getConfig());
    }

    @Test
    public void onlyTheAppsOriginOpensInTheWebView() {
        WebActivity activity = launch(false, false);
        WebView webView = webView(activity);
        // A URL on the same host and path is loaded in place and becomes the last loaded URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/app/caja");
        assertEquals("http://127.0.0.1/app/caja", shadowOf(webView).getLastLoadedUrl());

        // A URL on another host is not loaded; the last URL stays unchanged.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://otro.example/pagina");
        assertEquals("http://127.0.0.1/app/caja", shadowOf(webView).getLastLoadedUrl());
        // Instead, the other host's URL is sent out in an intent as its data.
        assertEquals(Uri.parse("https://otro.example/pagina"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void loadErrorOffersRetryThatRestartsTheScreen() {
        WebActivity activity = launch(false, false);
        // The four-argument error callback is called directly. The activity answers with an Error
        // dialog and blanks the page with about:blank.
        shadowOf(webView(activity)).getWebViewClient().onReceivedError(webView(activity), -2, "sin red", URL);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("about:blank", shadowOf(webView(activity)).getLastLoadedUrl());
        // Retry finishes this activity and starts its own intent again, so the screen reloads from
        // scratch.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work left pending after the click before checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backCallsThePageFunctionUntilItIsCleared() {
        WebActivity activity = launch(false, false);
        // While a back function name is set, back runs it in the page instead of closing.
        webApp(activity).setBackFunction("volver");
        activity.onBackPressed();
        assertEquals("javascript:volver()", shadowOf(webView(activity)).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // An empty name clears it, and back finishes the activity again.
        webApp(activity).setBackFunction("");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showToastAndOpenConfig() {
        WebActivity activity = launch(false, false);
        webApp(activity).showToast("Hola");
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());

        // Opening the settings finishes this activity.
        webApp(activity).openConfig();
        assertTrue(activity.isFinishing());
    }
}
