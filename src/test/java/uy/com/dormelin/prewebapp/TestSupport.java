package uy.com.dormelin.prewebapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import uy.com.dormelin.prewebapp.print.PrintService;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceXPBT;

/** What the tests share: settings, a fresh printer singleton, waiting for worker threads. */
final class TestSupport {
    static final String PRINTER_ADDRESS = "00:11:22:33:44:55";

    private TestSupport() {
    }

    static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** The app keeps its printer in statics; each test starts with none configured. */
    static void resetPrinter() throws Exception {
        Field singleton = PrintService.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        PrintServiceXPBT.binder = null;
    }

    /** Runs the main looper until the condition holds, giving worker threads time. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
