package jp.quavalor.appbox.marketing.sdk.device;

/**
 * A device a scan found: a Wi-Fi access point or a beacon, with its signal strength.
 */
public class NearbyDevice {
    public final String type;
    public final String id;
    public final int rssi;

    public NearbyDevice(String type, String id, int rssi) {
        this.type = type;
        this.id = id;
        this.rssi = rssi;
    }

    /** What a trigger report says happened: the device came in range. */
    public String getEvent() {
        return "in";
    }
}
