/*
 * Holds a decoded server reply: status code, message and business data block.
 */
package com.zalrolin.daram.api;

public final class ApiResponse {
    public int code;
    public String msg;
    public ResponseData data;
}
