package com.dalnovex.visitme.android.checkinterminal.admin.identiv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.admin.DeviceTesting;
import com.dalnovex.visitme.android.checkinterminal.admin.SmartCardTesting;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the smart card readers (USB CCID) that the USB host sees; choosing one opens its test.
 */
public class DeviceListActivity extends Activity {

    private final List<UsbDevice> readers = new ArrayList<UsbDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        ((ListView) findViewById(R.id.lvDeviceList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(getApplicationContext(), SmartCardTesting.class)
                        .putExtra("device_name", readers.get(position).getDeviceName())
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        readers.clear();
        List<String> names = new ArrayList<String>();
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (SmartCardTesting.getCcidInterface(device) != null) {
                readers.add(device);
                names.add((device.getProductName() != null ? device.getProductName() : "Smart card reader")
                        + "\n" + device.getDeviceName() + " (" + String.format("%04X:%04X", device.getVendorId(), device.getProductId()) + ")");
            }
        }
        ((ListView) findViewById(R.id.lvDeviceList)).setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, names));
        ((TextView) findViewById(R.id.txtDeviceListEmpty)).setVisibility(readers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void onButtonClick(View v) {
        if (v.getId() == R.id.btnDeviceListBack) {
            startActivity(new Intent(getApplicationContext(), DeviceTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }
}
