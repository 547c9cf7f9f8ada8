package com.google.ads.consent;

/**
 * Stand-in for the consent SDK's (Google Mobile Ads Consent SDK) status of the person's ad choice.
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
