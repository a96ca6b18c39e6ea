/*
 * Immutable pair of foreground and background init-call counts, as returned by
 * AccessTokenCache.recordInitCall.
 */
package com.zalrolin.daram.api;

/**
 * 初始化调用计数：前台次数与后台次数。
 */
public final class CallCounts {
    public final int foreground;
    public final int background;

    public CallCounts(int foreground, int background) {
        this.foreground = foreground;
        this.background = background;
    }
}
