/*
 * load() builds a plain two-button dialog and reports it loaded at once, unlike the SDK's form,
 * which first loads its web page asynchronously.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the consent SDK's (Google Mobile Ads Consent SDK) consent form, under the field
 * names the app uses. The form is a plain dialog with two buttons, personalised and
 * non-personalised ads; closing it with either reports the choice to the listener. The app shows
 * it itself once load() reports it loaded.
 */
public class ConsentForm implements DialogInterface.OnClickListener {

    public enum LoadState {
        NOT_READY,
        LOADING,
        LOADED
    }

    public LoadState loadState = LoadState.NOT_READY;
    public final Context context;
    public Dialog dialog;
    public final ConsentFormListener listener;

    /**
     * The context must be an activity, since the form is a dialog.
     */
    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void load() {
        dialog = new AlertDialog.Builder(context)
                .setMessage("Show ads personalised to you?")
                .setPositiveButton("Personalised ads", this)
                .setNegativeButton("Non-personalised ads", this)
                .create();
        loadState = LoadState.LOADED;
        listener.onConsentFormLoaded();
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        listener.onConsentFormClosed(which == DialogInterface.BUTTON_POSITIVE
                ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
    }
}
