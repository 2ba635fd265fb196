// Stand-in for the analytics service's client (the analytics instance of a context). It is a
// plain replacement so that AnalyticsTracker runs here: no hit leaves the device.
package r1;

import android.content.Context;
import android.content.res.XmlResourceParser;

public class d_2 {
    private static d_2 instance;

    public static d_2 k(Context context) {
        if (instance == null) {
            instance = new d_2(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;

    private d_2(Context context) {
        this.context = context;
    }

    /** Tracker configured from an XML resource; its tracking id is the "ga_trackingId" string. */
    public k_2 m(int configResId) {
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
        return new k_2(trackingId);
    }
}
