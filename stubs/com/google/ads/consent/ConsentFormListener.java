package com.google.ads.consent;

/**
 * Stand-in for the consent SDK's (Google Mobile Ads Consent SDK) form callbacks, with the
 * arguments the app uses. Each callback does nothing unless overridden.
 */
public abstract class ConsentFormListener {

    /** The form is loaded. */
    public void onConsentFormLoaded() {
    }

    /** The form is closed with the person's choice. */
    public void onConsentFormClosed(ConsentStatus consentStatus) {
    }

    /** The form could not be loaded or shown. */
    public void onConsentFormError() {
    }

    /** The form is open. */
    public void onConsentFormOpened() {
    }
}
