/*
 * Holds a code, a message and a RequestInfo payload.
 */
package com.zalrolin.daram.api;

public final class ResponseEnvelope {
    public int code;
    public String message;
    public RequestInfo payload;
}
