/*
 * Links each video container to the MIME hint set on the player's MediaItem. HueSettings also
 * checks for CUSTOM so that it does not merge a separate sound track.
 */
package media;

import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Container of a fireplace video. The catalogue names one per resolution; CUSTOM is a user's own
 * file, which carries its own sound and is played as it is.
 */
public enum VideoType {
	MP4(MimeTypes.VIDEO_MP4),
	WEBM(MimeTypes.VIDEO_WEBM),
	MKV(MimeTypes.VIDEO_MATROSKA),
	CUSTOM(null);

	private final String mimeType;

	VideoType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Null for CUSTOM: the extractor finds the container of a user's file by itself.
	 */
	public String getMimeType() {
		return mimeType;
	}
}
