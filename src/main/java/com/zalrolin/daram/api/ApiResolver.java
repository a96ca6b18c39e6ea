/*
 * Resolves an ApiResponse for a string key.
 */
package com.zalrolin.daram.api;

public interface ApiResolver {
    ApiResponse resolve(String key);
}
