package com.zalrolin.daram.api;

/**
 * Each terminal outcome receives the callback through which its result is reported.
 */
public interface RequestObserver {
    void onSuccess(ResultCallback2 callback);

    void onFailure(ResultCallback2 callback);

    void onCancel(ResultCallback2 callback);
}
