/*
 * Ignores the context and keeps the tag only in memory, whereas the SDK persists it in shared
 * preferences.
 */
package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the consent SDK's (Google Mobile Ads Consent SDK) per-app consent information,
 * under the member names the app uses. It holds only whether the person is tagged as under the
 * age of consent.
 */
public class ConsentInformation {

    private static ConsentInformation instance;

    private boolean taggedForUnderAgeOfConsent;

    /** The one instance for the app. */
    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /** Whether the person is tagged as under the age of consent. */
    public boolean isTaggedForUnderAgeOfConsent() {
        return taggedForUnderAgeOfConsent;
    }

    /** The SDK's setter for the tag; false until set. */
    public void setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
        taggedForUnderAgeOfConsent = underAgeOfConsent;
    }
}
