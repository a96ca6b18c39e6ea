package com.zalrolin.daram.api;

import org.json.JSONObject;

public interface JsonConvertible {
    /**
     * Produces this object's JSON form for sending or storage.
     */
    JSONObject toJson();
}
