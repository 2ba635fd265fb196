/*
 * A listener with no default methods, so each implementer handles every stage from discovery
 * through pairing and group choice to streaming.
 */
package bridge;

import java.util.ArrayList;

/**
 * Bridge events from PhilipsHueAPI, delivered on the main thread (onStreamReset on the thread
 * that stopped the stream).
 */
public interface BridgeCallback {
    /**
     * The bridges come as Bridge values that BridgeListAdapter can show directly.
     */
    void onBridgesFound(ArrayList<Bridge> bridges);

    /** Pairing succeeded: the bridge handed out a user name and client key. */
    void onBridgeLinked(String ip, String username, String password);

    /** The bridge answered that its link button has not been pressed yet; pairing retries. */
    void onAwaitingLinkPush();

    /** Pairing gave up after too many tries. */
    void onDisconnected();

    /**
     * The groups suit GroupListAdapter, whose rows show each group's name.
     */
    void onGroupsFound(ArrayList<EntertainmentGroup> groups);

    /** An entertainment group was made active. */
    void onEntertainmentReady();

    /** Streaming is being started. */
    void onEntertainmentConnecting();

    /** Streaming has started. */
    void onStreamReady();

    /** Streaming has stopped. */
    void onStreamReset();
}
