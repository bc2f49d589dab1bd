// Stand-in for the client platform's event-thread helpers.
package com.garvozo.ignition.client.util;

import java.awt.EventQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class EDTUtil {
    private static final Set<Runnable> WAITING = ConcurrentHashMap.newKeySet();

    private EDTUtil() {
    }

    /**
     * Runs the runnable later on the event thread, unless it is already waiting to run.
     */
    public static void coalescingInvokeLater(Runnable runnable) {
        if (WAITING.add(runnable)) {
            EventQueue.invokeLater(() -> {
                WAITING.remove(runnable);
                runnable.run();
            });
        }
    }
}
