/*
 * Sets up the process-wide application: it installs MultiDex, stores the application context in a
 * static field, and counts started activities to report foreground and background changes through
 * the static foregroundListener. onCreate registers the lifecycle callbacks before it sets the
 * context and then runs Initializer.initialize and Bootstrapper.bootstrap in that order.
 * handleVisibility passes these changes on to AdsManager. ConsentListener reads consentForm and
 * writes personalizedConsent, setting it to false on a form error.
 */
package com.mivorio.dev856641.app980248;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

public class MivorioApplication extends AirBopApplication {

    /**
     * Null until onCreate runs, so getAppContext returns null before then.
     */
    private static Context appContext;
	public static VisibilityListener foregroundListener;
    /**
     * Goes from 0 to 1 when the first activity starts and from 1 to 0 when the last one stops;
     * switching activities keeps it above 0, because the new activity starts before the old one
     * stops.
     */
    public int startedActivityCount = 0;
    ConsentForm consentForm;
    boolean personalizedConsent;

    public MivorioApplication() {
        nullMarker = "null";
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Only the background path receives the context.
     */
    static void handleVisibility(boolean foreground) {
		if(foreground){
            AdsManager.onAppForeground();
		} else {
			AdsManager.onAppBackground(appContext);
		}
	}

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so that classes in secondary dex files can
        // load when onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Counts started activities to report when the app enters or leaves the foreground
        registerActivityLifecycleCallbacks(
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    startedActivityCount++;
                    // The listener is static and may be null, in which case the change is not
                    // reported but the count still moves.
                    if (startedActivityCount == 1 && foregroundListener != null) {
                        foregroundListener.onVisibilityChanged(true);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    --startedActivityCount;

                    if (startedActivityCount == 0 && foregroundListener != null) {
                        foregroundListener.onVisibilityChanged(false);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }
            }
        );
        resources = getResources();
        // The context is set before the two initialisation calls below, so getAppContext already
        // returns it while they run.
        appContext = getApplicationContext();
		Initializer.initialize();

        Bootstrapper.bootstrap(this);
    }

	private static Resources resources;
	private final String nullMarker;

}
