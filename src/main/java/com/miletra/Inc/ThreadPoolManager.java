/*
 * Runs background tasks on one shared pool of two fixed threads, reached through a single instance
 * created when the class loads.
 */
package com.miletra.Inc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One pool for background work such as printing.
 */
public class ThreadPoolManager {
    private static final ThreadPoolManager instance = new ThreadPoolManager();
    /**
     * At most two tasks run at once; later ones wait in the pool's queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public void executeTask(Runnable task) {
        pool.execute(task);
    }
}
