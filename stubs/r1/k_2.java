// Stand-in for the analytics service's tracker: it keeps the current screen name and logs each hit
// it is sent (with the tracking id and screen) instead of sending it.
package r1;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class k_2 {
    private final String trackingId;
    private String screenName;

    k_2(String trackingId) {
        this.trackingId = trackingId;
    }

    public void h(String screenName) {
        this.screenName = screenName;
    }

    public void e(Map<String, String> hit) {
        Map<String, String> full = new HashMap<>(hit);
        full.put("tid", trackingId);
        if (screenName != null) {
            full.put("cd", screenName);
        }
        Log.i("Analytics", full.toString());
    }
}
