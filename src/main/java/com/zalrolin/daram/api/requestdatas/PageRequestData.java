/*
 * Builds the page-only JSON body {current, size} from the two ints exactly as set. No range check
 * is made, and both are sent as 0 when never assigned.
 */
package com.zalrolin.daram.api.requestdatas;

import com.zalrolin.daram.api.JsonConvertible;

import org.json.JSONObject;

public final class PageRequestData implements JsonConvertible {

    public int current;
    public int size;

    public PageRequestData() {
    }

    @Override
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("current", current);
            json.put("size", size);
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
