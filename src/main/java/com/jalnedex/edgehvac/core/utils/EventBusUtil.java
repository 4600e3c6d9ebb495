/*
 * Static wrapper around one Guava EventBus. register scans the subscriber's @Subscribe methods,
 * and post delivers to them on the calling thread.
 */
package com.jalnedex.edgehvac.core.utils;

import com.google.common.eventbus.EventBus;

/**
 * 全局事件总线（同步分发）
 */
public class EventBusUtil {

    private static final EventBus eventBus = new EventBus("EdgeHVAC");

    public static void register(Object subscriber) {
        eventBus.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        eventBus.unregister(subscriber);
    }

    public static void post(Object event) {
        eventBus.post(event);
    }
}
