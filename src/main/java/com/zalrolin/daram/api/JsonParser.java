package com.zalrolin.daram.api;

import org.json.JSONObject;

/**
 * Parses a JSON object into a model.
 */
public interface JsonParser {
    /**
     * Returns the model built from json; the result type depends on the implementation.
     */
    Object parse(JSONObject json);
}
