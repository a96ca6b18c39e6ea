/*
 * Collects paging, filter and sort settings for a drama list query and flattens them into one JSON
 * object. toJson passes each string list through listToJsonArray, so a null or empty list becomes
 * null. Because org.json drops a key that is put with null, that filter key is then left out of
 * the request.
 */
package com.zalrolin.daram.api.requestdatas;

import com.zalrolin.daram.api.JsonConvertible;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DramaListRequestData implements JsonConvertible {

    public int pageIndex;
    public int count;
    public List<String> vids;
	
	public List<String> categoryIds;
    public List<String> tagIds;
    public List<String> languageCodes;
	public int sortType;
    public int dataType;
    public String title;
    public DramaListRequestData() {
    }


    /**
     * 将字符串列表转换为 JSONArray
     */
    public static JSONArray listToJsonArray(List<String> list) {
        // Returns null rather than an empty array, so an unset or empty filter is left out of the
        // request instead of being sent as [].
        if (list == null || list.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (String item : list) {
            array.put(item);
        }
        return array;
    }

    @Override
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("current", pageIndex);
            json.put("size", count);
            // The vids list goes under the singular key "vid", still as an array.
            json.put("vid", listToJsonArray(vids));
			json.put("categoryIds", listToJsonArray(categoryIds));
            json.put("tagIds", listToJsonArray(tagIds));
            json.put("languageCodes", listToJsonArray(languageCodes));
            json.put("sortType", sortType);
            json.put("dataType", dataType);
			// 添加搜索关键词（如果有）
            if (title != null && !title.isEmpty()) {
                json.put("title", title);
            }
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
