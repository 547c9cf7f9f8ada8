package com.google.ads.consent;

import android.content.DialogInterface;

/**
 * Stand-in for the consent SDK's (Google Mobile Ads Consent SDK) show listener of the form's
 * dialog: tells the form's listener that the form is open.
 */
public class ConsentFormShowListener implements DialogInterface.OnShowListener {

    private final ConsentForm form;

    public ConsentFormShowListener(ConsentForm form) {
        this.form = form;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        form.listener.onConsentFormOpened();
    }
}
