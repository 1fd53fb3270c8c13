// Stand-in for AltBeacon (not served here): a component bound to the beacon manager.
package org.altbeacon.beacon;

public interface InternalBeaconConsumer {
    void onBeaconServiceConnect();
}
