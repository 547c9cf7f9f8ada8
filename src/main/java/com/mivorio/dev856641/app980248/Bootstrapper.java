/*
 * Connects the application to two sources of events. A static visibility listener forwards each
 * change to MivorioApplication.handleVisibility, and activity lifecycle callbacks build and load
 * the consent form once an activity has resumed. Each call to bootstrap replaces the listener and
 * registers another set of callbacks.
 */
package com.mivorio.dev856641.app980248;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;

/**
 * Joins the application to its listeners: visibility changes go to handleVisibility, and the
 * consent form is loaded, and so shown, on the first activity.
 */
final class Bootstrapper {

    static void bootstrap(final MivorioApplication app) {
        // Stored in a static field, so it outlives this call and replaces any listener set
        // earlier.
        MivorioApplication.foregroundListener = new MivorioApplication.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                MivorioApplication.handleVisibility(visible);
            }
        };
        // Registered on the application, so it sees every activity of the process; only
        // onActivityResumed does any work.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Once per process: the form needs an activity, and the listener reads
                // app.consentForm, so it is assigned before loading.
                if (app.consentForm == null) {
                    app.consentForm = new ConsentForm(activity, new ConsentListener(app));
                    app.consentForm.load();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
