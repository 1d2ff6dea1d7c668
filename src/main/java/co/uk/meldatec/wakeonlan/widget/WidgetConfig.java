/*
 * Mutable holder for one widget's settings: its item id, the device and group ids, title, MAC,
 * broadcast and IP addresses, port, password and the showOnline value. The constructor copies its
 * ten arguments into the public fields in order.
 */
package co.uk.meldatec.wakeonlan.widget;

/**
 * What a home-screen widget wakes and shows.
 */
public class WidgetConfig {
    public int itemId;
    public long deviceId;
    public String title;
    public String mac;
    public String broadcastIp;
    public String ip;
    public int port;
    public String password;
    public int showOnline;
    public long groupId;

    public WidgetConfig(int itemId, long deviceId, String title, String mac, String broadcastIp, String ip, int port,
                        String password, int showOnline, long groupId) {
        this.itemId = itemId;
        this.deviceId = deviceId;
        this.title = title;
        this.mac = mac;
        this.broadcastIp = broadcastIp;
        this.ip = ip;
        this.port = port;
        this.password = password;
        this.showOnline = showOnline;
        this.groupId = groupId;
    }
}
