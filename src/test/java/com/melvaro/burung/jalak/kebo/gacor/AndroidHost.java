package com.melvaro.burung.jalak.kebo.gacor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, which records the services that the app starts and
 * binds but does not run them: it creates them, hands them their intents and binders, waits for
 * the work of an IntentService and destroys it once it has stopped itself, as Android would.
 */
final class AndroidHost {

    private static final long TIMEOUT_MILLIS = 20000;

    /**
     * Keyed by class name, since Android runs at most one instance of each service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id of each IntentService's latest intent. The service stops itself with that id
     * only once its queue is empty.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final Set<Class<?>> bindables = new HashSet<>();
    private int startId;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the service so that a later bindService of the app connects to it, as to a running
     * service of the same process.
     */
    <T extends Service> T bindable(Class<T> cls) {
        T service = controller(cls).get();
        bindables.add(cls);
        // The binder comes from the service already created, so a bind reaches this same instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), cls), service.onBind(new Intent(app(), cls)));
        return service;
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> controller(Class<T> cls) {
        ServiceController<T> controller = (ServiceController<T>) running.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls.getName(), controller);
        }
        return controller;
    }

    /**
     * Hands the intent to its service, created first if it isn't running; returns at once.
     */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = controller(cls);
            // Start ids increase across all services, so each intent gets a unique id.
            controller.withIntent(intent).startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                lastStartIds.put(cls.getName(), startId);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric records a bindService as a start too; Android does not start a bound service.
     */
    private boolean isBind(Intent intent) {
        for (Class<?> cls : bindables) {
            if (intent.filterEquals(new Intent(app(), cls))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Destroys the services that are still running, as Android does when the app's process ends.
     */
    void destroy() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        lastStartIds.clear();
    }

    /**
     * Runs the main looper and the started services until all the work is done.
     */
    void runServices() {
        runUntil(() -> false, true);
    }

    /**
     * Runs the main looper and the started services until the condition holds.
     */
    void runUntil(BooleanSupplier condition) {
        runUntil(condition, false);
    }

    /**
     * Fails after 20 seconds, so a hung service cannot stall the test run.
     */
    private void runUntil(BooleanSupplier condition, boolean untilIdle) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            boolean busy = false;
            // Hands every start the app made to its service, skipping starts that are really
            // binds.
            while ((next = shadowOf(app()).getNextStartedService()) != null) {
                if (!isBind(next)) {
                    deliver(next);
                    busy = true;
                }
            }
            for (Iterator<Map.Entry<String, Integer>> it = lastStartIds.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Integer> entry = it.next();
                ServiceController<? extends Service> controller = running.get(entry.getKey());
                // A stopSelf with the latest start id means the queue is empty, so the service is
                // destroyed as Android would destroy it.
                if (shadowOf(controller.get()).getStopSelfId() == entry.getValue()) {
                    it.remove();
                    running.remove(entry.getKey());
                    controller.destroy();
                }
                // A service still working keeps the loop going even when no new start arrived.
                busy = true;
            }
            // Idled again so broadcasts that the services posted are delivered before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || (untilIdle && !busy)) {
                return;
            }
            try {
                // IntentService work runs on its own thread; the short sleep lets it move on
                // between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("the app's work did not end in time");
    }
}
