/*
 * Builds an ExoPlayer raw-resource URI from a resource id, returning null for the not-found id 0
 * instead of building a URI for it.
 */
package media;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.RawResourceDataSource;

/**
 * URIs of raw resources in the form ExoPlayer's data sources open.
 */
public final class RawResourceUris {

	private RawResourceUris() {
	}

	/**
	 * Returns null for id 0, which Resources.getIdentifier gives when no raw resource has the name.
	 */
	public static Uri fromResource(int id) {
		if (id == 0) return null;
		return RawResourceDataSource.buildRawResourceUri(id);
	}
}
