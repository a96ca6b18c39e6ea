/*
 * Holds device info and refresh items, but only the items reach the request body: toJsonArray
 * emits a JSON array of {vid, indexes} objects and never reads baseInfo.
 */
package com.zalrolin.daram.api.requestdatas;

import com.zalrolin.daram.api.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 短剧刷新列表请求数据
 */
public final class DramaRefreshRequestData {

    public DeviceInfo baseInfo;
    public List<DramaRefreshItem> items;

    public DramaRefreshRequestData() {
        this.items = new ArrayList<>();
    }

    /**
     * 转换为 JSONArray，用于请求体的根节点
     * 注意：不包含 baseInfo 字段
     */
    public JSONArray toJsonArray() {
        JSONArray result = new JSONArray();
        if (items == null || items.isEmpty()) {
            return result;
        }

        for (DramaRefreshItem item : items) {
            // Null items and items with a null or empty vid are dropped silently.
            if (item != null && item.getVid() != null && !item.getVid().isEmpty()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("vid", item.getVid());

                    // 如果有指定索引，添加 indexes 数组
                    List<Integer> indexes = item.getIndexes();
                    // Null entries are skipped, so an item with [1, null, 3] sends indexes [1,3].
                    // An item holding only nulls sends [], the same as a refresh-all item.
                    if (indexes != null && !indexes.isEmpty()) {
                        JSONArray indexesArray = new JSONArray();
                        for (Integer index : indexes) {
                            if (index != null) {
                                indexesArray.put(index);
                            }
                        }
                        obj.put("indexes", indexesArray);
                    } else {
                        // 刷新所有集，indexes 为空数组
                        obj.put("indexes", new JSONArray());
                    }

                    // If building this item throws, the catch below leaves it out and processing
                    // goes on with the next item.
                    result.put(obj);
                } catch (Exception e) {
                    // 忽略单个项的错误，继续处理其他项
                }
            }
        }
        return result;
    }
}
