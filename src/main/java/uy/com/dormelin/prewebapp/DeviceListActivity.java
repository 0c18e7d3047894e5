/*
 * Lists every bonded Bluetooth device as a name-and-address row. When a row is picked, it returns
 * that device's address to the caller under EXTRA_DEVICE_ADDRESS with RESULT_OK, then finishes.
 */
package uy.com.dormelin.prewebapp;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

// Lista los dispositivos Bluetooth emparejados; al elegir uno devuelve su direccion
public class DeviceListActivity extends ListActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Runs parallel to the adapter's rows: a device's row position is the index of its address
     * here.
     */
    private final List<String> addresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayAdapter<String> devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                addresses.add(device.getAddress());
                devices.add(device.getName() + "\n" + device.getAddress());
            }
        }
        // With no adapter or no bonded device, a single text row is shown, and it has no entry in
        // addresses.
        if (addresses.isEmpty()) {
            devices.add(getString(R.string.none_paired));
        }
        setListAdapter(devices);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Ignores the placeholder row: at position 0 with an empty list the check fails and the
        // activity stays open.
        if (position < addresses.size()) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
