package com.ixdevo.kwessi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for services under Robolectric: one instance per service class, created on
 * its first intent; every started intent is handed to it, and the bound services answer binds.
 */
final class ServiceRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /** As in a fresh process: the static LocalBroadcastManager and cache maps outlive a test. */
    ServiceRunner() {
        try {
            for (Field field : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AudioCacheService.class.getDeclaredField("cacheMaps")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        bind(new Intent("com.ixdevo.kwessi.audio.action.START", null, app, AudioService.class));
        bind(new Intent("com.ixdevo.kwessi.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** Binds made with this intent reach the one instance of its service. */
    private void bind(Intent intent) {
        Class<? extends Service> type = type(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Delivers started intents and runs the main looper until the condition holds (10 s at most). */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliver();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs until nothing is left to deliver. */
    void deliver() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                service(type(intent)).onStartCommand(intent, 0, ++startId);
            }
        } while (intent != null);
    }

    private static Class<? extends Service> type(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
