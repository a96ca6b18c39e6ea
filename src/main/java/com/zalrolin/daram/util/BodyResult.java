/*
 * Holds the body text of a successful response for HttpClient.
 */
package com.zalrolin.daram.util;

public final class BodyResult {
    public String body;
}
