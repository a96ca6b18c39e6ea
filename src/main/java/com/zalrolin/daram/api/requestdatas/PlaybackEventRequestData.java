/*
 * Turns one playback event into a flat JSON object in which every key is always present. The four
 * string fields become empty strings when null, and clientTs and positionMs are written unchanged
 * as longs.
 */
package com.zalrolin.daram.api.requestdatas;

import com.zalrolin.daram.api.JsonConvertible;

import org.json.JSONObject;

public final class PlaybackEventRequestData implements JsonConvertible {

    public String sessionId;  // 会话ID
    public String eventId;    // 事件ID
    public String fileId;     // 文件/内容ID
    public long clientTs;     // 客户端时间戳
    public long positionMs;   // 播放位置（毫秒）
    public String action;     // 操作类型

    public PlaybackEventRequestData() {
    }

    @Override
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("sessionId", sessionId != null ? sessionId : "");
            json.put("eventId", eventId != null ? eventId : "");
            json.put("fileId", fileId != null ? fileId : "");
            json.put("clientTs", clientTs);
            json.put("positionMs", positionMs);
            json.put("action", action != null ? action : "");

            return json;
        } catch (Exception e) {
            // A failure while building returns an empty object instead of a partly filled one or
            // an exception.
            return new JSONObject();
        }
    }
}
