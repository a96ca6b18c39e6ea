/*
 * Serializes paramMd5 with fCount and bCount into a flat JSON object, sending an empty string when
 * paramMd5 is null.
 */
package com.zalrolin.daram.api.requestdatas;

import com.zalrolin.daram.api.JsonConvertible;

import org.json.JSONObject;

public final class ParamChecksumRequestData implements JsonConvertible {

    public String paramMd5;
    public int fCount;
    public int bCount;

    public ParamChecksumRequestData() {
    }

    @Override
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("paramMd5", paramMd5 != null ? paramMd5 : "");
            // licenseMd5 has no backing field and is always sent as an empty string.
            json.put("licenseMd5", "");
            json.put("fCount", fCount);
            json.put("bCount", bCount);
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
