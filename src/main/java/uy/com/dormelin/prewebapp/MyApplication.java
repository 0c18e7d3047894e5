package uy.com.dormelin.prewebapp;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    // Contexto de la aplicacion, para lo que no debe quedar atado a una activity
    public static Context getAppContext() {
        return context;
    }
}
