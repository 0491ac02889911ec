/*
 * Holds one signed-in device for display: its network id, device id, description, location and
 * whether it is this device, with text for its list row and for the sign-out prompt.
 */
package general;

/**
 * One device a user is signed in on.
 */
public class DeviceInfo {

    public int networkid;
    public String deviceid;
    public boolean iscurrentDevice;
    public String url_location;
    private String devicedetail;

    public DeviceInfo(int networkid, String deviceid, String devicedetail, String url_location, boolean iscurrentDevice) {
        this.networkid = networkid;
        this.deviceid = deviceid;
        this.devicedetail = devicedetail;
        this.url_location = url_location;
        this.iscurrentDevice = iscurrentDevice;
    }

    public String getDeviceDetail() {
        return devicedetail;
    }

    /**
     * With a network id the first character is a placeholder that the network icon replaces.
     */
    public String getMessage() {
        // networkid 3 with detail "Phone" gives "  Phone" with two leading spaces, while networkid
        // 0 gives "Phone".
        return networkid != 0 ? "  " + devicedetail : devicedetail;
    }

    public String getDialogMessage() {
        return "Sign out from " + devicedetail + "?";
    }
}
