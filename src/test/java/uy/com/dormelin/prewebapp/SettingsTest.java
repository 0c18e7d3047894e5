/*
 * Checks SettingsActivity's preference screen. Each summary shows its stored value or the chosen
 * entry's label. The Bluetooth and admin password preferences follow the printer type and the
 * admin flag. The Bluetooth preference picks a paired device through DeviceListActivity and stores
 * its address. Enabled states are checked again after new commits without relaunching, so the
 * screen must follow preference changes while open.
 */
package uy.com.dormelin.prewebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private PreferenceFragment launch(SettingsActivity activity) {
        // Lets the fragment transaction run so the fragment is attached under android.R.id.content
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void summariesShowValuesAndEntriesFollowPrinterTypeAndAdminLogin() {
        TestSupport.prefs().putString(SettingsActivity.KEY_PREF_URL, "http://127.0.0.1/app")
                .putString(SettingsActivity.KEY_PREF_ZOOM, "120")
                .putString(SettingsActivity.KEY_PREF_PRINTER_TYPE, "AW_USB").commit();
        PreferenceFragment settings = launch(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        Preference bluetooth = settings.findPreference(SettingsActivity.KEY_PREF_PRINTER_BT);
        Preference password = settings.findPreference(SettingsActivity.KEY_PREF_ADMINPASS);

        assertEquals("http://127.0.0.1/app", settings.findPreference(SettingsActivity.KEY_PREF_URL).getSummary());
        assertEquals("120", settings.findPreference(SettingsActivity.KEY_PREF_ZOOM).getSummary());
        assertEquals("USB", settings.findPreference(SettingsActivity.KEY_PREF_PRINTER_TYPE).getSummary());
        // With these prefs, the block-keyboard preference starts disabled.
        assertFalse(settings.findPreference(SettingsActivity.KEY_PREF_BLOCK_KEYBOARD).isEnabled());
        assertFalse(bluetooth.isEnabled());
        assertFalse(password.isEnabled());

        // Both Bluetooth types enable the address preference as soon as the type is committed.
        for (String type : new String[]{"AW_BT", "XP_BT"}) {
            TestSupport.prefs().putString(SettingsActivity.KEY_PREF_PRINTER_TYPE, type).commit();
            assertTrue(type, bluetooth.isEnabled());
        }
        TestSupport.prefs().putString(SettingsActivity.KEY_PREF_PRINTER_TYPE, "XP_USB").commit();
        assertFalse(bluetooth.isEnabled());
        // The summary follows the type change too, showing XP_USB's label.
        assertEquals("XP USB", settings.findPreference(SettingsActivity.KEY_PREF_PRINTER_TYPE).getSummary());

        TestSupport.prefs().putBoolean(SettingsActivity.KEY_PREF_ADMIN_LOGIN, true).commit();
        assertTrue(password.isEnabled());
    }

    @Test
    public void choosingAPairedDeviceStoresItsAddress() {
        // ShadowBluetoothDevice creates a device for an address without hardware.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(TestSupport.PRINTER_ADDRESS);
        shadowOf(printer).setName("Impresora");
        // There is one bonded device, so the picker's row 0 is this printer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        TestSupport.prefs().putString(SettingsActivity.KEY_PREF_PRINTER_TYPE, "AW_BT").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference bluetooth = launch(activity).findPreference(SettingsActivity.KEY_PREF_PRINTER_BT);

        // Calls the click listener directly; it must start the picker for a result.
        bluetooth.getOnPreferenceClickListener().onPreferenceClick(bluetooth);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is built from the very intent settings sent, then its first row is clicked.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        list.getListView().performItemClick(null, 0, 0);

        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Hands the picker's result back to settings as the activity result; settings must save
        // the address and show it as the summary.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals(TestSupport.PRINTER_ADDRESS, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(SettingsActivity.KEY_PREF_PRINTER_BT, null));
        assertEquals(TestSupport.PRINTER_ADDRESS, bluetooth.getSummary());
    }
}
