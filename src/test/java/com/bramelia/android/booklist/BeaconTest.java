/*
 * Exercises the beacon feature under Robolectric: BeaconService, which advertises an iBeacon and
 * turns scanned iBeacon sightings into a current zone, and BeaconActivity, which explains the
 * feature's state and lists and opens what a zone offers. Every test starts from setUp's signed-in
 * account with Bluetooth LE, the permissions, the adapter and GPS all on. It then hands built scan
 * results to whatever callback the service registered with the scanner and advances the main
 * looper's clock so timers and receivers run. Results are read from the stored zone id, the zone
 * broadcasts, notification 1, started services and activities, and the screen's views.
 */
package com.bramelia.android.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.BeaconActivity;
import com.bramelia.android.booklist.Activties.BookIistInfoActivity;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Activties.ElibActivity;
import com.bramelia.android.booklist.Fragments.MyLibraryFragment;
import com.bramelia.android.booklist.Helpers.BooklistTabs;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.booklist.Services.BeaconService;
import com.bramelia.android.login.Models.Account;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * Zone UUID of the test library; beacons seen in the tests carry it with different major and
     * minor values.
     */
    private static final String LIBRARY = "2a51ad56-7592-47da-9171-d73c0d39a1d7";
    /**
     * The zone id the service is expected to store and broadcast after seeing a LIBRARY beacon
     * with major 9757 and minor 7975.
     */
    private static final String ZONE = LIBRARY + "-00097577975";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed default adapter; its scanner holds the ranging callbacks that see() calls, and
     * its advertiser records what the service advertises.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private Account account;

    @Before
    public void setUp() {
        AppTest.server();
        // The server's account for this sign-in is the one every screen and download below acts
        // for.
        account = AppTest.signIn(app, "aina", "garden42");
        Account.saveSignedIn(app, account.username);
        // Bluetooth LE, the four permissions, an enabled adapter and an enabled GPS provider are
        // all set so the service finds every prerequisite met unless a test turns one off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(adapter).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void serviceAdvertisesTheAccountAndTellsOfTheZoneUntilItIsLeft() {
        // Clearing first makes the next started service the one onCreate started, not one left
        // from setUp.
        shadowOf(app).clearStartedServices();
        ((BaseApplication) app).onCreate();
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        startService();

        // Manufacturer data is keyed by company id 0x004C, so the array starts at the 02 15 prefix
        // and the UUID begins at offset 2.
        byte[] advertised = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getManufacturerSpecificData().get(0x004C);
        // The advertised UUID matches LIBRARY except for its first group, 00000101.
        assertEquals(new UUID(0x00000101_7592_47daL, 0x9171_d73c0d39a1d7L), uuidAt(advertised, 2));

        // A beacon whose first group is 00000102 instead of LIBRARY's sets no zone.
        see(beacon("00000102-7592-47da-9171-d73c0d39a1d7", 9757, 7975));
        passSeconds(1);
        assertNull(BeaconService.loadBeaconUuid(app));

        see(beacon(LIBRARY, 9757, 7975));
        passSeconds(1);
        assertEquals(ZONE, BeaconService.loadBeaconUuid(app));
        // The zone notification is posted under id 1.
        Notification notification = shadowOf(notificationManager()).getNotification(1);
        assertEquals(R.drawable.ic_beacon, notification.getSmallIcon().getResId());
        assertEquals(ZONE, lastZoneBroadcast());

        // Timeline from the sighting: zone set at 1 s, still set at 30 s, gone by 32 s, when the
        // newest zone broadcast carries no zone.
        passSeconds(29);
        assertEquals(ZONE, BeaconService.loadBeaconUuid(app));
        passSeconds(2);
        assertNull(BeaconService.loadBeaconUuid(app));
        assertNull(lastZoneBroadcast());
    }

    @Test
    public void beaconScreenExplainsItselfListsTheZoneAndBorrows() {
        BeaconActivity screen = Robolectric.buildActivity(BeaconActivity.class, openedFromHome()).setup().get();
        TextView empty = screen.findViewById(R.id.beacon_activity_textview_empty);
        assertEquals(app.getString(R.string.beacon_textview_beaconoff_text), empty.getText().toString());

        SwitchCompat beaconSwitch = screen.findViewById(R.id.beacon_activity_switch);
        // Checking the switch shows the notice dialog first; the service starts only after the
        // positive button and an idle of the main looper.
        beaconSwitch.setChecked(true);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.beacon_notice), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        passSeconds(0);
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        startService();

        // Each adapter change is followed by a state broadcast because the screen reacts to the
        // broadcast, not to the adapter.
        adapter.disable();
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals(app.getString(R.string.beacon_textview_bluetoothoff_text), empty.getText().toString());
        adapter.enable();
        bluetooth(BluetoothAdapter.STATE_ON);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS and network providers are turned off to get the location-off text; turning
        // the network provider back on alone brings back scanning.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        passSeconds(0);
        assertEquals(app.getString(R.string.beacon_textview_locationoff_text), empty.getText().toString());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        passSeconds(0);
        assertTrue(empty.getText().toString().startsWith(app.getString(R.string.beacon_textview_scaning_text)));

        see(beacon(LIBRARY, 9757, 7975));
        passSeconds(1);
        RecyclerView list = screen.findViewById(R.id.beacon_activity_recyclerview);
        // The list is filled once the zone's data arrives, so the test waits for two items before
        // using them.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        passSeconds(1);
        // A RecyclerView creates view holders only during layout, so it is measured and laid out
        // before position 0 is looked up.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.booklist_item_container).performClick();
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookIistInfoActivity.class.getName(), info.getComponent().getClassName());
        // The info screen receives the zone id, and borrowing from it below happens under that
        // zone.
        assertEquals(ZONE, info.getStringExtra("BEACON_TAG_UUID"));
        BookIistInfoActivity infoScreen = Robolectric.buildActivity(BookIistInfoActivity.class, info).setup().get();
        // Cleared so the next started service is the one the borrow button starts.
        shadowOf(app).clearStartedServices();
        infoScreen.findViewById(R.id.booklist_info_activity_button_getbook).performClick();
        // The borrowed book shows up in the local tab, and its download service is started.
        List<BooklistItem> borrowed = MyLibraryFragment.loadTab(app, account, BooklistTabs.createLocalTab(app));
        assertEquals("1003", borrowed.get(0).getBookId());
        assertEquals(BookDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Unchecking stops the service and returns the text to its beacon-off wording.
        beaconSwitch.setChecked(false);
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.beacon_textview_beaconoff_text), empty.getText().toString());
    }

    @Test
    public void beaconNotificationOpensTheBeaconScreen() {
        startService();
        see(beacon(LIBRARY, 9757, 7975));
        passSeconds(1);
        // The notification's content intent opens the home screen, which in turn starts the beacon
        // screen.
        Intent tapped = shadowOf(shadowOf(notificationManager()).getNotification(1).contentIntent).getSavedIntent();
        BooklistActivity home = Robolectric.buildActivity(BooklistActivity.class, tapped).setup().get();
        BeaconActivity screen = Robolectric.buildActivity(BeaconActivity.class, beaconScreenFrom(home)).setup().get();
        // The screen shows the switch on because the service is running, and the zone stored by
        // the service is readable from the screen's context.
        assertTrue(((SwitchCompat) screen.findViewById(R.id.beacon_activity_switch)).isChecked());
        assertEquals(ZONE, BeaconService.loadBeaconUuid(screen));
    }

    @Test
    public void appStartRestartsARunningServiceAndNeedsBluetoothLe() {
        // The activity manager is made to report BeaconService as running before the application
        // starts.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BeaconService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        shadowOf(app).clearStartedServices();
        ((BaseApplication) app).onCreate();
        // With the service already running, onCreate stops it and then starts it again.
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Without the Bluetooth LE feature, start does not start the service.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BeaconService.start(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceTurnsBluetoothOnAndAdvertisesOnlyWhileItIsOn() {
        // The adapter is off when the service starts, so the service must enable it itself.
        adapter.disable();
        startService();
        assertTrue(adapter.isEnabled());
        // Advertising waits for the STATE_ON broadcast and is withdrawn on STATE_OFF.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void pidlAndPpasBuildsAdvertiseTheirOneBeaconOnceBluetoothIsOn() {
        // Each name runs the service with app_name replaced, the adapter off at start.
        for (String name : new String[]{"PIDL", "PPAS"}) {
            BrandedBeaconService.appName = name;
            adapter.disable();
            ServiceController<BrandedBeaconService> service = Robolectric.buildService(BrandedBeaconService.class).create().startCommand(0, 1);
            bluetooth(BluetoothAdapter.STATE_ON);
            assertEquals(name, 1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
            byte[] advertised = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                    .getManufacturerSpecificData().get(0x004C);
            // Offset 18 is 2 bytes of prefix plus 16 of UUID, so this reads the major, 3105 for
            // both names.
            assertEquals(name, 3105, ByteBuffer.wrap(advertised).getShort(18));
            bluetooth(BluetoothAdapter.STATE_OFF);
            assertEquals(name, 0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
            // Destroyed so the next iteration's service starts from a fresh advertiser state.
            service.destroy();
        }
    }

    @Test
    public void zoneLeftForLessThan30SecondsIsKeptAndNotAnnouncedAgain() {
        startService();
        see(beacon(LIBRARY, 9757, 7975));
        // After the first sighting, 30 more arrive one second apart, so no gap reaches the 30
        // second window.
        passSeconds(11);
        for (int i = 0; i < 30; i++) {
            see(beacon(LIBRARY, 9757, 7975));
            passSeconds(1);
        }
        assertEquals(ZONE, lastZoneBroadcast());
        int announced = 0;
        // Counts every broadcast naming the zone; the repeated sightings must not add a second
        // one.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (ZONE.equals(sent.getStringExtra("BEACON_TAG_BROADCAST"))) announced++;
        }
        assertEquals(1, announced);
    }

    @Test
    public void zoneListFailsOfflineAPortalZoneOpensThePortalAndTheNextZoneLists() {
        BeaconActivity screen = Robolectric.buildActivity(BeaconActivity.class, openedFromHome()).setup().get();
        startService();
        // With the server offline, the zone's list request fails and the screen shows the common
        // error text.
        AppTest.server().setOffline(true);
        see(beacon(LIBRARY, 9757, 7975));
        passSeconds(1);
        TextView empty = screen.findViewById(R.id.beacon_activity_textview_empty);
        AppTest.waitUntil(() -> empty.getText().toString().equals(app.getString(R.string.common_error_msg)));
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Waiting 31 seconds lets the zone expire, so the next sighting counts as a new zone.
        passSeconds(31);
        AppTest.server().setOffline(false);
        // Major 3105 and minor 2021 give a zone that opens ElibActivity with the portal address
        // instead of listing books.
        see(beacon(LIBRARY, 3105, 2021));
        passSeconds(1);
        AppTest.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent portal = shadowOf(screen).getNextStartedActivity();
        assertEquals(ElibActivity.class.getName(), portal.getComponent().getClassName());
        assertEquals("library-portal.example", portal.getStringExtra("elibUrlFromBeacon"));

        // After another expiry, the first zone lists its two items again.
        passSeconds(31);
        see(beacon(LIBRARY, 9757, 7975));
        passSeconds(1);
        RecyclerView list = screen.findViewById(R.id.beacon_activity_recyclerview);
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void screenKeepsTheFeatureOffWhenTheNoticeIsDeclinedAndExplainsADeniedPermission() {
        BeaconActivity screen = Robolectric.buildActivity(BeaconActivity.class, openedFromHome()).setup().get();
        SwitchCompat beaconSwitch = screen.findViewById(R.id.beacon_activity_switch);
        shadowOf(app).clearStartedServices();
        // The negative button of the notice unchecks the switch and starts no service.
        beaconSwitch.setChecked(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        passSeconds(0);
        assertFalse(beaconSwitch.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        // Request code 1 with both permissions denied, first with the rationale flag set and then
        // cleared.
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        screen.onRequestPermissionsResult(1, asked, denied);
        // With the rationale flag set, the dialog shown hides its negative button; with it
        // cleared, the button is visible.
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        screen.onRequestPermissionsResult(1, asked, denied);
        assertEquals(View.VISIBLE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    /**
     * Opens the beacon screen the way a user does: the signed-in home screen's toolbar menu item.
     */
    private Intent openedFromHome() {
        BooklistActivity home = Robolectric.buildActivity(BooklistActivity.class,
                AppTest.withUser(new Intent(app, BooklistActivity.class), account)).setup().get();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.booklist_home_menu_beacon, 0);
        return beaconScreenFrom(home);
    }

    /** The beacon screen's intent among those the home screen started (its other starts leave the app). */
    private static Intent beaconScreenFrom(BooklistActivity home) {
        Intent next;
        do {
            next = shadowOf(home).getNextStartedActivity();
        } while (next.getComponent() == null || !next.getComponent().getClassName().equals(BeaconActivity.class.getName()));
        return next;
    }

    /** The service as a build under another app name runs it. */
    public static class BrandedBeaconService extends BeaconService {
        /**
         * Static so the overridden getResources can read it; set before each service is built.
         */
        static String appName;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            // The wrapper shares the assets, metrics and configuration, so only getString for
            // app_name differs.
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.app_name ? appName : super.getString(id);
                }
            };
        }
    }

    /** Creates the service as the system does for a started one. */
    private static void startService() {
        Robolectric.buildService(BeaconService.class).create().startCommand(0, 1);
        // Idling the main looper runs work the service posted while starting.
        passSeconds(0);
    }

    private void bluetooth(int state) {
        // The idle after the broadcast lets receivers registered on the main looper handle it.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        passSeconds(0);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the zone of the newest zone broadcast, null when that broadcast carries none, and
     * fails if none has been sent.
     */
    private String lastZoneBroadcast() {
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("BEACON_TAG_BROADCAST".equals(sent.get(i).getAction())) return sent.get(i).getStringExtra("BEACON_TAG_BROADCAST");
        }
        throw new AssertionError("no zone broadcast");
    }

    private static void passSeconds(int seconds) {
        // Robolectric's paused main looper advances its clock by this amount and runs every task
        // due in that time; zero runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static UUID uuidAt(byte[] bytes, int offset) {
        // Reads 16 bytes from the offset as two big-endian longs, the order UUID.fromString's bits
        // are written in by beacon().
        ByteBuffer b = ByteBuffer.wrap(bytes, offset, 16);
        return new UUID(b.getLong(), b.getLong());
    }

    /** The advertisement an iBeacon sends: Apple's company id, 02 15, UUID, major, minor, power. */
    private ScanResult beacon(String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        // Layout of 27 bytes: length 26 counting the bytes after it, type 0xFF, company id 4C 00
        // little-endian, 02 15, 16 UUID bytes, 2 major, 2 minor, 1 power; 1+1+2+2+16+2+2+1 = 27.
        ByteBuffer b = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0)
                .put((byte) 0x02).put((byte) 0x15).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        // RSSI -60 and timestamp 0; the device address is the same for every sighting.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(b.array()), -60, 0);
    }

    /** A beacon nearby: the scan result reaches the callback the ranging registered with the scanner. */
    private void see(ScanResult result) {
        // Only a registered scan callback can receive the result, so nothing is seen while ranging
        // is not running.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
