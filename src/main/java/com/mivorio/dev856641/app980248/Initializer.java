/*
 * Creates Glide's singleton at start-up from the application context that MivorioApplication hands
 * out.
 */
package com.mivorio.dev856641.app980248;

import com.bumptech.glide.Glide;

/**
 * Start-up work that needs only the application context.
 */
final class Initializer {

    /**
     * Sets up Glide, which applies the manifest's GlideConfiguration.
     */
    static void initialize() {
        Glide.get(MivorioApplication.getAppContext());
    }
}
