// Stand-in for the analytics service's client (the analytics instance of a context). It is a
// plain replacement so that AnalyticsTracker runs here: no hit leaves the device.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** Tracker configured from an XML resource; its tracking id is the "ga_trackingId" string. */
    public Tracker newTracker(int configResId) {
        // Only the ga_trackingId string is read here, whereas the library's tracker also takes
        // other settings from this resource, such as auto activity tracking.
        String trackingId = null;
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable tracker configuration " + configResId, e);
        }
        return new Tracker(trackingId);
    }
}
