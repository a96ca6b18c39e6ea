package com.zalrolin.daram.api;

public interface ResultCallback2 {
    /**
     * Receives the result envelope; message is non-null when it was built via ApiResult.of.
     */
    void onResult(ApiResult result);
}
