// Stand-in for AltBeacon (not served here): the beacons whose ids equal the region's; a null id matches any.
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.List;

public class Region {

    final String uniqueId;
    private final List<Identifier> identifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.identifiers = Arrays.asList(id1, id2, id3);
    }

    boolean matches(Beacon beacon) {
        for (int i = 0; i < identifiers.size(); i++) {
            Identifier id = identifiers.get(i);
            if (id != null && (i >= beacon.identifiers.size() || !id.equals(beacon.identifiers.get(i)))) return false;
        }
        return true;
    }
}
