/*
 * Start screen that loads the stored preferences into fields, shows the configured URL and
 * printer, and enables or disables its buttons to match. It then launches WebActivity with the
 * printer settings as extras, or SettingsActivity, which may be behind a password prompt.
 * setearDatos runs in both onCreate and onResume, so values changed in settings are shown again on
 * return. When the auto-start preference is on, the web screen opens right after creation.
 * imprimirImagen sends the bytes of an asset file, unchanged, to the shared PrintService as a test
 * print.
 */
package uy.com.dormelin.prewebapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import uy.com.dormelin.prewebapp.print.PrintService;

public class MainActivity extends AppCompatActivity {

    private static final String     TAG = "MainActivity";

    // data
    private String printType;
    private String printName;
    private String adminPass;
    private boolean adminLoginDisabled;
    private boolean fullscreen;
    private boolean imprimirWebApp;
    private boolean autoUrl;

    /**
     * Declared but never assigned in this class.
     */
    private ProgressDialog progress;

    // intent
    private Intent mCommIntent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must run before the autoUrl check below, because it is what sets autoUrl; before it runs
        // the field still holds its default false.
        setearDatos();

        if (autoUrl){
            // openWeb does not use its View argument; the root view is passed only to fit the
            // signature used by layout click handlers.
            openWeb(getWindow().getDecorView().getRootView());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch this repeats the read done in onCreate; on return from SettingsActivity
        // it refreshes the labels, the button states and every field passed to WebActivity.
        setearDatos();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {

            // Either opens settings directly or shows the password dialog, depending on the flag
            // loaded by setearDatos.
            promptAdminCredentials();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * adminLoginDisabled is the negation of KEY_PREF_ADMIN_LOGIN, which defaults to false, so
     * until admin login is switched on settings open with no prompt.
     */
    private void promptAdminCredentials(){

        // Sin login de administrador la configuracion se abre sin pedir clave
        if (adminLoginDisabled){
            openSettings(null);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.settings);

        final EditText input = new EditText(this);
        input.setHint(getResources().getString(R.string.password_hint));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The typed password is capped at the length given by the password_max_length integer
        // resource.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Exact, case-sensitive match against the stored password, or the resource default
                // if none was saved; any other text just closes the dialog without opening
                // settings.
                if  (input.getText().toString().equals(adminPass)){
                    openSettings(null);
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    public void openWeb(View view){

        // The extra keys must match the ones read in WebActivity.onCreate; the URL is not passed,
        // because WebActivity reads it from preferences itself.
        Intent  intent = new Intent(this, WebActivity.class);
        Bundle  extras = new Bundle();

        extras.putString("printType",printType);
        extras.putString("printName",printName);
        extras.putBoolean("imprimirWebApp",imprimirWebApp);
        extras.putBoolean("fullscreen",fullscreen);
        intent.putExtras(extras);

        startActivity(intent);
    }

    public void openSettings(View view){
        startActivity(new Intent(this,SettingsActivity.class));
    }

    public void limpiarFormulario(View view){
    }

    public void imprimirImagen(View view){

        Toast.makeText(getApplicationContext(),"Imprimiendo ... ", Toast.LENGTH_SHORT).show();
        PrintService printService = PrintService.getInstance();

        // The printer is configured on the shared singleton on every test print, so the current
        // printType and printName are used even if they changed since the last call.
        printService.configure(this,printType,printName);

        try{
            // The asset's bytes are sent as raw data; if the asset cannot be opened or read, the
            // IOException is caught and nothing further is reported beyond the toast already
            // shown.
            InputStream in = getAssets().open("My_receipt.bin");
            byte[] buffer;
            buffer = new byte[in.available()];
            in.read(buffer);
            in.close();

            printService.printRaw(buffer);
        } catch (IOException e) {
        }
    }

    private void setearDatos(){

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // URL
        String  url = sharedPrefs.getString(SettingsActivity.KEY_PREF_URL,null);
        // A null or empty URL shows a placeholder and disables the enter button, so openWeb cannot
        // be reached from that button without a URL.
        if (url != null && url.length() > 0 ){
            // seteamos URL
            ((TextView)findViewById(R.id.txtURL)).setText(url);
            findViewById(R.id.btnEntrar).setEnabled(true);
        } else {
            ((TextView)findViewById(R.id.txtURL)).setText("[FALTA SETEAR URL]");
            findViewById(R.id.btnEntrar).setEnabled(false);
        }

        // fullscreen
        fullscreen = sharedPrefs.getBoolean(SettingsActivity.KEY_PREF_FULLSCREEN,false);

        // Tipo de Impresora
        Resources resources = this.getResources();
        // The stored value is mapped to a display name through two parallel arrays with the same
        // index; if no value matches, the label keeps its earlier text.
        String  impresora = sharedPrefs.getString(SettingsActivity.KEY_PREF_PRINTER_TYPE,resources.getString(R.string.pref_printer_type_default));
        String[] arrayImpresoras = resources.getStringArray(R.array.pref_printer_types_values);
        String[] arrayImpresorasNombre = resources.getStringArray(R.array.pref_printer_types);

        for (int i = 0; i < arrayImpresoras.length; i++){
            if (arrayImpresoras[i].equals(impresora) ){
                ((TextView)findViewById(R.id.txtImpresora)).setText(arrayImpresorasNombre[i]);
            }
        }

        printType = impresora;

        // printerBT
        printName = sharedPrefs.getString(SettingsActivity.KEY_PREF_PRINTER_BT,null);

        // seteo de imprimir en WebApp
        if ( impresora != null && !impresora.equals(resources.getString(R.string.pref_printer_type_default)) ){
            // Reached when the type is non-null and differs from the default value; only then are
            // the test button and printing from the web app enabled.
            findViewById(R.id.btnPrintTest).setEnabled(true);
            imprimirWebApp = true;
        } else {
            findViewById(R.id.btnPrintTest).setEnabled(false);
            imprimirWebApp = false;
        }

        // password
        adminLoginDisabled = !sharedPrefs.getBoolean(SettingsActivity.KEY_PREF_ADMIN_LOGIN,false);
        // Falls back to the default password string resource when no password has been saved.
        adminPass = sharedPrefs.getString(SettingsActivity.KEY_PREF_ADMINPASS,resources.getString(R.string.pref_adminpassword_default));

        // auto start
        autoUrl = sharedPrefs.getBoolean(SettingsActivity.KEY_PREF_AUTO_START_URL,false);
    }

    /**
     * Returns null if the asset cannot be opened (the error is printed) or cannot be decoded as an
     * image.
     */
    private Bitmap getImageFromAssetsFile(String fileName)
    {
        Bitmap image = null;
        AssetManager am = getResources().getAssets();
        InputStream is;
        try
        {
            is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return image;

    }


}
