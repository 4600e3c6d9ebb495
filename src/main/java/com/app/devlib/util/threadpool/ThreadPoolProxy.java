/*
 * Wraps a ThreadPoolExecutor with a given core and maximum size and an unbounded task queue.
 */
package com.app.devlib.util.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/***
 * 线程池的代理
 */
public class ThreadPoolProxy {
    private final ThreadPoolExecutor executor;

    public ThreadPoolProxy(int corePoolSize, int maximumPoolSize) {
        // With an unbounded LinkedBlockingQueue, new tasks wait in the queue once corePoolSize
        // threads are busy. The 0 keep-alive removes idle threads above the core size at once.
        executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }
}
