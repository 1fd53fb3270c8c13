// Stand-in for AltBeacon (not served here): scans here run at one rate in foreground and background, so there is nothing to save.
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {

    public BackgroundPowerSaver(Context context) {
    }
}
