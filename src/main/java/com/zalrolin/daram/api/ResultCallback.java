/*
 * Receives a single pass or fail flag, as reportPlayLog delivers it.
 */
package com.zalrolin.daram.api;

public interface ResultCallback {
    void onResult(boolean success);
}
