/*
 * Single-method callback that receives an ApiResult.
 */
package com.zalrolin.daram.api;

public interface ApiResultCallback {
    void onResult(ApiResult result);
}
