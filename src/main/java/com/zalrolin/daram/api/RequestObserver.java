package com.zalrolin.daram.api;

/**
 * Each list request receives the callback through which its result is reported.
 */
public interface RequestObserver {
    void getTagList(ApiResultCallback callback);

    void getLanguageList(ApiResultCallback callback);

    void getCategory(ApiResultCallback callback);
}
