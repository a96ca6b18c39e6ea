/*
 * Sends an empty JSON body; each toJson call returns a fresh empty JSONObject, so callers may
 * modify it.
 */
package com.zalrolin.daram.api.requestdatas;

import com.zalrolin.daram.api.JsonConvertible;

import org.json.JSONObject;

public final class EmptyRequestData implements JsonConvertible {

    public EmptyRequestData() {
    }

    @Override
    public final JSONObject toJson() {
        return new JSONObject();
    }
}
