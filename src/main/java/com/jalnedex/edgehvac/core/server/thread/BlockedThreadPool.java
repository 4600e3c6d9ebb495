/*
 * Process-wide fixed pool created on the first call; later calls return it unchanged and ignore
 * their size and name.
 */
package com.jalnedex.edgehvac.core.server.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 全局线程池：固定线程数，任务多于线程时排队等待
 */
public class BlockedThreadPool {

    private static ExecutorService pool;

    public static synchronized ExecutorService createBlockedThreadPool(int size, String name) {
        if (pool == null) {
            AtomicInteger count = new AtomicInteger();
            // Threads are named name-1, name-2 and so on, and are daemons, so they do not keep the
            // JVM alive.
            pool = Executors.newFixedThreadPool(size, runnable -> {
                Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        }
        return pool;
    }

    public static ExecutorService getBlockedThreadPool() {
        // Null until createBlockedThreadPool has run.
        return pool;
    }
}
