package com.fennero.blaze;

// Store the app is built for
public final class StoreConfig {
    /**
     * Compile-time choice that controls the store link, the screen saver entry and the default
     * surface type.
     */
    public static final AppPreferences.StoreVariant variant = AppPreferences.StoreVariant.GOOGLE_PLAY;
}
