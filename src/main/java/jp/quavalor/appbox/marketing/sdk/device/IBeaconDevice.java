package jp.quavalor.appbox.marketing.sdk.device;

import java.util.Locale;

/**
 * An iBeacon: its region (proximity UUID), major and minor, and the distance in metres that its
 * calibrated power and the signal give.
 */
public class IBeaconDevice extends NearbyDevice {
    public final String region;
    public final int major;
    public final int minor;
    public final int distance;

    public IBeaconDevice(String region, int major, int minor, int rssi, int txPower) {
        super("bluetooth", region + ":" + major + ":" + minor, rssi);
        this.region = region;
        this.major = major;
        this.minor = minor;
        this.distance = (int) Math.round(Math.pow(10d, (txPower - rssi) / 20d));
    }

    /**
     * Reads an advertisement: the manufacturer data of Apple (0x004C) with the beacon prefix 0x02
     * 0x15, then 16 bytes of UUID, major, minor and the power at one metre. Null for anything else.
     */
    public static IBeaconDevice parse(byte[] scanRecord, int rssi) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xff;
            int start = i + 2;
            if (length >= 26 && i + length < scanRecord.length && (scanRecord[i + 1] & 0xff) == 0xff
                    && scanRecord[start] == 0x4c && scanRecord[start + 1] == 0x00
                    && scanRecord[start + 2] == 0x02 && scanRecord[start + 3] == 0x15) {
                StringBuilder uuid = new StringBuilder();
                for (int b = 0; b < 16; b++) {
                    if (b == 4 || b == 6 || b == 8 || b == 10) {
                        uuid.append('-');
                    }
                    uuid.append(String.format(Locale.US, "%02x", scanRecord[start + 4 + b] & 0xff));
                }
                int major = ((scanRecord[start + 20] & 0xff) << 8) | (scanRecord[start + 21] & 0xff);
                int minor = ((scanRecord[start + 22] & 0xff) << 8) | (scanRecord[start + 23] & 0xff);
                return new IBeaconDevice(uuid.toString(), major, minor, rssi, scanRecord[start + 24]);
            }
            i += length + 1;
        }
        return null;
    }
}
