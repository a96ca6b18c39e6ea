/*
 * Sends JSON POST requests through one shared OkHttp client and returns the response body as a
 * string, turning any non-2xx status into an HttpException. postJson builds the request and its
 * headers, then hands it to execute, which runs the call synchronously on the caller's thread and
 * closes the response before returning.
 */
package com.zalrolin.daram.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HttpClient {
    /**
     * Shared by every call so connections are pooled and reused; a connect over 15 s, or a read or
     * write stalled for 30 s, fails with an IOException.
     */
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Blocks until the whole response is read, so callers on Android must run it off the main
     * thread.
     */
    public static String postJson(String url, String json, HashMap<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8")));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // OkHttp rejects null header values, so those headers are left out.
            if (header.getKey() != null && header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        return execute(builder.build()).body;
    }

    public static BodyResult execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            // isSuccessful means codes 200 to 299; any other code, such as 404, throws before the
            // body is read, and try-with-resources still closes the response.
            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), response.message());
            }
            BodyResult result = new BodyResult();
            // string() reads the entire body into memory, decoding it with the charset from its
            // content type or UTF-8 when none is given.
            result.body = response.body().string();
            return result;
        }
    }
}
