/*
 * Creates daemon threads for play-log work. They are numbered from 1 by a counter owned by each
 * factory instance, not by the shared counter that DramaThreadFactory uses.
 */
package com.zalrolin.daram.api;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory for daemon play-log threads.
 */
public final class PlayLogThreadFactory implements ThreadFactory {
    public final AtomicInteger counter = new AtomicInteger(1);
    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "DramaSDK-PlayLog-Thread-" + counter.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
