/*
 * Keeps one shared reporter whose weak context reference decides where lines appear. log and
 * report differ only in where a non-empty line goes besides the screen; both then pass the line to
 * show, which changes the view on the UI thread.
 */
package app.fireplace;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fennero.blaze.R;

import java.lang.ref.WeakReference;

/**
 * Puts one line of diagnostics (download progress, errors) into the TextView txtDiagnostics of the
 * activity last passed to getInstance. An empty line clears and hides it. log also writes the line
 * to the system log; report also sends it to analytics.
 */
public class DiagnosticsReporter {
	private static final String TAG = "Diagnostics";
	private static DiagnosticsReporter instance;

	/**
	 * Weak, so a destroyed activity can still be collected. Until getInstance gets a context, get
	 * returns null and show does nothing.
	 */
	private WeakReference<Context> context = new WeakReference<>(null);

	private DiagnosticsReporter() {
	}

	/**
	 * A null context (a fragment that is no longer attached) keeps the earlier one.
	 */
	public static DiagnosticsReporter getInstance(Context context) {
		if (instance == null) {
			instance = new DiagnosticsReporter();
		}
		if (context != null) {
			instance.context = new WeakReference<>(context);
		}
		return instance;
	}

	public void log(String line) {
		if (!line.isEmpty()) {
			Log.i(TAG, line);
		}
		show(line);
	}

	public void report(String line) {
		if (!line.isEmpty()) {
			AnalyticsTracker.trackEventWithLabel("diagnostics", "report", line);
		}
		show(line);
	}

	private void show(String line) {
		Context current = context.get();
		// A collected context or one that is not an activity has no views, so the line is dropped
		// without notice.
		if (!(current instanceof Activity)) {
			return;
		}
		Activity activity = (Activity) current;
		activity.runOnUiThread(() -> {
			TextView text = activity.findViewById(R.id.txtDiagnostics);
			if (text == null) {
				return;
			}
			text.setText(line);
			text.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
		});
	}
}
