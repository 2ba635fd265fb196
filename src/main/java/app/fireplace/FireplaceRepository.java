/*
 * Parses the catalogue into one static list that other classes read through getFireplaces.
 * loadFireplaces empties it, reads the raw resource as UTF-8 text and builds one Fireplace per
 * array element with parse. The lookups are linear scans that return the first match. A read or
 * JSON failure goes to analytics and is rethrown unchecked, leaving the list with whatever was
 * parsed before it.
 */
package app.fireplace;

import android.content.Context;

import com.fennero.blaze.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import common.RgbColor;
import media.VideoType;

/**
 * The fireplace catalogue, read from the data file res/raw/fireplaces.json. One list for the whole
 * process; Fireplace.setStorageDir must be called before loading, because every fireplace checks
 * its files while it is built.
 */
public class FireplaceRepository {
	/**
	 * getFireplaces hands out this same list, so any holder of it sees a reload's clear and
	 * refill.
	 */
	private static final ArrayList<Fireplace> fireplaces = new ArrayList<>();

	public static ArrayList<Fireplace> getFireplaces() {
		return fireplaces;
	}

	/**
	 * Replaces the list's contents with the catalogue, in the file's order.
	 */
	public static void loadFireplaces(Context context) {
		fireplaces.clear();
		try {
			JSONArray items = new JSONObject(readCatalogue(context)).getJSONArray("fireplaces");
			for (int i = 0; i < items.length(); i++) {
				fireplaces.add(parse(items.getJSONObject(i)));
			}
		} catch (IOException | JSONException e) {
			AnalyticsTracker.trackEventWithLabel("error", "FireplaceRepository:loadFireplaces", e.toString());
			throw new IllegalStateException("The fireplace catalogue cannot be read", e);
		}
	}

	/**
	 * By product id; null when no fireplace has it.
	 */
	public static Fireplace getFireplace(String productId) {
		for (Fireplace fp : fireplaces) {
			// A null productId argument matches nothing, because String.equals(null) is false.
			if (fp.getProductId().equals(productId)) return fp;
		}
		return null;
	}

	/**
	 * By title, the id that is stored as the last played fireplace; null when none has it.
	 */
	public static Fireplace findById(String title) {
		for (Fireplace fp : fireplaces) {
			if (fp.getTitle().equals(title)) return fp;
		}
		return null;
	}

	private static String readCatalogue(Context context) throws IOException {
		try (InputStream in = context.getResources().openRawResource(R.raw.fireplaces)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies in 4096-byte chunks until read returns -1 and decodes only at the end, so a
			// UTF-8 character split across chunks stays whole.
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static Fireplace parse(JSONObject item) throws JSONException {
		HashMap<Integer, String> fileNames = new HashMap<>();
		JSONObject files = item.getJSONObject("files");
		for (Iterator<String> keys = files.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// JSON keys are strings, so each must be a decimal integer; a non-numeric key throws
			// NumberFormatException, which loadFireplaces does not catch.
			fileNames.put(Integer.valueOf(key), files.getString(key));
		}
		HashMap<Integer, VideoType> types = new HashMap<>();
		JSONObject typeNames = item.getJSONObject("types");
		for (Iterator<String> keys = typeNames.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// Names are upper-cased before the enum lookup, so "abc" is looked up as ABC; an
			// unknown name throws IllegalArgumentException, also uncaught.
			types.put(Integer.valueOf(key), VideoType.valueOf(typeNames.getString(key).toUpperCase()));
		}
		JSONArray colors = item.getJSONArray("rgbSources");
		RgbColor[] rgbSources = new RgbColor[colors.length()];
		for (int i = 0; i < colors.length(); i++) {
			JSONArray rgb = colors.getJSONArray(i);
			// Each colour is an array whose first three numbers go to RgbColor in order; extra
			// elements are ignored and fewer throw JSONException.
			rgbSources[i] = new RgbColor(rgb.getInt(0), rgb.getInt(1), rgb.getInt(2));
		}
		return new Fireplace(
				item.getString("title"),
				item.getString("description"),
				item.optString("url", ""),
				item.optString("folder", ""),
				item.getBoolean("localFiles"),
				fileNames,
				optStringOrNull(item, "file4k"),
				optStringOrNull(item, "file1080"),
				types,
				optStringOrNull(item, "customName"),
				item.optString("productId", ""),
				rgbSources);
	}

	private static String optStringOrNull(JSONObject item, String name) throws JSONException {
		// isNull is true both for a missing key and for a JSON null, and both give null here.
		return item.isNull(name) ? null : item.getString(name);
	}
}
