package com.zalrolin.daram.api;

import org.json.JSONObject;

public final class ApiRequest {
    public final DeviceInfo deviceInfo;
    public final JsonConvertible data;

    /**
     * @param deviceInfo Fixed "base information": device, OS version, language, package name, android id, etc.
     * @param data       Payload object to transmit (null when no business data)
     */
    public ApiRequest(DeviceInfo deviceInfo, JsonConvertible data) {
        this.deviceInfo = deviceInfo;
        this.data = data;
    }

    /**
     * Serialize the entire request to a JSON string: { baseInfo: {...}, data: {...} }
     */
    public String toJsonString() {
        // A null deviceInfo or a toJson failure is caught below, so callers always get a string.
        try {
            JSONObject root = new JSONObject();
            root.put("baseInfo", deviceInfo.toJson());

            JSONObject payload;
            // The "data" key is always present, and it is an empty object when there is no
            // payload.
            if (data != null) {
                payload = data.toJson();
            } else {
                payload = new JSONObject();
            }
            root.put("data", payload);
            return root.toString();
        } catch (Exception e) {
            // On failure return empty JSON
            return "{}";
        }
    }
}
