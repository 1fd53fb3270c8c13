// Stand-in for AltBeacon (not served here): ranges over Android's BluetoothLeScanner and tells the RangeNotifiers, on the main thread, once a second.
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeaconManager {

    private static final long SCAN_CYCLE_MILLIS = 1000;
    private static BeaconManager instance;

    private final Context context;
    private final List<BeaconParser> parsers = new ArrayList<>();
    private final List<RangeNotifier> rangeNotifiers = new ArrayList<>();
    private final List<InternalBeaconConsumer> consumers = new ArrayList<>();
    private final Map<String, Region> rangedRegions = new LinkedHashMap<>();
    // Beacons seen in the current cycle, by their ids.
    private final Map<List<Identifier>, Beacon> seen = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable cycle = this::endScanCycle;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record == null) return;
            SparseArray<byte[]> data = record.getManufacturerSpecificData();
            for (int i = 0; i < data.size(); i++) {
                // Android reports the company's bytes without the 2-byte company id; the layouts
                // count that id as bytes 0-1 (little endian, as on air), so it is put back first.
                int company = data.keyAt(i);
                byte[] payload = data.valueAt(i);
                byte[] bytes = new byte[payload.length + 2];
                bytes[0] = (byte) company;
                bytes[1] = (byte) (company >> 8);
                System.arraycopy(payload, 0, bytes, 2, payload.length);
                for (BeaconParser parser : parsers) {
                    Beacon beacon = parser.fromScanData(bytes, company);
                    if (beacon != null) seen.put(beacon.identifiers, beacon);
                }
            }
        }
    };

    private BeaconManager(Context context) {
        this.context = context;
    }

    // One manager per application.
    public static BeaconManager getInstanceForApplication(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) instance = new BeaconManager(application);
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return parsers;
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.add(notifier);
    }

    public void setEnableScheduledScanJobs(boolean enabled) {
        // Scans here always run in the manager's own cycle.
    }

    public void bindInternal(InternalBeaconConsumer consumer) {
        consumers.add(consumer);
        handler.post(() -> {
            if (consumers.contains(consumer)) consumer.onBeaconServiceConnect();
        });
    }

    public void unbindInternal(InternalBeaconConsumer consumer) {
        consumers.remove(consumer);
        if (!consumers.isEmpty()) return;
        handler.removeCallbacks(cycle);
        rangedRegions.clear();
        seen.clear();
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException bluetoothOff) {
                // The scan already ended with the adapter.
            }
            scanner = null;
        }
    }

    public void startRangingBeacons(Region region) {
        rangedRegions.put(region.uniqueId, region);
        startScanIfNeeded();
        handler.removeCallbacks(cycle);
        handler.postDelayed(cycle, SCAN_CYCLE_MILLIS);
    }

    public void startMonitoring(Region region) {
        // Monitoring only tells MonitorNotifiers, and none is used here.
    }

    // The scanner is null while Bluetooth is off; when it comes back, the scan is started again.
    private void startScanIfNeeded() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner current = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (current != scanner) {
            scanner = current;
            if (scanner != null) scanner.startScan(scanCallback);
        }
    }

    private void endScanCycle() {
        for (Region region : rangedRegions.values()) {
            List<Beacon> beacons = new ArrayList<>();
            for (Beacon beacon : seen.values()) {
                if (region.matches(beacon)) beacons.add(beacon);
            }
            for (RangeNotifier notifier : new ArrayList<>(rangeNotifiers)) {
                notifier.didRangeBeaconsInRegion(beacons, region);
            }
        }
        seen.clear();
        startScanIfNeeded();
        handler.postDelayed(cycle, SCAN_CYCLE_MILLIS);
    }
}
