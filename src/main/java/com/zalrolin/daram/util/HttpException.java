/*
 * An IOException that carries the HTTP status code and reason, so handlers catching IOException
 * catch it too.
 */
package com.zalrolin.daram.util;

import java.io.IOException;

public final class HttpException extends IOException {
    public int statusCode;
    public String statusMessage;

    public HttpException(int statusCode, String statusMessage) {
        super("HTTP " + statusCode + " " + statusMessage);
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }
}
