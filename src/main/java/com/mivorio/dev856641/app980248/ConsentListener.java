package com.mivorio.dev856641.app980248;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentFormShowListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class ConsentListener extends ConsentFormListener {
    final MivorioApplication ap;

    ConsentListener(MivorioApplication ap) {
        this.ap = ap;
    }

    @Override
    public final void onConsentFormClosed(ConsentStatus consentStatus) {
        // Any status other than PERSONALIZED clears the flag.
        ap.personalizedConsent = consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    // Shows the loaded consent form full screen, reporting an error if it cannot be shown
    @Override
    public final void onConsentFormLoaded() {
        ConsentForm form = ap.consentForm;
        // The form is shown only when it is loaded and the person is not tagged as
        // under the age of consent. Otherwise onConsentFormError() is called instead.
        if (form.loadState != ConsentForm.LoadState.LOADED || ConsentInformation.getInstance(form.context).isTaggedForUnderAgeOfConsent()) {
            form.listener.onConsentFormError();
            return;
        }
        form.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        form.dialog.setOnShowListener(new ConsentFormShowListener(form));
        form.dialog.show();
        // A show that leaves the dialog hidden is reported like a failed show.
        if (!form.dialog.isShowing()) {
            form.listener.onConsentFormError();
        }
    }

    @Override
    public final void onConsentFormError() {
        ap.personalizedConsent = false;
    }
}
