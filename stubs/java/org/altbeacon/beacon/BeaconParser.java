// Stand-in for AltBeacon (not served here): reads a layout of m: (matching bytes), i: (id) and p: (power) terms and maps beacons to and from its bytes.
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Layout offsets count the manufacturer-specific data as it is on air: bytes 0-1 the company id
// (little endian, so 0x004C is 4c 00), then the company's bytes. For an iBeacon, 2-3 = 02 15,
// 4-19 the UUID, 20-21 major, 22-23 minor, 24 the power at 1 m.
public class BeaconParser {

    private static final Pattern TERM = Pattern.compile("([mip]):(\\d+)-(\\d+)(?:=(\\p{XDigit}+))?");
    private final List<int[]> idRanges = new ArrayList<>();
    private int matchOffset;
    private byte[] matchBytes = new byte[0];
    private int powerOffset = -1;
    private int length;

    public BeaconParser setBeaconLayout(String layout) {
        for (String term : layout.split(",")) {
            Matcher m = TERM.matcher(term.trim());
            if (!m.matches()) throw new IllegalArgumentException("Cannot parse beacon layout term: " + term);
            int start = Integer.parseInt(m.group(2));
            int end = Integer.parseInt(m.group(3));
            length = Math.max(length, end + 1);
            switch (m.group(1)) {
                case "m":
                    matchOffset = start;
                    matchBytes = Identifier.hexBytes(m.group(4));
                    break;
                case "i":
                    idRanges.add(new int[]{start, end});
                    break;
                default:
                    powerOffset = start;
            }
        }
        return this;
    }

    // The beacon in these bytes, or null when they don't fit the layout.
    Beacon fromScanData(byte[] bytes, int manufacturer) {
        if (bytes.length < length) return null;
        for (int i = 0; i < matchBytes.length; i++) {
            if (bytes[matchOffset + i] != matchBytes[i]) return null;
        }
        List<Identifier> ids = new ArrayList<>();
        for (int[] range : idRanges) ids.add(new Identifier(Arrays.copyOfRange(bytes, range[0], range[1] + 1)));
        return new Beacon(ids, manufacturer, powerOffset < 0 ? 0 : bytes[powerOffset]);
    }

    // The layout's bytes for this beacon; an id shorter than its field is right-aligned.
    byte[] toBytes(Beacon beacon) {
        byte[] bytes = new byte[length];
        System.arraycopy(matchBytes, 0, bytes, matchOffset, matchBytes.length);
        for (int i = 0; i < idRanges.size(); i++) {
            byte[] id = beacon.identifiers.get(i).value;
            int end = idRanges.get(i)[1];
            int size = Math.min(id.length, end + 1 - idRanges.get(i)[0]);
            System.arraycopy(id, id.length - size, bytes, end + 1 - size, size);
        }
        if (powerOffset >= 0) bytes[powerOffset] = (byte) beacon.txPower;
        return bytes;
    }
}
