// Stand-in for AltBeacon (not served here): a beacon's ids, manufacturer (company id) and calibrated power.
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.List;

public class Beacon {

    final List<Identifier> identifiers;
    final int manufacturer;
    final int txPower;

    Beacon(List<Identifier> identifiers, int manufacturer, int txPower) {
        this.identifiers = identifiers;
        this.manufacturer = manufacturer;
        this.txPower = txPower;
    }

    public Identifier getId1() {
        return identifiers.get(0);
    }

    public Identifier getId2() {
        return identifiers.get(1);
    }

    public Identifier getId3() {
        return identifiers.get(2);
    }

    public static class Builder {
        private final Identifier[] ids = new Identifier[3];
        private int manufacturer;
        private int txPower;

        public Builder setId1(String id) {
            ids[0] = Identifier.parse(id);
            return this;
        }

        public Builder setId2(String id) {
            ids[1] = Identifier.parse(id);
            return this;
        }

        public Builder setId3(String id) {
            ids[2] = Identifier.parse(id);
            return this;
        }

        // Names only a received beacon; nothing is sent with it.
        public Builder setBluetoothName(String name) {
            return this;
        }

        public Builder setManufacturer(int manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        public Builder setTxPower(int txPower) {
            this.txPower = txPower;
            return this;
        }

        // The layouts used here have no data ("d:") fields, so data fields go nowhere.
        public Builder setDataFields(List<Long> dataFields) {
            return this;
        }

        public Beacon build() {
            return new Beacon(Arrays.asList(ids.clone()), manufacturer, txPower);
        }
    }
}
