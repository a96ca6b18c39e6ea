/*
 * Holds list-query criteria with bean accessors and serializes them into the key layout
 * DramaListRequestData uses, minus vid and title. toJson maps pageIndex and count to current and
 * size and sends each filter list through listToJsonArray, so null or empty lists are left out. It
 * always sets sortType to 1 and derives dataType from the fullEpisode flag. Unlike most request
 * classes here it is not declared final.
 */
package com.zalrolin.daram.api.requestdatas;

import com.zalrolin.daram.api.JsonConvertible;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索条件请求对象（用于获取短剧列表）
 */
public class SearchCriteriaRequestData implements JsonConvertible {

    public int pageIndex;
    public int count;
    public List<String> languageCodes; // 语种代码列表
    public List<String> tagIds;       // 标签ID列表
    public List<String> categoryIds;  // 分类ID列表
    public boolean fullEpisode;       // 是否全集

    public SearchCriteriaRequestData() {
    }

    public List<String> getCategoryIds() {
        return categoryIds;
    }

    public int getCount() {
        return count;
    }

    public List<String> getLanguageCodes() {
        return languageCodes;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public List<String> getTagIds() {
        return tagIds;
    }

    public boolean isFullEpisode() {
        return fullEpisode;
    }

    public void setCategoryIds(List<String> categoryIds) {
        this.categoryIds = categoryIds;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFullEpisode(boolean fullEpisode) {
        this.fullEpisode = fullEpisode;
    }

    public void setLanguageCodes(List<String> languageCodes) {
        this.languageCodes = languageCodes;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setTagIds(List<String> tagIds) {
        this.tagIds = tagIds;
    }

    /**
     * 将字符串列表转换为 JSONArray
     */
    public static JSONArray listToJsonArray(List<String> list) {
        // Null stands for no filter: org.json removes a key put with a null value, so an empty
        // list never reaches the request as [].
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
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("current", pageIndex);                      // 当前页码
            json.put("size", count);                             // 每页大小
            json.put("categoryIds", listToJsonArray(categoryIds)); // 分类ID列表
            json.put("tagIds", listToJsonArray(tagIds));         // 标签ID列表
            json.put("languageCodes", listToJsonArray(languageCodes)); // 语种列表
            // This ignores every field and always sends 1.
            json.put("sortType", 1);                             // 排序方式
            // A default instance sends dataType 1, because the boolean starts false; only an
            // explicit setFullEpisode(true) yields 0.
            json.put("dataType", fullEpisode ? 0 : 1);          // 数据类型：全集为0，否则为1
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
