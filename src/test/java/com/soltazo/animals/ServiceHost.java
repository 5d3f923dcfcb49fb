package com.soltazo.animals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: hands each intent the app starts a service with to
 * one real instance of that service, waits for an IntentService's work on its worker looper, and
 * gives MediaPlayer the media info of a data source.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric records bindService as a start too: these intents only bind. */
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    /** A fresh process: the app's statics and the support library's broadcast manager start empty. */
    ServiceHost() {
        // Robolectric keeps one JVM across tests, so statics set by an earlier test must be reset
        // before this one uses them.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        // Clearing the singleton drops receivers that earlier tests registered, which would
        // otherwise still get broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks run inline on the calling thread, so run() only has to drain loopers.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Any data source counts as 300 ms of media with no preparation delay, so a player can
        // reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        // One instance per class, created on first use, so deliveries and tests all see the same
        // one.
        return (T) services.computeIfAbsent(type, c -> Robolectric.buildService(type).create().get());
    }

    /** Stores the status PlaylistManager's status queries read, as PlaylistManager does. */
    void storePlaylistStatus(final PlaylistStatus status) {
        // The file name and key must match what PlaylistManager reads. commit writes
        // synchronously, so the value is in place before the next query.
        app.getSharedPreferences("com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager",
                0).edit().putString("STATUS", status.name()).commit();
    }

    /** Destroys the instance of the service and creates a new one, as the system would. */
    <T extends Service> T restart(final Class<T> type) {
        // Throws NullPointerException if the service was never created.
        services.remove(type).onDestroy();
        return service(type);
    }

    /** Registers the binder of the service, so that bindService connects to it. */
    void bind(final Class<? extends Service> type) {
        final Service service = service(type);
        // Kept so deliver can tell this bind from a real start with filterEquals.
        bindIntents.add(new Intent(app, type));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
    }

    /** Hands the recorded intents on, without waiting for any worker. */
    boolean deliver() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Bind intents are skipped and do not count as delivered.
            if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            try {
                final Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // startId rises with every delivery and never repeats.
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (final ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            any = true;
        }
        return any;
    }

    /** Waits until the worker of the IntentService has done its work. */
    void idle(final Class<?> type) {
        final Service service = services.get(type);
        if (service instanceof IntentService) {
            // IntentService keeps its worker looper in a private field. Idling that looper runs
            // every queued onHandleIntent.
            final Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
        }
    }

    /** Runs the main looper, the recorded intents and the workers' queues until all are idle. */
    void run() {
        // Work can chain: a worker posts back, the main looper reacts and starts another service.
        // The loop ends only after a pass delivers nothing.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (final Class<?> type : services.keySet()) {
                idle(type);
            }
            // The second idle takes in what the workers posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        } while (deliver());
    }
}
