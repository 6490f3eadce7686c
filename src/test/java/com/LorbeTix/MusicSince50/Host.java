/*
 * Lets tests drive the app under Robolectric without a device. Each service class gets one
 * instance, which start intents and bind requests share, so a test sees the same state the screens
 * talk to. Intents the app starts are not delivered on their own: after any action that may start
 * services or post to the main looper, a test calls run, or runUntil to wait on a condition.
 * follow turns the activity a screen started into a created, resumed activity. Constructing a Host
 * also resets the support library's broadcast manager and fixes the duration every media source
 * reports.
 */
package com.LorbeTix.MusicSince50;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Robolectric as the app's host: it runs the services the app starts and binds, and plays every
 * media source it is given as a device would (three minutes long, ready at once).
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name and filled lazily by service(), so a binder handed out in the
     * constructor and a later onStartCommand reach the same object.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Pre-incremented on each delivery, so start ids begin at 1 and never repeat within one Host.
     */
    private int startId;

    Host()
    {
        // The support library keeps its broadcast manager in a static, which would carry the
        // receivers of one test's screens into the next.
        try {
            // The field name must match the support library's own; if it differs, the lookup fails
            // and every test that builds a Host stops with an AssertionError.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Set here, before any screen exists, so every MediaPlayer created later reports a length
        // of 180 000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        // Any other binding is the audio service's.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
        // This binding matches on the whole intent, so the action, class and package must equal
        // the intent the app binds the cache service with, or that bind gets the audio service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.LorbeTix.MusicSince50.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type)
    {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs onCreate once, when a class is first requested; later calls return the
            // stored instance.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (S) service;
    }

    /** Runs the started services and the main thread until the condition holds. */
    void runUntil(BooleanSupplier condition)
    {
        // The limit is ten seconds of wall time, and the condition is tested after each pass, so a
        // condition already true returns after a single run.
        long end = System.currentTimeMillis() + 10_000;
        do {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause lets work on other threads, such as downloads or HTTP requests, move
                // on between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("the app did not get there");
    }

    /** Delivers the intents the app started to their services and runs the main thread. */
    void run()
    {
        // The queue is drained until empty, so a service started from within another's
        // onStartCommand is delivered in the same pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // Only explicit intents can be delivered: an intent without a component makes
                // getComponent() null and throws here.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Runs what is queued on the main looper, including work posted by the services just
        // started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity the given one started, as the system would. */
    <A extends Activity> A follow(Activity from, Class<A> expected)
    {
        Intent next = shadowOf(from).getNextStartedActivity();
        // A missing start shows as "started null" in the failure message.
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next);
        }
        // setup() takes the activity through create, start and resume with the intent that was
        // actually started, so its extras reach the screen.
        ActivityController<A> controller = Robolectric.buildActivity(expected, next).setup();
        // Whatever the new screen started during setup is delivered before the caller gets it.
        run();
        return controller.get();
    }
}
