package com.zalrolin.daram.api;

/**
 * Each list request receives the callback through which its result is reported.
 */
public interface RequestObserver {
    void getTagList(ResultCallback2 callback);

    void getLanguageList(ResultCallback2 callback);

    void getCategory(ResultCallback2 callback);
}
