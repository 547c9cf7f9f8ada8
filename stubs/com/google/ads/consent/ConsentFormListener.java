package com.google.ads.consent;

/**
 * Stand-in for the consent SDK's (Google Mobile Ads Consent SDK) form callbacks, under the member
 * names the app uses. Each callback does nothing unless overridden.
 */
public abstract class ConsentFormListener {

    /** The form is loaded. */
    public void a() {
    }

    /** The form is closed with the person's choice. */
    public void a(ConsentStatus consentStatus) {
    }

    /** The form could not be loaded or shown. */
    public void b() {
    }

    /** The form is open. */
    public void c() {
    }
}
