/*
 * An immutable value with no equals override, so two instances with the same id and address are
 * still distinct objects.
 */
package bridge;

/**
 * A Hue bridge found by discovery: its address on the local network and its id.
 */
public class Bridge {
    private final String ip;
    private final String id;

    public Bridge(String ip, String id) {
        this.ip = ip;
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public String getId() {
        return id;
    }

    /**
     * Shown in the bridge list.
     */
    @Override
    public String toString() {
        return id + " (" + ip + ")";
    }
}
