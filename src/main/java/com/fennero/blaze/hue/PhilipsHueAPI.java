package com.fennero.blaze.hue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bridge.Bridge;
import bridge.BridgeCallback;
import bridge.EntertainmentGroup;

/**
 * Static wrapper around native bridge calls. Slow operations run on their own threads and report
 * back by posting to the main looper through the shared callback. setCallback must be called
 * first, since every notifier uses it.
 */
public class PhilipsHueAPI {
    private static BridgeCallback callback;
    private static boolean discovering = false;
    private static volatile boolean pairing = false;
    /** The thread polling for the current pairing; a poll left from a cancelled one stops. */
    private static volatile Thread pollThread;
    private static boolean fetchingGroups = false;
    private static boolean startingStream = false;

    private static void findBridges() {
        // Call native code
        String result = __discoverBridges();

        ArrayList<Bridge> bridges = new ArrayList<>();

        try {
            JSONArray jsonArr = new JSONArray(result);

            // Get all found bridges
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject bridgeJson = jsonArr.getJSONObject(i);

                // Create Bridge object
                String id = bridgeJson.getString("id");
                String internalIP = bridgeJson.getString("internalipaddress");
                bridges.add(new Bridge(internalIP, id));
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }

        // Posted even when parsing fails, so listeners get whatever bridges were read before the
        // error, possibly an empty list.
        new Handler(Looper.getMainLooper()).post(() -> {
            onBridgesFound(bridges);
        });

        // Cleared after posting, not after onBridgesFound runs, so a new discovery can begin
        // before listeners see this result.
        discovering = false;
    }

    private static void notifyStreamStarting() {
        callback.onEntertainmentConnecting();
    }

    private static void notifyStreamStarted() {
        callback.onStreamReady();
    }

    private static void startStreamingInBackground() {
        // Listeners get onStreamStarting before the blocking native call. If that call fails, no
        // further notice follows.
        new Handler(Looper.getMainLooper()).post(PhilipsHueAPI::notifyStreamStarting);

        // Call native code
        boolean success = __startStreaming();

        if (success) {
            new Handler(Looper.getMainLooper()).post(PhilipsHueAPI::notifyStreamStarted);
        }

        startingStream = false;
    }

    // Expose native methods
    private static native boolean __verifyBridgeConnection(String ip);

    private static native String __discoverBridges();

    private static native String __loginToBridge(String ip, String username);

    private static native int __entertainmentChangeColorSmooth(int red, int green, int blue, int transitionTime);

    private static native boolean __startStreaming();

    private static native boolean __stopStreaming();

    private static native String __getEntertainmentGroups();

    private static native boolean __setActiveEntertainmentGroupId(String id);

    private static native String __getAllLightIDs();

    private static native String __createEntertainmentGroup(String name, String type, String groupClass, int[] lightIds);

    private static native boolean __setRouterLoginData(String addr, String key, String psk);

    private static native boolean __isStreaming();

    public static void cancelPairing() {
        pairing = false;
        // Cancelling also stops any active stream.
        stopStreaming();
    }

    private static void onLoginTimeout() {
        callback.onDisconnected();
    }

    private static void onLoginSucceeded(String ip, String username, String clientKey) {
        callback.onBridgeLinked(ip, username, clientKey);
    }

    private static void onLinkButtonNotPressed() {
        callback.onAwaitingLinkPush();
    }

    private static void pollLogin(String ip, String username) {
        int tries = 0;
        boolean success = false;

        // Runs until a login succeeds, cancelPairing clears pairing or a new pairing replaces this
        // poll. These are only checked after a full attempt, so cancelling never cuts a request
        // short.
        do {
            String result = __loginToBridge(ip, username);
            tries++;

            // If tries reaches 30, the user takes too long. Give up!
            if (tries == 30) {
                // The thirtieth response is dropped without parsing, so at most 29 are processed.
                // With the 3 second wait after each type 101 error, that is about 87 seconds
                // before the timeout fires.
                new Handler(Looper.getMainLooper()).post(PhilipsHueAPI::onLoginTimeout);
                break;
            }

            // Otherwise, process the result
            try {
                // Split results because there's only one response object but the "api" returns an array, I don't know why
                JSONArray jsonArr = new JSONArray(result);

                // Get API response
                JSONObject jsonObj = jsonArr.getJSONObject(0);

                // Get our stuff back
                if (jsonObj.has("success")) {
                    JSONObject resOut = jsonObj.getJSONObject("success");
                    String resUsername = resOut.getString("username");
                    String resClientKey = resOut.getString("clientkey");
                    new Handler(Looper.getMainLooper()).post(() -> onLoginSucceeded(ip, resUsername, resClientKey));
                    success = true;
                } else if (jsonObj.has("error")) {
                    JSONObject errObj = jsonObj.getJSONObject("error");
                    if (errObj.getInt("type") == 101) {
                        new Handler(Looper.getMainLooper()).post(PhilipsHueAPI::onLinkButtonNotPressed);
                        // Only the link-button error waits. Any other error, or a response that
                        // cannot be parsed, is retried at once.
                        TimeUnit.SECONDS.sleep(3);
                    }
                }
            } catch (JSONException | InterruptedException error) {
                // An interrupted sleep is logged and the loop moves on to the next attempt.
                error.printStackTrace();
            }
        } while (!success && pairing && pollThread == Thread.currentThread());

        // Cleared on every exit path so a later loginToBridge call can start a new poll, but not
        // by a poll that a new pairing has replaced.
        if (pollThread == Thread.currentThread())
            pairing = false;
    }

    public static synchronized void loginToBridge(String ip, String username) {
        // Only one polling thread runs at a time. Calls made while pairing are ignored, not
        // queued.
        if (pairing)
            return;

        pairing = true;

        // Start polling for login
        pollThread = new Thread(() -> pollLogin(ip, username));
        pollThread.start();
    }

    private static void onGroupsLoaded(ArrayList<EntertainmentGroup> egs) {
        callback.onGroupsFound(egs);
    }

    // Get all ENTERTAINMENT groups
    private static void loadEntertainmentGroups() {
        // Get entertainment groups from bridge
        // Call native code
        String result = __getEntertainmentGroups();

        ArrayList<EntertainmentGroup> egs = new ArrayList<>();

        // Parse them
        try {
            // The response is an object keyed by group id, and each key becomes the
            // EntertainmentGroup id.
            JSONObject jsonArr = new JSONObject(result);
            Iterator<String> keys = jsonArr.keys();

            // Iterate over entertainment groups
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonArr.get(key);

                // Entries that are not objects are skipped, and so are groups whose type is not
                // exactly "Entertainment".
                if (value instanceof JSONObject) {
                    JSONObject egObject = jsonArr.getJSONObject(key);

                    // Check if it's an Entertainment Group
                    String egType = egObject.getString("type");
                    if (!egType.equals("Entertainment"))
                        continue;

                    // Create EntertainmentGroup object
                    String egName = egObject.getString("name");
                    egs.add(new EntertainmentGroup(egName, key));
                }
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }

        // Call callback
        new Handler(Looper.getMainLooper()).post(() -> {
            onGroupsLoaded(egs);
        });

        // Cleared only after the result is posted, so a fetch requested meanwhile is ignored
        // rather than run twice.
        fetchingGroups = false;
    }

    public static void fetchEntertainmentGroups() {
        if (fetchingGroups)
            return;

        fetchingGroups = true;

        new Thread(PhilipsHueAPI::loadEntertainmentGroups).start();
    }

    private static void onActiveGroupChanged() {
        callback.onEntertainmentReady();
    }

    public static boolean setActiveGroup(String groupId){
        // Call native code
        boolean success = __setActiveEntertainmentGroupId(groupId);

        if(!success)
            return false;

        // Listeners hear of the change only after the native call accepts the id.
        new Handler(Looper.getMainLooper()).post(PhilipsHueAPI::onActiveGroupChanged);

        return true;
    }

    public static boolean setRouterLogin(String addr, String key, String psk){
        return __setRouterLoginData(addr, key, psk);
    }

    private static void onBridgesFound(ArrayList<Bridge> brs) {
        callback.onBridgesFound(brs);
    }

    // -- "PUBLIC" interface

    public static void discoverBridges() {
        if (discovering)
            return;

        discovering = true;

        // Start looking for bridges
        new Thread(PhilipsHueAPI::findBridges).start();
    }

    public static void startStreaming() {
        if (startingStream)
            return;

        startingStream = true;

        // Start streaming
        new Thread(PhilipsHueAPI::startStreamingInBackground).start();
    }

    public static void stopStreaming() {
        // Stop streaming
        // Call native code
        boolean success = __stopStreaming();

        if (!success){
            return;
        }

        // Unlike the other notifiers, this runs on the calling thread, and only when the native
        // stop reports success.
        callback.onStreamReset();
    }

    public static boolean verifyBridgeConnection(String ip){
        return __verifyBridgeConnection(ip);
    }

    // Create an entertainment group of the given type and class with the specified lights
    public static String createEntertainmentGroup(String name, String type, String groupClass, ArrayList<Integer> lights){
        // Returned unchanged when the response has no "success" entry or cannot be parsed.
        String groupId = "";

        // Convert array list of integers to array of integers
        int[] lightIds = new int[lights.size()];
        for (int i = 0; i < lights.size(); i++) {
            lightIds[i] = lights.get(i);
        }

        // Call native code
        String res = __createEntertainmentGroup(name, type, groupClass, lightIds);

        JSONArray jsonArr;
        try {
            // Get API response
            jsonArr = new JSONArray(res);
            // Only the first element of the response array is read.
            JSONObject jsonObj = jsonArr.getJSONObject(0);

            // Parse data
            if (jsonObj.has("success")) {
                JSONObject resOut = jsonObj.getJSONObject("success");
                groupId = resOut.getString("id");
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }

        return groupId;
    }

    public static int changeColorSmooth(int red, int green, int blue, int transitionTime){
        // Call native code
        return __entertainmentChangeColorSmooth(red, green, blue, transitionTime);
    }

    public static ArrayList<Integer> getLightIds(){
        // Call native code
        String lightIds = __getAllLightIDs();

        ArrayList<Integer> idList = new ArrayList<>();

        JSONObject lightObj;
        try {
            lightObj = new JSONObject(lightIds);

            Iterator<String> keys = lightObj.keys();

            // Iterate over all light ids
            while (keys.hasNext()) {
                String key = keys.next();
                // Light ids come from the keys of the response object, parsed as decimal integers.
                idList.add(Integer.parseInt(key));
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }

        return idList;
    }

    public static void setCallback(BridgeCallback cb){
        callback = cb;
    }

    public static boolean isStreaming(){
        return __isStreaming();
    }
}
