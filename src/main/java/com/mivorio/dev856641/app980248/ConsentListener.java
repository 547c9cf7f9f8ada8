package com.mivorio.dev856641.app980248;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class ConsentListener extends ConsentFormListener {
    final MivorioApplication ap;

    ConsentListener(MivorioApplication _ap) {
        ap = _ap;
    }

    @Override
    public final void a(ConsentStatus consentStatus) {
        // Any status other than PERSONALIZED clears the flag.
        ap.personalizedConsent = consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    // Shows the loaded consent form full screen, reporting an error if it cannot be shown
    @Override
    public final void a() {
        ConsentForm form = ap.consentForm;
        // The form is shown only when it is loaded and ConsentInformation.a(...).b() is false.
        // Otherwise listener.b() is called instead.
        if (form.loadState != ConsentForm.LoadState.LOADED || ConsentInformation.a(form.context).b()) {
            form.listener.b();
            return;
        }
        // -1 is MATCH_PARENT for both sides, and color 0 is fully transparent.
        form.dialog.getWindow().setLayout(-1, -1);
        form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        form.dialog.setOnShowListener(new ConsentForm$3(form));
        form.dialog.show();
        // A show that leaves the dialog hidden is reported like a failed show.
        if (!form.dialog.isShowing()) {
            form.listener.b();
        }
    }

    @Override
    public final void b() {
        ap.personalizedConsent = false;
    }
}
