package app.fireplace;

import android.content.Context;

import com.fennero.blaze.R;

import r1.d_2;
import r1.e_2;
import r1.h_2;
import r1.k_2;

/**
 * Static tracker shared by the whole process. initialize must run first. Until then every track
 * call returns without sending anything.
 */
public class AnalyticsTracker {
	private static d_2 analytics;
	private static k_2 tracker;

	public static void initialize(Context context) {
		analytics = d_2.k(context);
		tracker = analytics.m(R.xml.global_tracker);
	}
	
	public static void trackEvent(String action) {
		trackEventInCategory("default", action);
	}
	
	public static void trackEventInCategory(String category, String action) {
		if (tracker == null) return;
		// The event is built from the category and action, then sent.
		tracker.e(new e_2().d(category).c(action).a());
	}
	
	public static void trackEventWithLabel(String category, String action, String label) {
		if (tracker == null) return;
		tracker.e(new e_2().d(category).c(action).e(label).a());
	}
	
	public static void trackScreen(String screenName) {
		if (tracker == null) return;
		tracker.h(screenName);
		tracker.e((new h_2()).a());
	}
}
