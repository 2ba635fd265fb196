/*
 * An immutable holder pairing a bridge's user name with its client key; nothing here checks either
 * value, so null or empty strings pass through.
 */
package bridge;

/**
 * The login a bridge hands out when its link button is pressed: the user name and the client key
 * used as the streaming password.
 */
public class BridgeCredentials {
    private final String username;
    private final String password;

    public BridgeCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
