/*
 * Hosts SettingsFragment and defines the preference keys that the other activities use to read
 * settings. The fragment starts the Bluetooth device picker from this activity, so its result
 * arrives in onActivityResult here, which stores the chosen device address under the printer
 * Bluetooth key.
 */
package uy.com.dormelin.prewebapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity {

    public static final String KEY_PREF_URL         = "pref_server";
    public static final String KEY_PREF_ZOOM        = "pref_zoom";
    public static final String KEY_PREF_FULLSCREEN  = "pref_fullscreen";

    public static final String KEY_PREF_PRINTER_TYPE    = "pref_printer_type";
    public static final String KEY_PREF_PRINTER_BT   = "pref_printer_bluetooth";

    public static final String KEY_PREF_AUTO_START_URL  = "pref_auto_start_url";

    public static final String KEY_PREF_ADMINPASS       = "pref_adminpassword";
    public static final String KEY_PREF_ADMIN_LOGIN     = "pref_admin_login";

    public static final String KEY_PREF_BLOCK_KEYBOARD  = "pref_block_keyboard";

    public static final String KEY_PREF_CLEAR_CACHE     = "pref_clear_cache";
    public static final String KEY_PREF_CLEAR_COOKIES   = "pref_clear_cookies";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the whole content area with the preference fragment.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK is handled, and the request code is not checked, so any successful result
        // is read as a device address.
        if (resultCode == Activity.RESULT_OK) {
            // Get the device address chosen in DeviceListActivity

            Bundle extras = data.getExtras();
            resetPreferenceValue(KEY_PREF_PRINTER_BT,extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        }
    }

    private void resetPreferenceValue(String key, String value){

        // commit writes synchronously, and change listeners such as the fragment's are notified so
        // its summary can show the new address.
        SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        sharedPrefEditor.putString(key,value);
        sharedPrefEditor.commit();
    }

}
