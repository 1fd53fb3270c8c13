/*
 * Runs a background service that advertises a Bluetooth LE beacon built from the signed-in
 * username and scans for beacons in a fixed region. onCreate registers a Bluetooth state receiver
 * and starts advertising when the adapter is already on; otherwise it asks to enable the adapter
 * and leaves advertising to the receiver. It then sets up the beacon manager and binds it, and
 * onBeaconServiceConnect starts ranging. The first beacon seen is saved as a UUID string in
 * preferences, shown as a notification on Android O and later, and broadcast. Thirty seconds after
 * beacons disappear, that state is cleared. The running flag and UUID live in preferences and are
 * read through the static helpers.
 */
package com.bramelia.android.booklist.Services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.login.Models.Account;
import com.google.gson.Gson;

import app.login.helper.LoginHelper;
import app.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.InternalBeaconConsumer;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

public class BeaconService extends Service implements InternalBeaconConsumer {

    /**
     * Only id1 is fixed; the null id2 and id3 act as wildcards, so any major/minor under this id1
     * is ranged.
     */
    private static final Region region = new Region("bramelia", Identifier.parse("2a51ad56-7592-47da-9171-d73c0d39a1d7"), null, null);
    private BeaconManager beaconManager;
    private BackgroundPowerSaver powerSaver;
    /**
     * Replaced by each transmit call; stopped when Bluetooth turns off and in onDestroy.
     */
    private BeaconTransmitter transmitter;

    /**
     * Keeps advertising in step with the adapter, including the case where onCreate called
     * enable() and skipped transmitting.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches no case, so nothing happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (transmitter != null)
                            transmitter.stopAdvertising();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Restarts advertising that onCreate skipped while the adapter was off,
                        // with the same beacon onCreate sends for this app name.
                        if(getResources().getString(R.string.app_name).equals("PIDL") || getResources().getString(R.string.app_name).equals("PPAS"))
                        {
                            transmitPidlBeacon();
                        }
                        else
                        {
                            transmitBeacon();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Created on the thread that constructs the service; it runs stopScanRunnable after the delay
     * the range callback sets.
     */
    private final Handler handler = new Handler();

    /**
     * Lets handleBeacon report only the first beacon after each clear; clearBeaconState resets it.
     */
    private boolean beaconSent = false;
    /**
     * Set in onDestroy so range results that arrive while shutting down only store the UUID,
     * without notifying.
     */
    boolean stopping;

    private final Runnable stopScanRunnable = this::clearBeaconState;

    private void handleBeacon(Beacon beacon) {
        if (beaconSent)
            return;

        beaconSent = true;

        // Joins id1, a literal "-000", id2 and id3, e.g. id2 "12" and id3 "34" give id1 +
        // "-0001234"; the range callback builds the same string.
        String uuid = beacon.getId1().toString() + "-000" + beacon.getId2().toString() + beacon.getId3().toString();
        BeaconService.storeBeaconUuid(this, uuid);

        // Notification channels exist only from API 26, so older devices still store and broadcast
        // but show nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            showNotification();

        broadcastBeaconId(uuid);
    }

    private void showNotification() {
        String CHANNEL_ID = "com.bramelia.PNMreader";
        String CHANNEL_NAME = getString(R.string.app_name);
        // Creating a channel that already exists is allowed, so calling this for each new beacon
        // is fine.
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Home reads the signed-in account from the extras and opens the beacon screen.
        Intent notificationIntent = new Intent(BeaconService.this, BooklistActivity.class)
                .putExtra(LoginHelper.LOGIN_EXTRA, new Gson().toJson(Account.findAccount(this, Account.getSignedInUsername(this))))
                .putExtra("BEACON_TAG_STATE", true);

        PendingIntent contentIntent;

        // From API 31 a PendingIntent must state mutability, so FLAG_IMMUTABLE is used; older
        // versions use FLAG_UPDATE_CURRENT so the new extras replace old ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(BeaconService.this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(BeaconService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        Notification notification = new Notification.Builder(BeaconService.this)
                .setContentTitle(getText(R.string.beacon_notification_title) + " " + getText(R.string.app_name))
                .setContentText(getString(R.string.beacon_notification_msg))
                .setSmallIcon(R.drawable.ic_beacon)
                .setChannelId(CHANNEL_ID)
                .setContentIntent(contentIntent)
                .build();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        // Fixed id 1 means a later beacon notification replaces the earlier one instead of
        // stacking.
        manager.notify(1, notification);
    }

    public static void start(Context context) {
        // Without BLE support the call does nothing, and no service starts.
        if (BeaconService.hasBluetoothLe(context)) {
            context.startService(new Intent(context, BeaconService.class));
        }
    }

    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the device's running services for this class name; Integer.MAX_VALUE asks for the
        // whole list.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BeaconService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the running service and starts a new one, keeping the stored state and UUID.
     */
    public static void restart(Context context) {
        context.stopService(new Intent(context, BeaconService.class));
        start(context);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, BeaconService.class));
        // Unlike restart, clears the stored UUID and flag; onDestroy also writes false but leaves
        // the UUID to clearBeaconState.
        BeaconService.storeBeaconUuid(context, null);
        BeaconService.storeBeaconState(context, false);
        Log.d("BeaconService","state : false");
    }

    public BeaconService() {
    }

    /**
     * Returns without advertising when no account is signed in. Otherwise it advertises a beacon
     * whose id1 starts with the zero-padded username.
     */
    public void transmitBeacon() {
        Account account = Account.findAccount(this, Account.getSignedInUsername(this));
        if (account == null) {
            return;
        }

        String username = account.username;
        StringBuilder stringBuilder = new StringBuilder();
        // Left-pads to eight characters: "4321" becomes "00004321"; names of eight or more
        // characters stay as they are.
        for (int i = username.length(); i < 8; i++) stringBuilder.append("0");
        String userId = stringBuilder + username;

        int limit = 4;
        List<String> partitions = new ArrayList<>();
        // Splits into 4-character chunks only for the log line, e.g. "00004321" gives "0000" and
        // "4321"; a padded id always has at least two chunks.
        for (int offset = 0; offset < userId.length(); offset += limit) {
            partitions.add(userId.substring(offset,
                    Math.min(offset + limit, userId.length())));
        }

        Log.d("BeaconService", "transmitBeacon userID: " +
                partitions.get(0) + " " + partitions.get(1));
        Beacon beacon = new Beacon.Builder()
                .setId1(userId + "-7592-47da-9171-d73c0d39a1d7")

                .setId2("9757")
                .setId3("7975")

                .setBluetoothName("class")
                .setManufacturer(0x004c)
                .setTxPower(-59)
                .setDataFields(Collections.singletonList(0L))
                .build();

        // Change the layout below for other beacon types
        BeaconParser beaconParser = new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        // A new transmitter per call; the field keeps only the latest, which is what the stop
        // calls reach.
        transmitter = new BeaconTransmitter(BeaconService.this, beaconParser);
        transmitter.startAdvertising(beacon, new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                Log.i("BeaconService", "Failed because of " + errorCode);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.i("BeaconService", "Started");

            }
        });
    }

    @Override
    public void onBeaconServiceConnect() {
        beaconManager.startRangingBeacons(region);
        beaconManager.startMonitoring(region);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start, restart and stop.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed, which re-runs
        // onCreate and advertising.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with unregisterReceiver in onDestroy; each onCreate registers once.
        registerReceiver(stateReceiver, filter);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // When the adapter is off, enable() only requests it; advertising waits for the STATE_ON
        // broadcast.
        if (!adapter.isEnabled())
            adapter.enable();
        else{

            if(getResources().getString(R.string.app_name).equals("PIDL") || getResources().getString(R.string.app_name).equals("PPAS")){
                transmitPidlBeacon();
            }else{
                transmitBeacon();
            }}

        beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
        powerSaver = new BackgroundPowerSaver(getApplicationContext());
        // Scanner layout matches manufacturer data starting 4c000215, with the same id and power
        // positions as the transmit layout.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));

        beaconManager.addRangeNotifier(new RangeNotifier() {
            // Per-listener flag: true from the first sighting until an empty scan result arrives.
            boolean handled = false;

            @Override
            public void didRangeBeaconsInRegion(Collection beacons, Region region) {
                // First sighting cancels any pending clear and reports the beacon; later
                // sightings, or sightings while stopping, only refresh the stored UUID. If beacons
                // return within 30 s of vanishing, the clear is cancelled, but beaconSent is still
                // true, so no new notification appears.
                if (beacons.size() > 0) {
                    if (!handled) {
                        if (!stopping) {
                            handler.removeCallbacks(stopScanRunnable);
                            Beacon beacon = (Beacon) beacons.toArray()[0];
                            handleBeacon(beacon);
                            handled = true;
                        } else {
                            Beacon beacon = (Beacon) beacons.toArray()[0];
                            String uuid = beacon.getId1().toString() + "-000" + beacon.getId2().toString() + beacon.getId3().toString();
                            BeaconService.storeBeaconUuid(BeaconService.this, uuid);
                        }
                    } else {
                        Beacon beacon = (Beacon) beacons.toArray()[0];
                        String uuid = beacon.getId1().toString() + "-000" + beacon.getId2().toString() + beacon.getId3().toString();
                        BeaconService.storeBeaconUuid(BeaconService.this, uuid);
                    }
                } else {
                    if (handled) {
                        // 30000 ms is 30 seconds of no beacons before the UUID is cleared and null
                        // is broadcast.
                        handler.postDelayed(stopScanRunnable, 30000);
                        handled = false;
                    }
                }
            }
        });

        // Uses the library's service-based scanning instead of scheduled scan jobs.
        beaconManager.setEnableScheduledScanJobs(false);
        beaconManager.bindInternal(this);
        // Marks the service as running and broadcasts null so listeners start with no beacon.
        BeaconService.storeBeaconState(this, true);
        broadcastBeaconId(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before anything else so range results arriving during teardown skip notifying.
        stopping = true;

        if (transmitter != null)
            transmitter.stopAdvertising();

        beaconManager.unbindInternal(this);
        BeaconService.storeBeaconState(this, false);
        // Also cancels nothing pending; it clears the flag and UUID and broadcasts null directly.
        clearBeaconState();
        unregisterReceiver(stateReceiver);
        Log.d("BeaconService", "destroy");
    }

    /**
     * Same as transmitBeacon apart from the id2/id3 values and the "PIDL" log prefix; onCreate and
     * the receiver pick between them by the app_name string.
     */
    public void transmitPidlBeacon() {
        Account account = Account.findAccount(this, Account.getSignedInUsername(this));
        if (account == null) {
            return;
        }

        String username = account.username;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = username.length(); i < 8; i++) stringBuilder.append("0");
        String userId = stringBuilder + username;

        int limit = 4;
        List<String> partitions = new ArrayList<>();
        for (int offset = 0; offset < userId.length(); offset += limit) {
            partitions.add(userId.substring(offset,
                    Math.min(offset + limit, userId.length())));
        }

        Log.d("BeaconService", "PIDL : transmitBeacon userID: " + partitions.get(0) + " " + partitions.get(1));
        Log.d("BeaconService", "PIDL : beaconID: " + userId + "-7592-47da-9171-d73c0d39a1d7 3105 2021");
        Beacon beacon = new Beacon.Builder()
                .setId1(userId + "-7592-47da-9171-d73c0d39a1d7")

                .setId2("3105")
                .setId3("2021")

                .setBluetoothName("class")
                .setManufacturer(0x004c)
                .setTxPower(-59)
                .setDataFields(Collections.singletonList(0L))
                .build();

        // Change the layout below for other beacon types
        BeaconParser beaconParser = new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        transmitter = new BeaconTransmitter(BeaconService.this, beaconParser);
        transmitter.startAdvertising(beacon, new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                Log.i("BeaconService", "PIDL : Failed because of " + errorCode);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.i("BeaconService", "PIDL : Started");

            }
        });
    }

    /**
     * Runs after the 30 s delay or on destroy; resetting beaconSent lets the next beacon notify
     * again.
     */
    private void clearBeaconState() {
        beaconSent = false;
        BeaconService.storeBeaconUuid(this, null);
        broadcastBeaconId(null);
    }

    private void broadcastBeaconId(String uuid) {
        // The same string serves as the action and the extra key; a null extra means no beacon is
        // near.
        Intent intent = new Intent("BEACON_TAG_BROADCAST");
        intent.putExtra("BEACON_TAG_BROADCAST", uuid);
        sendBroadcast(intent);
    }

    public static boolean hasBluetoothLe(Context context) {
        // Any exception from the package manager counts as no BLE support.
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * running is the flag stored under "BEACON_TAG_STATE".
     */
    public static void storeBeaconState(Context context, boolean running) {
        System.out.println("Location : store beacon status ");
        PreferenceUtils.saveBoolean(context, running, "BEACON_TAG_STATE", null);
    }

    public static void storeBeaconUuid(Context context, String uuid) {
        // stop and clearBeaconState pass null; loadBeaconUuid reads the same key.
        PreferenceUtils.saveString(context, uuid, "BEACON_TAG_UUID", null);
    }

    /**
     * Reads the key storeBeaconState writes; showNotification also sends "BEACON_TAG_STATE" as an
     * intent extra.
     */
    public static boolean restoreBeaconState(Context context) {
        System.out.println("Location : Restore beacon status ");
        return PreferenceUtils.getBoolean(context, "BEACON_TAG_STATE", null);
    }

    public static String loadBeaconUuid(Context context) {
        return PreferenceUtils.getString(context, "BEACON_TAG_UUID", null);
    }
}
