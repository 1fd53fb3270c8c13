// Stand-in for AltBeacon (not served here): told once a scan cycle which beacons of a ranged region were seen.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
