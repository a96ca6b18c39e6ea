/*
 * Builds the JSON body for one action report from five public fields; toJson sends an empty string
 * for a null vid and writes the four ints unchanged.
 */
package com.zalrolin.daram.api.requestdatas;

import com.zalrolin.daram.api.JsonConvertible;

import org.json.JSONObject;

public final class ActionRequestData implements JsonConvertible {

    public String vid;

    public int index;

    public int episodeId;

    public int actionType;

    public int actionStatus;

    public ActionRequestData() {
    }

    @Override
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("vid", vid != null ? vid : "");
            json.put("index", index);
            // episodeId is sent under the key "seresId", not under its own field name.
            json.put("seresId", episodeId);
            json.put("actionType", actionType);
            json.put("actionStatus", actionStatus);

            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
