/*
 * Downloads one URL into one file on an AsyncTask worker thread, and reports percent progress and
 * a final error string or null to a ProgressCallback. create registers each instance in a static
 * map keyed by its hashCode, and the instance removes itself when the download ends, fails or is
 * cancelled, so cancelAll can reach every running task. Before writing, the worker checks the HTTP
 * status and the free storage. It posts progress only when the server sends a content length.
 */
package app.fireplace;

import android.os.AsyncTask;

import com.fennero.blaze.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import common.ProgressCallback;

public class DownloadTask extends AsyncTask<String, Integer, String> {

	/**
	 * A ConcurrentHashMap, because worker threads remove entries while cancelAll may be iterating
	 * the map on another thread.
	 */
	private static Map<Integer, DownloadTask> tasks = new ConcurrentHashMap<>();
	private File file;
	private ProgressCallback listener = null;
	private int progress = 0;
	private long totalBytes = 0;
	private long downloadedBytes = 0;
	
	private DownloadTask(File file) {
		this.file = file;
	}
	
	/**
	 * Cancels each registered task with interruption, then clears the downloading flag on every
	 * fireplace so startDownload accepts new calls. Each cancelled task removes itself from the
	 * map once its worker notices the cancellation.
	 */
	public static void cancelAll() {
		for (Map.Entry<Integer, DownloadTask> task : getTasks().entrySet()) {
			task.getValue().cancel(true);
		}
		ArrayList<Fireplace> fireplaces = FireplaceRepository.getFireplaces();
		for (int i = 0; i < fireplaces.size(); i++) {
			Fireplace fp = fireplaces.get(i);
			if (fp.isDownloading()) fp.resetDownloading();
		}
	}

	public static DownloadTask create(File file) {
		DownloadTask task = new DownloadTask(file);
		tasks.put(task.hashCode(), task);
		return task;
	}
	
	public static Map<Integer, DownloadTask> getTasks() {
		return tasks;
	}
	
	/**
	 * A linear scan by key. Removing a key that is already gone does nothing, which matters
	 * because the finally block and onPostExecute both remove the same task.
	 */
	private void removeTask(Integer key) {
		Iterator<Map.Entry<Integer, DownloadTask>> it = tasks.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, DownloadTask> pair = it.next();
			if (pair.getKey().equals(key)) {
				it.remove();
				break;
			}
		}
	}

	/**
	 * Returns an error message for a non-200 status or too little space, and null otherwise;
	 * onPostExecute hands that value to the listener.
	 */
	@Override
	protected String doInBackground(String... params) {
		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(params[0]);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				AnalyticsTracker.trackEventWithLabel("error", "DownloadTask:doInBackground", "connection.getResponseCode(): " + connection.getResponseCode());
				return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
			}
			// getContentLength returns -1 when the length is unknown. Integer division then makes
			// fileSizeMB 0, and the totalBytes > 0 check below suppresses progress updates.
			totalBytes = connection.getContentLength();
			long fileSizeMB = totalBytes / 1024 / 1024;
			// Both sizes are truncated to whole MB. Example: a 500 MB file needs at least 502 MB
			// free, so 501 MB free returns the space message.
			long availableMB = UiUtils.getFreeStorageBytes() / 1024 / 1024;
			// add a little extra space
			if (availableMB < (fileSizeMB + 2)) {
				connection.disconnect();
				AnalyticsTracker.trackEventWithLabel("error", "DownloadTask:doInBackground", "not enough space on device");
				return "Not enough space is left on device. " + availableMB + "MB is left, but need to download " + fileSizeMB + "MB. Please free some space and try again.";
			}
			is = connection.getInputStream();
			os = new FileOutputStream(file.getPath());
			byte data[] = new byte[4096];
			int count;
			while ((count = is.read(data)) != -1) {
				// Cancellation is checked once per 4096-byte read, so a cancel takes effect at the
				// next chunk.
				if (isCancelled()) {
					is.close();
					os.close();
					connection.disconnect();
					removeTask(this.hashCode());
					return null;
				}
				downloadedBytes += count;
				if (totalBytes > 0) {
					// The multiply is done in long before dividing. Example: 1,048,576 of
					// 4,194,304 bytes gives 25.
					int newProgress = (int) (downloadedBytes * 100 / totalBytes);
					progress = newProgress;
					publishProgress(newProgress);
				}
				os.write(data, 0, count);
			}
		} catch (Exception e) {
			// Any exception is only reported to analytics, and the method then returns null, the
			// same result as a finished download.
			AnalyticsTracker.trackEventWithLabel("error", "DownloadTask:doInBackground", "DownloadTask:doInBackground exception1: " + e.toString());
		} finally {
			try {
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				AnalyticsTracker.trackEventWithLabel("error", "DownloadTask:doInBackground", "DownloadTask:doInBackground exception2: " + e.toString());
			}
			if (connection != null)
				connection.disconnect();
			// Runs on every exit path, including the early error returns and the cancel branch.
			removeTask(this.hashCode());
		}
		return null;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	@Override
	protected void onPostExecute(String result) {
		// The map may already lack this key because doInBackground's finally removed it;
		// removeTask tolerates that.
		removeTask(this.hashCode());
		if (result != null) {
			AnalyticsTracker.trackEventWithLabel("error", "DownloadTask:onPostExecute", "result != null");
		}
		// An error message (server error, too little space) ends the task too, so the fireplace
		// can be downloaded again.
		if (listener != null && !isCancelled()) {
			// A cancelled task never calls back, so tasks stopped through cancelAll leave their
			// listeners silent.
			listener.onComplete(result);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (listener != null && !isCancelled()) {
			listener.onProgress(progress[0]);
		}
	}

	public void setListener(ProgressCallback listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
