// Stand-in for AltBeacon (not served here): a beacon id as bytes; 16 bytes read as a UUID, 2 bytes as a decimal number.
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.regex.Pattern;

public class Identifier {

    private static final Pattern UUID_FORM = Pattern.compile("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}");
    final byte[] value;

    Identifier(byte[] value) {
        this.value = value;
    }

    public static Identifier parse(String text) {
        if (UUID_FORM.matcher(text).matches()) {
            return new Identifier(hexBytes(text.replace("-", "")));
        }
        // Text that is neither a UUID nor a decimal number, such as a 0x hex id, throws
        // NumberFormatException here; AltBeacon's Identifier.parse also accepts 0x hex ids.
        int number = Integer.parseInt(text);
        if (number < 0 || number > 0xFFFF) {
            throw new IllegalArgumentException("Identifier out of range: " + text);
        }
        return new Identifier(new byte[]{(byte) (number >> 8), (byte) number});
    }

    static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Override
    public String toString() {
        if (value.length == 2) {
            return Integer.toString((value[0] & 0xFF) << 8 | value[1] & 0xFF);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : value) hex.append(String.format("%02x", b));
        if (value.length == 16) {
            for (int dash : new int[]{20, 16, 12, 8}) hex.insert(dash, '-');
            return hex.toString();
        }
        return "0x" + hex;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && Arrays.equals(value, ((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
