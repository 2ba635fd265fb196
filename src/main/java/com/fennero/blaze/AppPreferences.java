/*
 * Keeps the app's settings in one lazily created instance that the activity, settings menu and
 * screen saver share. init loads every field from two SharedPreferences files, and the getters
 * then serve the in-memory copy. Most setters update the field at once and queue the disk write
 * with apply. The volume and brightness setters let the caller skip the write, while the enabled
 * flag and colour channel maximum never reach disk. init must run before any persisting setter,
 * and MainActivity and MyDream each call it on start-up, which reloads all fields from disk.
 */
package com.fennero.blaze;

import android.content.Context;
import android.content.SharedPreferences;

import bridge.BridgeCredentials;

public class AppPreferences {
    /**
     * Build target store. StoreConfig.variant picks one, and it decides the default surface type
     * here and which rows the settings menu shows.
     */
    public enum StoreVariant { GOOGLE_PLAY, AMAZON }

    private String hueLastGroupId;
    private String lastFireplaceId;
    private String dreamFireplaceId;
    private int videoResolution;
    private int surfaceType;
    private float audioVolume;
    /**
     * Held only in memory. Every init call resets it to false, and setEnabled never writes it.
     */
    private Boolean isEnabled;
    private Integer hueBrightness;
    private String hueBridgeIp;
    /**
     * Full scale of a colour channel, which light sync divides the channels by. Held in memory
     * only; never persisted.
     */
    private Integer colorChannelMax = 0;

    private static AppPreferences instance = null;

    /**
     * Both stay null until init runs, so a persisting setter called earlier throws
     * NullPointerException.
     */
    private SharedPreferences appPrefs;
    private SharedPreferences dreamPrefs;

    private AppPreferences() {
    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }

        return instance;
    }

    public float getAudioVolume() {
        return audioVolume;
    }

    public String getDreamFireplaceId() {
        return dreamFireplaceId;
    }

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public Integer getHueBrightness() {
        return hueBrightness;
    }

    public void init(Context context) {
        this.appPrefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        this.dreamPrefs = context.getSharedPreferences("com.fennero.blaze_preferences", Context.MODE_PRIVATE);

        this.lastFireplaceId = this.appPrefs.getString("lastPlayedFireplaceId", null);
        this.hueLastGroupId = this.appPrefs.getString("lastUsedHueEntertainmentGroupId", null);
        // Defaults for keys never written: brightness 10 and volume 1.0, the top of the 0 to 1
        // range the volume seek bar produces.
        this.hueBrightness = this.appPrefs.getInt("hueBrightness", 10);
        this.audioVolume = this.appPrefs.getFloat("fireplaceAudioVolume", 1.0f);

        int recommendedTier = UiUtils.getResolutionTier(context);
        // Only the default is capped: a tier 4 device starts at index 3 and a tier 2 device at
        // index 2. The value is a position in the settings menu's resolution list.
        int defaultValue = recommendedTier == 4 ? 3 : recommendedTier;
        this.videoResolution = this.appPrefs.getInt("videoResolution", defaultValue);


        // A stored value wins. With none stored, GOOGLE_PLAY builds default to 1 and others to 0,
        // which the settings switch shows as unchecked and checked.
        this.surfaceType = this.appPrefs.getInt("exoPlayerSurfaceType", StoreConfig.variant == AppPreferences.StoreVariant.GOOGLE_PLAY ? 1 : 0);
        // Read from the second file. It is "random" when unset, and MyDream also accepts "last" or
        // a fireplace id here.
        this.dreamFireplaceId = this.dreamPrefs.getString("dreamSettingsFireplaceIDToPlay", "random");
        this.isEnabled = false;
        this.hueBridgeIp = this.appPrefs.getString("hueLastConnectedBridgeIP", null);
    }

    /**
     * Keys are built from the bridge id: id abc gives hueCredentials-abc-username and
     * hueCredentials-abc-clientKey, and both are removed in one edit.
     */
    public void removeHueCredentials(String hueBridgeid) {
        SharedPreferences.Editor editor= this.appPrefs.edit();
        editor.remove("hueCredentials-" + hueBridgeid + "-username");
        editor.remove("hueCredentials-" + hueBridgeid + "-clientKey");
        editor.apply();
    }

    public int getSurfaceType() {
        return this.surfaceType;
    }

    /**
     * Returns a pair only when both keys exist for this bridge. A half-stored pair or an unknown
     * id yields null.
     */
    public BridgeCredentials getHueCredentials(String hueBridgeid) {
        String username = appPrefs.getString("hueCredentials-" + hueBridgeid + "-username", null);
        String clientKey = appPrefs.getString("hueCredentials-" + hueBridgeid + "-clientKey", null);

        if (username != null && clientKey != null) {
            return new BridgeCredentials(username, clientKey);
        }

        return null;
    }

    public String getHueBridgeIp() {
        return hueBridgeIp;
    }

    public Integer getColorChannelMax() {
        return colorChannelMax;
    }

    public String getLastFireplaceId() {
        return this.lastFireplaceId;
    }
    public String getLastHueGroupId() {
        return this.hueLastGroupId;
    }
    public int getVideoResolution() {
        return this.videoResolution;
    }

    public void setSurfaceType(int surfaceType) {
        this.surfaceType = surfaceType;

        SharedPreferences.Editor editor= this.appPrefs.edit();
        editor.putInt("exoPlayerSurfaceType", this.surfaceType);
        editor.apply();
    }

    /**
     * Always updates memory. While the volume seek bar is dragged, shouldPersist is false so each
     * step does not queue a disk write.
     */
    public void setAudioVolume(float audioVolume, boolean shouldPersist) {
        this.audioVolume = audioVolume;

        if (shouldPersist) {
            SharedPreferences.Editor editor = this.appPrefs.edit();
            editor.putFloat("fireplaceAudioVolume", this.audioVolume);
            editor.apply();
        }
    }

    public void setEnabled(Boolean enabled) {
        this.isEnabled = enabled;
    }

    /**
     * Same memory-versus-disk split as setAudioVolume. When persisting, a null brightness throws
     * because putInt unboxes it.
     */
    public void setHueBrightness(Integer hueBrightness, boolean shouldPersist) {
        this.hueBrightness = hueBrightness;

        if (shouldPersist) {
            SharedPreferences.Editor editor= this.appPrefs.edit();
            editor.putInt("hueBrightness", hueBrightness);
            editor.apply();
        }
    }

    public void saveHueCredentials(String hueBridgeId, String username, String clientKey) {
        SharedPreferences.Editor editor= this.appPrefs.edit();
        editor.putString("hueCredentials-" + hueBridgeId + "-username", username);
        editor.putString("hueCredentials-" + hueBridgeId + "-clientKey", clientKey);
        editor.apply();
    }

    public void setHueBridgeIp(String hueBridgeIp) {
        this.hueBridgeIp = hueBridgeIp;

        SharedPreferences.Editor editor= this.appPrefs.edit();
        editor.putString("hueLastConnectedBridgeIP", hueBridgeIp);
        editor.apply();
    }

    public void setColorChannelMax(Integer colorChannelMax) {
        this.colorChannelMax = colorChannelMax;
    }
    /**
     * MainActivity passes the fireplace title here, and playLastOrFirst and MyDream's "last"
     * setting look it up again with findById.
     */
    public void setLastFireplaceId(String lastFireplaceId) {
        this.lastFireplaceId = lastFireplaceId;

        SharedPreferences.Editor editor= this.appPrefs.edit();
        editor.putString("lastPlayedFireplaceId", lastFireplaceId);
        editor.apply();
    }

    public void setLastHueGroupId(String hueLastGroupId) {
        this.hueLastGroupId = hueLastGroupId;

        SharedPreferences.Editor editor= this.appPrefs.edit();
        editor.putString("lastUsedHueEntertainmentGroupId", hueLastGroupId);
        editor.apply();
    }

    public void setVideoResolution(int videoResolution) {
        this.videoResolution = videoResolution;

        SharedPreferences.Editor editor= this.appPrefs.edit();
        editor.putInt("videoResolution", this.videoResolution);
        editor.apply();
    }
}
