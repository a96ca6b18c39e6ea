/*
 * Wraps a single contentLanguages string as a one-key JSON object. A null value is sent as an
 * empty string, and any failure while building returns an empty object.
 */
package com.zalrolin.daram.api.requestdatas;

import com.zalrolin.daram.api.JsonConvertible;

import org.json.JSONObject;

public final class ContentLanguageRequestData implements JsonConvertible {

    public String contentLanguages;
    public ContentLanguageRequestData() {
    }

    @Override
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("contentLanguages", contentLanguages != null ? contentLanguages : "");
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
