/*
 * Exercises the main screen under Robolectric. It covers labels and button states built from the
 * saved settings, the Entrar button and auto start opening WebActivity with the print settings as
 * extras, the settings menu with and without the admin password dialog, and SpinnerDialog. Each
 * test resets the static printer state and commits its prefs before launch() so the new activity
 * sees them.
 */
package uy.com.dormelin.prewebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrinter();
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume, so views and menu are
        // ready.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void withoutSettingsAskForTheUrlAndDisableBothButtons() {
        MainActivity activity = launch();

        // With no URL saved, the label shows this marker and neither button can be used.
        assertEquals("[FALTA SETEAR URL]", ((TextView) activity.findViewById(R.id.txtURL)).getText().toString());
        assertFalse(activity.findViewById(R.id.btnEntrar).isEnabled());
        assertFalse(activity.findViewById(R.id.btnPrintTest).isEnabled());
    }

    @Test
    public void showsUrlAndPrinterAndEntrarOpensTheWebApp() {
        TestSupport.prefs().putString(SettingsActivity.KEY_PREF_URL, "http://127.0.0.1/app")
                .putString(SettingsActivity.KEY_PREF_PRINTER_TYPE, "AW_USB")
                .putBoolean(SettingsActivity.KEY_PREF_FULLSCREEN, true).commit();
        MainActivity activity = launch();

        assertEquals("http://127.0.0.1/app", ((TextView) activity.findViewById(R.id.txtURL)).getText().toString());
        // The printer type AW_USB is shown by its label, not its key.
        assertEquals("USB", ((TextView) activity.findViewById(R.id.txtImpresora)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnPrintTest).isEnabled());
        assertTrue(activity.findViewById(R.id.btnEntrar).performClick());

        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The printer type and the fullscreen flag pass to WebActivity as extras; imprimirWebApp
        // is true when the app is opened from this button.
        assertEquals("AW_USB", web.getStringExtra("printType"));
        assertTrue(web.getBooleanExtra("imprimirWebApp", false));
        assertTrue(web.getBooleanExtra("fullscreen", false));
    }

    @Test
    public void autoStartOpensTheWebAppAtLaunch() {
        TestSupport.prefs().putString(SettingsActivity.KEY_PREF_URL, "http://127.0.0.1/app")
                .putBoolean(SettingsActivity.KEY_PREF_AUTO_START_URL, true).commit();

        Intent web = shadowOf(launch()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The default is true here, so a false result means auto start puts the extra in
        // explicitly as false.
        assertFalse(web.getBooleanExtra("imprimirWebApp", true));
    }

    @Test
    public void settingsOpenAtOnceWithoutAdminLogin() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);

        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adminLoginOpensSettingsOnlyForTheRightPassword() {
        TestSupport.prefs().putBoolean(SettingsActivity.KEY_PREF_ADMIN_LOGIN, true)
                .putString(SettingsActivity.KEY_PREF_ADMINPASS, "secreto").commit();
        MainActivity activity = launch();

        answerPassword(activity, "otra");
        // A wrong password starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        EditText field = answerPassword(activity, "secreto");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Twenty characters are typed, and the field keeps only password_max_length of them, so
        // the check needs that value below 20.
        field.setText("12345678901234567890");
        assertEquals(activity.getResources().getInteger(R.integer.password_max_length), field.getText().length());
    }

    private EditText answerPassword(MainActivity activity, String password) {
        // Each call opens the dialog anew through the menu. Idling shows it, and idling after OK
        // lets its result start the next activity.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The password field is the first child of the AlertDialog's custom view panel.
        EditText field = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        field.setText(password);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return field;
    }

    @Test
    public void spinnerDialogIsANonCancelableSpinner() {
        MainActivity activity = launch();
        // Shown through the activity's fragment manager; idle lets the fragment transaction run
        // before the dialog is looked up.
        new SpinnerDialog().show(activity.getFragmentManager(), "spinner");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must not be cancelable, and it shows this fixed message.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Spinning..", shadowOf((ProgressDialog) dialog).getMessage().toString());
    }
}
