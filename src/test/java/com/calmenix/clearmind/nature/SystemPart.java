/*
 * Keeps one instance per service class, keyed by class name, and registers each one's binder with
 * the shadow application under every bind action, so a screen's bindService connects to the same
 * object that later receives onStartCommand. A test builds it with the bound services and acts on
 * its screens. It then calls run, which feeds the recorded starts to their services with rising
 * start ids and idles every looper between steps. idleLoopers is static, so a test can drain
 * main-looper deliveries without building one.
 */
package com.calmenix.clearmind.nature;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system's part under Robolectric, which records startService and bindService but runs
 * no service: it creates the app's real services, hands their binders to bindService, delivers
 * the started intents to them and runs the main and worker loopers until all is idle. It plays
 * the device's part for MediaPlayer too: every track lasts TRACK_MILLIS.
 */
final class SystemPart {

    /**
     * Milliseconds, so every data source reports one minute of playback.
     */
    static final int TRACK_MILLIS = 60000;

    /** The actions of the intents that the screens only bind services with. */
    private static final List<String> BIND_ONLY_ACTIONS = Arrays.asList(
            "com.calmenix.clearmind.nature.audio.action.START",
            "com.calmenix.clearmind.nature.AudioCache.action.START");
    /** The actions of the intents that the screens bind services with: a play intent is both. */
    private static final List<String> BIND_ACTIONS = Arrays.asList(
            BIND_ONLY_ACTIONS.get(0), BIND_ONLY_ACTIONS.get(1), AudioService.ACTION_PLAY);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, not Class, because startCommand only knows the component's class name
     * and must find the instance a bind already got.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Shared by all services and pre-incremented, so the first delivered intent gets start id 1
     * and ids never repeat.
     */
    private int startId;

    /** Creates the services that screens bind, so that their binders reach bindService. */
    SystemPart(Class<?>... boundServices) {
        // The second argument is the preparation delay; 0 makes prepareAsync complete without
        // waiting, while every source reports the same duration.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        for (Class<?> serviceClass : boundServices) {
            service(serviceClass.asSubclass(Service.class));
        }
    }

    /** The one instance of a service, created on first use. */
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            // create() runs onCreate, so an IntentService's worker looper exists before any intent
            // arrives.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
            ComponentName name = new ComponentName(app, serviceClass);
            IBinder binder = service.onBind(new Intent(app, serviceClass));
            // Bind targets are registered per intent, so each action a screen binds with needs its
            // own entry; all entries share the single binder taken from onBind.
            for (String action : BIND_ACTIONS) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action, null, app, serviceClass), name, binder);
            }
        }
        return serviceClass.cast(service);
    }

    /** Hands an intent to its service as startService would, without running the loopers. */
    void startCommand(Intent intent) {
        try {
            // The intent must be explicit: with no component, getComponent() is null and this
            // throws before any service is touched.
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Delivers every started intent, runs the loopers and waits for the AsyncTasks, until nothing
     * more is started. Robolectric records bound intents as started ones too: those that are only
     * bound are dropped.
     */
    void run() {
        do {
            idleLoopers();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Play intents are not in this list, so they are both bound and delivered here.
                if (!BIND_ONLY_ACTIONS.contains(intent.getAction())) {
                    startCommand(intent);
                    // Drained after each command, so work one command posts runs before the next
                    // intent arrives.
                    idleLoopers();
                }
            }
            // The serial executor runs its jobs in order, so this countdown fires only after every
            // AsyncTask queued earlier has finished; after 10 seconds the wait gives up and the
            // loop goes on.
            CountDownLatch tasksDone = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
            try {
                tasksDone.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Delivers results those tasks posted to the main looper; if they start services, the
            // outer loop repeats.
            idleLoopers();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** The worker looper of this IntentService instance; earlier instances' workers share its thread's name. */
    static Looper workerLooper(Service service) {
        // Read by reflection, so it works only for services that declare that field, such as
        // IntentService.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Runs the tasks that are due on every looper until none is left; delayed ones wait. */
    static void idleLoopers() {
        boolean busy;
        // A task run on one looper can post to another that was already idled, so passes repeat
        // until one pass leaves every looper idle; a task that reposts itself forever keeps this
        // looping.
        do {
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                busy |= !shadowOf(looper).isIdle();
            }
        } while (busy);
    }
}
