/*
 * Test harness that stands in for the Android system under Robolectric. install resets static
 * state left by earlier tests, registers binders for the intents screens bind with, and sets the
 * shadows so that AsyncTask work runs inline and every media source reports a fixed duration and
 * known tags. pump then drains the started-service queue, creating each service once and running
 * its command, plus the worker looper of an IntentService. The services map is shared by install,
 * pump and service, so a bound service and a started one are the same instance. install must run
 * before a screen is built.
 */
package com.mivorio.dev856641.app980248;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the device's part for the app under Robolectric, which runs no service by itself: the
 * services the app starts or binds are created and run, the stand-in server is started, and the
 * host's media shadows report for each track what a device would (every track plays for
 * TRACK_MILLIS; the asset tracks and the remote files carry artist, album and year tags).
 */
final class AppHost {
    /**
     * Prefix that the app's action, extra and broadcast names start with.
     */
    static final String P = "com.mivorio.dev856641.app980248.";
    /**
     * Every source plays 30000 ms, which the player shows as "0:30".
     */
    static final int TRACK_MILLIS = 30000;
    /** Asset tracks are opened as file descriptors; the host knows them all by one key. */
    static final String ASSET_SOURCE = "asset";

    /**
     * One controller per service class; entries are created by bindable or by the first start in
     * pump, and removed when an IntentService stops itself.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private static final Set<Intent.FilterComparison> bindOnly = new HashSet<Intent.FilterComparison>();
    /**
     * Start ids grow across all services and all calls to pump.
     */
    private static int startId;

    private AppHost() {
    }

    static void install() {
        LocalMediaServer.start();
        // Cleared so a test never reuses a service created by an earlier one.
        services.clear();
        // Each test is a new process: the caches and the local receivers a former one registered
        // are gone.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        // The intents the screens bind with: the player with its START or PLAY action, the cache
        // with none. Robolectric lists bound intents with the started ones; those used only to
        // bind are not started.
        bindOnly.clear();
        bindable(app, AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        bindable(app, AudioCacheService.class, (String) null);
        bindOnly.add(new Intent.FilterComparison(new Intent(P + "audio.action.START", null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
        // AsyncTask background work runs inline on the calling thread; results still come back
        // through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Every file descriptor maps to the same key, so all asset tracks share one set of tags.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return ASSET_SOURCE;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Fixed duration, and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        tag(DataSource.toDataSource(ASSET_SOURCE), "Mivorio Studio", "Chimes", "2024");
        for (String name : new String[]{"session1", "morning", "bonus", "episode1", "episode2"}) {
            // Remote sources are keyed with an empty header map, the same form the tests use when
            // they add exceptions for a URL.
            tag(DataSource.toDataSource(LocalMediaServer.BASE_URL + "/audio/" + name + ".mp3", new HashMap<String, String>()),
                    "Local Artist", "Album " + name, "2023");
        }
    }

    private static void bindable(Application app, Class<? extends Service> type, String... actions) {
        // Created once here, so the binder handed to bindService and the instance that pump later
        // starts are the same.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    controller.get().onBind(intent));
        }
    }

    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * Throws NullPointerException for a type that was neither bound in install nor started by
     * pump.
     */
    static <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type).get());
    }

    /**
     * Runs what is due on the main thread and every service the app started, as the system would,
     * until nothing is left to run.
     */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first runs pending main-thread work that may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type).create();
                services.put(type, controller);
            }
            // Each start gets a new, increasing id, as the system gives.
            controller.withIntent(intent).startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                // The worker looper runs onHandleIntent; idling it runs the command to completion
                // now.
                shadowOf(looper).idle();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    // A service that stopped itself is destroyed and forgotten, so the next start
                    // creates a fresh one.
                    controller.destroy();
                    services.remove(type);
                }
            }
            // Delivers what the service posted to the main thread, which may start further
            // services that the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
