/*
 * Result envelope with an int code, a message that of never leaves null, and untyped data that of
 * leaves null.
 */
package com.zalrolin.daram.api;

/**
 * Result envelope passed to callbacks.
 */
public final class ApiResult {
    public int code;
    public String message;
    public Object data;

    public static ApiResult of(int code, String message) {
        ApiResult r = new ApiResult();
        r.code = code;
        r.message = message == null ? "" : message;
        return r;
    }
}
