// Stand-in for AltBeacon (not served here): advertises a beacon, laid out by its parser, through Android's BluetoothLeAdvertiser.
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import java.util.Arrays;

public class BeaconTransmitter {

    private final BeaconParser parser;
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback callback;

    public BeaconTransmitter(Context context, BeaconParser parser) {
        this.parser = parser;
    }

    public void startAdvertising(Beacon beacon, AdvertiseCallback callback) {
        byte[] bytes = parser.toBytes(beacon);
        // Bytes 0-1 of the layout are the company id, which Android writes itself.
        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(beacon.manufacturer, Arrays.copyOfRange(bytes, 2, bytes.length))
                .build();
        AdvertiseSettings settings = new AdvertiseSettings.Builder().setConnectable(false).build();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        this.callback = callback;
        advertiser.startAdvertising(settings, data, callback);
    }

    public void stopAdvertising() {
        if (advertiser == null) return;
        try {
            advertiser.stopAdvertising(callback);
        } catch (IllegalStateException bluetoothOff) {
            // Advertising already ended with the adapter.
        }
        advertiser = null;
    }
}
