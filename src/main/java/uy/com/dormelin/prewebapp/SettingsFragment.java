/*
 * Builds the settings screen from the preferences XML and keeps each summary in step with its
 * stored value. It also enables or disables dependent entries. It listens for preference changes
 * from onCreate until onDestroy; each change refreshes the summary of the changed entry and, for
 * the printer type or admin login keys, the enabled states. Clicking the Bluetooth printer entry
 * opens the device picker, whose result is handled by SettingsActivity.
 */
package uy.com.dormelin.prewebapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener  {


    private static final int SYNC_REQUEST_CODE  = 44;
    private static final int CLEAR_REQUEST_CODE = 45;
    private static final int EXPORT_REQUEST_CODE = 46;

    private static final String TAG = "PreWebApp_SettingsFragment";

    protected Preference mPrinterBT;
    protected Preference mPrinterType;
    protected Preference mURL;
    protected Preference mAdminPass;

    /**
     * Set from the preference screen in onCreate and used for every read in this class.
     */
    protected SharedPreferences mSharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Save a reference to the SharedPreferences object
        mSharedPreferences = getPreferenceScreen().getSharedPreferences();

        // Register a listener for shared preferences
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // URL Preference
        mURL = findPreference(SettingsActivity.KEY_PREF_URL);
        // mURL must be assigned before the first updateSummary call, because updateSummary
        // dereferences mURL on every call.
        updateSummary(mURL);

        // Zoom Preference
        Preference zoomPref = findPreference(SettingsActivity.KEY_PREF_ZOOM);
        updateSummary(zoomPref);

        // Printer types Preference
        mPrinterType = findPreference(SettingsActivity.KEY_PREF_PRINTER_TYPE);
        updateSummary(mPrinterType);

        // Printer BT Preference
        mPrinterBT = findPreference(SettingsActivity.KEY_PREF_PRINTER_BT);
        // mPrinterBT is still null during the earlier updateSummary calls, which is why
        // updateSummary checks it for null.
        updateSummary(mPrinterBT);

        mPrinterBT.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Request code 1 is passed but SettingsActivity.onActivityResult does not check
                // it.
                final int request_code = 1;
                Intent searchDevicesIntent = new Intent(getActivity(), DeviceListActivity.class);

                // Started through the host activity, so the result goes to
                // SettingsActivity.onActivityResult and not to this fragment.
                getActivity().startActivityForResult(searchDevicesIntent,request_code);

                return true;
            }
        });

         //Admin password
        mAdminPass = findPreference(SettingsActivity.KEY_PREF_ADMINPASS);

        // block keyboard
        Preference keyboardPref = findPreference(SettingsActivity.KEY_PREF_BLOCK_KEYBOARD);
        // The keyboard blocking entry is always shown disabled.
        keyboardPref.setEnabled(false);

        // Runs after all preference references are set, because it uses mPrinterType, mPrinterBT
        // and mAdminPass.
        setPrinterStuff();
    }

    public void onDestroy(){
        super.onDestroy();
        // Unregisters the listener that was registered in onCreate, so no callbacks reach a
        // destroyed fragment.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        updateSummary(pref);

        // Only these two keys change enabled states; every other key just updates its summary.
        if (key.equals(SettingsActivity.KEY_PREF_PRINTER_TYPE) || key.equals(SettingsActivity.KEY_PREF_ADMIN_LOGIN)){
            setPrinterStuff();
        }
    }

    /**
     * The Bluetooth entry is enabled only when the printer type equals the value at index 2 or 4
     * of the values array, which therefore needs at least five entries. The admin password entry
     * is editable only while admin login is on.
     */
    private void setPrinterStuff(){

        // Printer BT check
        Resources resources = getResources();
        String[] arrayImpresoras = resources.getStringArray(R.array.pref_printer_types_values);

        String impresora = mSharedPreferences.getString(mPrinterType.getKey(), resources.getString(R.string.pref_printer_type_default));
        if ( impresora.equals(arrayImpresoras[2]) || impresora.equals(arrayImpresoras[4])){
            mPrinterBT.setEnabled(true);
        } else {
            mPrinterBT.setEnabled(false);
        }

        // Admin Pass
        if (mSharedPreferences.getBoolean(SettingsActivity.KEY_PREF_ADMIN_LOGIN,false)){
            mAdminPass.setEnabled(true);
        } else {
            mAdminPass.setEnabled(false);
        }
    }

    /**
     * The summary is the stored text for the URL, zoom and Bluetooth entries, or an empty string
     * if unset. For the printer type, the stored value is mapped to its display name by matching
     * index; with no match the summary is left as it was.
     */
    private void updateSummary(Preference pref) {

        // Set summary to be the user-description for the selected value
        if (pref.getKey().equals(mURL.getKey())){

            pref.setSummary(mSharedPreferences.getString(mURL.getKey(), ""));

        } else  if (pref.getKey().equals(SettingsActivity.KEY_PREF_ZOOM)){

            pref.setSummary(mSharedPreferences.getString(SettingsActivity.KEY_PREF_ZOOM, ""));

        } else  if (mPrinterBT != null && pref.getKey().equals(mPrinterBT.getKey())){

            pref.setSummary(mSharedPreferences.getString(mPrinterBT.getKey(), ""));

        } else if (pref.getKey().equals(mPrinterType.getKey())) {

            Resources resources = getResources();
            String[] arrayImpresorasNombre = resources.getStringArray(R.array.pref_printer_types);
            String[] arrayImpresoras = resources.getStringArray(R.array.pref_printer_types_values);

            String impresora = mSharedPreferences.getString(mPrinterType.getKey(), resources.getString(R.string.pref_printer_type_default));

            for (int i = 0; i < arrayImpresoras.length; i++){
                if (arrayImpresoras[i].equals(impresora) ){
                    pref.setSummary(arrayImpresorasNombre[i]);
                }
            }
        }
    }

}
