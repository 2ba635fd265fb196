/*
 * Models one selectable fireplace video: its metadata, its purchase state, and whether a verified
 * local video exists for the resolution chosen in AppPreferences. The constructor compares a
 * candidate file's MD5 with the text of the matching "-checksum.txt" file in a static storage
 * directory, so setStorageDir must run before any instance is built. startDownload fetches the
 * video and its checksum with two DownloadTasks, then re-verifies when the video task completes
 * and deletes a file that fails. StateListeners hear changes as "videoFilePlayable", "price" and
 * "purchased".
 */
package app.fireplace;

import com.fennero.blaze.AppPreferences;
import com.fennero.blaze.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.ProgressCallback;
import common.RgbColor;
import common.StateListener;
import media.VideoType;

public class Fireplace {
	/**
	 * System property that points downloads at another media server (tries and tests use a local
	 * one); without it the default server is used.
	 */
	public static final String BASE_URL_PROPERTY = "fireplace.baseUrl";
	/**
	 * Download URLs are plain concatenations of baseUrl, folder and file name, so each piece must
	 * carry its own slashes.
	 */
	private String title, description, url, folder, productId, price, baseUrl = System.getProperty(BASE_URL_PROPERTY, "https://media-cdn.example/");
	/**
	 * Only purchased gets an initial value here; localFiles stays null until the constructor
	 * assigns it.
	 */
	private Boolean localFiles, purchased = false;
	private Boolean playable = false;
	private Boolean downloading = false;
	private List<StateListener> listeners = new ArrayList<>();
	private RgbColor[] sources;
	// map of resolution vs checksum file
	private HashMap<Integer, File> checksumFiles = new HashMap<>();
	/**
	 * Maps a resolution preference value to a video file name; the constructor replaces this map
	 * with the caller's map.
	 */
	private HashMap<Integer, String> fileNames = new HashMap<>();
	private HashMap<Integer, VideoType> types = new HashMap<>();
	private String customName = null;
	private String customFile = null;
	private static File storageDir;
	/**
	 * Shared by all instances. Any constructor that accepts file1080 or file4k sets it, and
	 * clearDownloads clears it.
	 */
	public static boolean hasCustomFile;
	/**
	 * Trial builds show 1920x1080 in the settings menu; nothing sets it in this build.
	 */
	public static boolean isTrial;

	public Fireplace(String title, String description, String url, String folder, Boolean localFiles, HashMap<Integer, String> fileNames, String file4k, String file1080, HashMap<Integer, VideoType> types, String customName, String productId, RgbColor[] rgbSources) {
		this.title = title;
		this.description = description;
		this.url = url;
		if (customName != null && !customName.isEmpty())
			this.customName = customName;
		this.productId = productId;
		this.folder = folder;
		this.localFiles = localFiles;
		this.sources = rgbSources;
		// An empty productId marks the fireplace as free, so purchased starts true; productId must
		// be non-null here.
		if (productId.isEmpty()) {
			this.purchased = true;
		}
		this.fileNames = fileNames;
		this.types = types;
		// in case there are local files, let's check if they exist with the right md5s
		if (this.localFiles) {
			String md5 = "";
			// file1080 is tried first, and file4k is checked only if file1080 did not become
			// customFile.
			if (file1080 != null) {
				File f = new File(storageDir, file1080);
				// Example: "fire.mp4" pairs with "fire-checksum.txt". A name with no dot makes
				// lastIndexOf return -1, and substring then throws.
				String fileName = file1080.substring(0, file1080.lastIndexOf(".")) + "-checksum.txt";
				File checksumFile = new File(storageDir, fileName);
				if (f.exists() && checksumFile.exists()) {
					try {
						md5 = UiUtils.readFile(checksumFile.getPath()).trim();
					} catch (Exception u) {
						md5 = "";
					}
					// An unreadable checksum file leaves md5 empty before the comparison.
					this.setPlayable(UiUtils.computeMd5(f).compareTo(md5) == 0);
				}
				if (isPlayable()) {
					hasCustomFile = true;
					this.customFile = file1080;
				}
			}
			if (file4k != null && customFile == null) {
				File f = new File(storageDir, file4k);
				String fileName = file4k.substring(0, file4k.lastIndexOf(".")) + "-checksum.txt";
				File checksumFile = new File(storageDir, fileName);
				if (f.exists() && checksumFile.exists()) {
					try {
						md5 = UiUtils.readFile(checksumFile.getPath()).trim();
					} catch (Exception e) {
						md5 = "";
					}
					this.setPlayable(UiUtils.computeMd5(f).compareTo(md5) == 0);
				}
				if (isPlayable()) {
					hasCustomFile = true;
					customFile = file4k;
				}
			}
			// Records the expected checksum path for every resolution, whether or not that file
			// exists yet.
			for (Map.Entry<Integer, String> file : fileNames.entrySet()) {
				int type = file.getKey();
				String f = file.getValue();
				String fileName = f.substring(0, f.lastIndexOf(".")) + "-checksum.txt";
				this.checksumFiles.put(type, new File(storageDir, fileName));
			}

			// Runs only if neither custom file was accepted; it checks the download for the
			// current resolution and may delete it.
			if (!isPlayable())
				verifyChecksums();
		} else {
			this.setPlayable(true);
		}
	}

	/**
	 * Checks the video for the current resolution preference. A video that fails the check, or has
	 * no checksum file, is deleted, while the checksum file itself is kept.
	 */
	private void verifyChecksums() {
		String md5 = "";
		File file = new File(storageDir, this.getFileName(true));
		File checksumFile = this.getCurrentChecksumFile();
		if (file.exists() && checksumFile.exists()) {
			try {
				md5 = UiUtils.readFile(checksumFile.getPath()).trim();
			} catch (Exception e) {
				md5 = "";
			}
			this.setPlayable(UiUtils.computeMd5(file).compareTo(md5) == 0);
		} else {
			this.setPlayable(false);
		}
		if (!isPlayable() && file.exists()) {
			file.delete();
		}
	}

	/**
	 * Deletes the video and checksum files by extension, then marks every local-file fireplace
	 * unplayable and drops its custom file.
	 */
	public static void clearDownloads() {
		File[] files = storageDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.getName().endsWith("-checksum.txt") || f.getName().endsWith(".mp4") || f.getName().endsWith(".webm") || f.getName().endsWith(".mkv")) {
				f.delete();
			}
		}
		ArrayList<Fireplace> fireplaces = FireplaceRepository.getFireplaces();
		for (int i = 0; i < fireplaces.size(); i++) {
			Fireplace fp = fireplaces.get(i);
			if (fp.getLocalFiles())
				fp.setPlayable(false);
			hasCustomFile = false;
			fp.customFile = null;
		}
	}

	public static void setStorageDir(File storageDir) {
		Fireplace.storageDir = storageDir;
	}

	private void setPlayable(boolean playable) {
		this.playable = playable;
		this.notifyListeners("videoFilePlayable");
	}

	private void notifyListeners(String data) {
		for (StateListener listener : this.listeners) {
			listener.onChanged(data);
		}
	}

	public void addListener(StateListener listener) {
		this.listeners.add(listener);
	}

	public void resetDownloading() {
		this.downloading = false;
	}

	/**
	 * The downloading flag makes repeat calls do nothing until the video task completes or
	 * cancelAll resets it. AsyncTask.execute runs tasks one at a time in order, so the checksum
	 * finishes downloading before the video, and it is on disk when verification runs.
	 */
	public void startDownload(ProgressCallback listener) {
		if (this.downloading) return;
		this.downloading = true;
		File file = new File(storageDir, this.getFileName(true));
		// Only the video task gets a listener; the checksum task finishes silently.
		DownloadTask checksumTask = DownloadTask.create(this.getCurrentChecksumFile());
		DownloadTask videoTask = DownloadTask.create(file);
		videoTask.setListener(new ProgressCallback() {
			@Override
			public void onProgress(Integer progress) {
				listener.onProgress(progress);
			}

			@Override
			public void onComplete(Object result) {
				// Cleared on any completion, including error messages, so a failed download can be
				// started again.
				downloading = false;
				// Sets playable and notifies the state listeners before the caller's onComplete
				// runs.
				verifyChecksums();
				listener.onComplete(result);
			}
		});
		checksumTask.execute(baseUrl + folder + getCurrentChecksumFile().getName());
		videoTask.execute(baseUrl + folder + getFileName(true));
	}

	/**
	 * Returns null when the current resolution has no entry. It also returns null when localFiles
	 * was false, because the map is filled only in that case.
	 */
	public File getCurrentChecksumFile() {
		int videoResolutionPref = AppPreferences.getInstance().getVideoResolution();
		return checksumFiles.get(videoResolutionPref);
	}

	public RgbColor[] getSources() {
		return sources;
	}

	/**
	 * A validated custom file takes precedence over the per-resolution type.
	 */
	public VideoType getType() {
		if (this.customFile != null)
			return VideoType.CUSTOM;
		int videoResolutionPref = AppPreferences.getInstance().getVideoResolution();
		return types.get(videoResolutionPref);
	}

	public String getCustomName() {
		return this.customName;
	}

	/**
	 * Pass true to skip the custom file; download and verification need this because they target
	 * per-resolution names.
	 */
	public String getFileName(boolean originalOnly) {
		if (customFile != null && !originalOnly)
			return customFile;
		int videoResolutionPref = AppPreferences.getInstance().getVideoResolution();
		return fileNames.get(videoResolutionPref);
	}

	public String getTitle() {
		return this.title;
	}

	public String getDescription() {
		return this.description;
	}

	public String getPrice() {
		return this.price;
	}

	public String getUrl() {
		return this.url;
	}

	public String getProductId() {
		return this.productId;
	}

	public Boolean getLocalFiles() {
		return this.localFiles;
	}

	public boolean isDownloading() {
		return this.downloading;
	}

	public Boolean isPurchased() {
		return this.purchased;
	}

	public Boolean isPlayable() {
		return this.playable;
	}

	public void setPrice(String price) {
		this.price = price;
		this.notifyListeners("price");
	}

	public void setPurchased(Boolean purchased) {
		// An unchanged value sends no notification.
		if (this.purchased == purchased)
			return;
		this.purchased = purchased;
		this.notifyListeners("purchased");
	}
}
