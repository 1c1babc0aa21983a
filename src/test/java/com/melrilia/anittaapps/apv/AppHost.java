package com.melrilia.anittaapps.apv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric, which records startService and
 * bindService calls but runs no service: each started intent goes to onStartCommand of its
 * service's one instance (created on first use), and the screens' bindings get that instance's
 * binder.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;

    AppHost() {
        // The support library's LocalBroadcastManager outlives Robolectric's reset between
        // tests: a fresh one keeps screens and services of earlier tests from hearing this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        bind(new Intent("com.melrilia.anittaapps.apv.audio.action.START", null, app, AudioService.class),
            AudioService.class);
        bind(new Intent("com.melrilia.anittaapps.apv.audio.action.PLAY", null, app, AudioService.class),
            AudioService.class);
        bind(new Intent("com.melrilia.anittaapps.apv.AudioCache.action.START", null, app, AudioCacheService.class),
            AudioCacheService.class);
    }

    void bind(Intent intent, Class<? extends Service> serviceClass) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        ServiceController<?> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (S) controller.get();
    }

    /**
     * Hands every intent started so far, by startService, startForegroundService or a
     * PendingIntent, to its service.
     */
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper and the started services, while the services' threads work, until
     * the condition holds; false when it did not within the time.
     */
    boolean settle(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Lets everything run for a while.
     */
    void settle(long millis) {
        settle(() -> false, millis);
    }
}
