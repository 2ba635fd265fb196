/*
 * Sends Google Analytics events and screen views through one static tracker, which initialize
 * builds from an XML resource. Each send method returns without doing anything while the tracker
 * is null, so calls made before initialize are dropped rather than failing.
 */
package app.fireplace;

import android.content.Context;

import com.fennero.blaze.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {
	private static GoogleAnalytics analytics;
	private static Tracker tracker;

	public static void initialize(Context context) {
		analytics = GoogleAnalytics.getInstance(context);
		tracker = analytics.newTracker(R.xml.global_tracker);
	}
	
	public static void trackEvent(String action) {
		// Sends the event in the "default" category with no label.
		trackEventInCategory("default", action);
	}
	
	public static void trackEventInCategory(String category, String action) {
		if (tracker == null) return;
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
	}
	
	public static void trackEventWithLabel(String category, String action, String label) {
		if (tracker == null) return;
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}
	
	public static void trackScreen(String screenName) {
		if (tracker == null) return;
		// The screen name is set on the tracker before the empty screen-view hit is built, so the
		// hit carries that name.
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
