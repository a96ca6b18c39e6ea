/*
 * Creates daemon worker threads named with a sequence number from DramaApiClient's shared counter,
 * so they do not block process exit.
 */
package com.zalrolin.daram.api;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory for daemon SDK worker threads.
 */
public final class DramaThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "DramaSDK-Thread-" + DramaApiClient.threadCounter.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
