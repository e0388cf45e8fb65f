/*
 * Builds one cache service and one player service, then registers their binders with the shadow
 * application, so bind calls made by app code reach those instances. run drains the
 * started-service queue. Player and cache intents go to the same two instances through
 * onStartCommand. Any other service runs its onHandleIntent on a fresh instance. The main looper
 * is idled between intents. Create the Host before the code under test binds, because the
 * constructor registers the bindings.
 */
package com.mivorio.dev270583.app691654;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the part of the system for the app's services under Robolectric: one instance of each
 * bound service, which also gets the intents started at it, and the intent services run as the
 * system would run them.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final AudioService audio;

    Host() {
        // The host's player: every source plays for 2 s after 100 ms of preparing.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 100);
            }
        });
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // An intent naming the cache class gets the cache binder, not the player's catch-all
        // below.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Every other service bound is the player, whatever action its intent has.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /**
     * Runs what was started, and what that starts, then lets the main thread catch up.
     */
    void run() throws Exception {
        idle(0);
        // The queue is checked again after each intent, so services started while handling one run
        // in the same call.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (next.getAction() == null && (type == AudioService.class || type == AudioCacheService.class)) {
                continue; // Robolectric lists a binding as a start too.
            } else if (type == AudioService.class) {
                // Every start goes to the same instance, so state set by earlier commands carries
                // over.
                audio.onStartCommand(next, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(next, 0, 1);
            } else {
                // Other services must declare onHandleIntent themselves, or the reflective lookup
                // throws; each intent gets a new instance.
                Service service = Robolectric.buildService(type.asSubclass(Service.class), next).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, next);
            }
        }
    }

    /**
     * Advances the main looper's clock by millis and runs everything due; 0 runs only what is
     * already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
