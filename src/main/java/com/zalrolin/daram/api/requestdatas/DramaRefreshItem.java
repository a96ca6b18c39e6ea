/*
 * Describes one drama to refresh: a vid plus an optional list of episode indexes, where a null or
 * empty list means every episode. Constructors and setters store the given list reference
 * directly, so later changes to that list show through the item. DramaRefreshBuilder creates these
 * items and DramaRefreshRequestData.toJsonArray reads them.
 */
package com.zalrolin.daram.api.requestdatas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 短剧刷新列表单个项
 */
public class DramaRefreshItem {

    public String vid;
    public List<Integer> indexes;

    public DramaRefreshItem() {}

    /**
     * 创建短剧刷新项，刷新该短剧的所有集
     * @param vid 短剧ID
     */
    public DramaRefreshItem(String vid) {
        this.vid = vid;
        this.indexes = null;
    }

    /**
     * 创建短剧刷新项，刷新该短剧的指定集
     * @param vid 短剧ID
     * @param indexes 需要刷新的索引列表
     */
    public DramaRefreshItem(String vid, List<Integer> indexes) {
        this.vid = vid;
        this.indexes = indexes;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public List<Integer> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<Integer> indexes) {
        this.indexes = indexes;
    }

    /**
     * 是否刷新指定集
     */
    public boolean hasSpecificIndexes() {
        // True only for a non-null list with at least one entry; both null and [] count as
        // refresh-all.
        return indexes != null && !indexes.isEmpty();
    }

    // ============= 便捷静态工厂方法 =============

    /**
     * 创建刷新所有集的短剧项
     * @param vid 短剧ID
     * @return DramaRefreshItem
     */
    public static DramaRefreshItem all(String vid) {
        return new DramaRefreshItem(vid);
    }

    /**
     * 创建刷新指定集的短剧项
     * @param vid 短剧ID
     * @param indexes 需要刷新的索引（可变参数）
     * @return DramaRefreshItem
     */
    public static DramaRefreshItem of(String vid, Integer... indexes) {
        // With no indexes, as in of("v1"), this falls back to a refresh-all item with null indexes
        // rather than an empty list.
        if (indexes == null || indexes.length == 0) {
            return new DramaRefreshItem(vid);
        }
        // Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove on
        // the stored indexes throws.
        return new DramaRefreshItem(vid, Arrays.asList(indexes));
    }

    /**
     * 创建刷新指定集的短剧项（使用 List）
     * @param vid 短剧ID
     * @param indexes 需要刷新的索引列表
     * @return DramaRefreshItem
     */
    public static DramaRefreshItem of(String vid, List<Integer> indexes) {
        return new DramaRefreshItem(vid, indexes);
    }

    /**
     * 从 Map 批量创建
     * @param vidIndexesMap Map<vid, List<indexes>>
     * @return List<DramaRefreshItem>
     */
    public static List<DramaRefreshItem> fromMap(Map<String, List<Integer>> vidIndexesMap) {
        if (vidIndexesMap == null || vidIndexesMap.isEmpty()) {
            // This empty list is immutable, which is why DramaRefreshBuilder copies the result
            // before adding to it.
            return Collections.emptyList();
        }
        List<DramaRefreshItem> result = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> entry : vidIndexesMap.entrySet()) {
            String vid = entry.getKey();
            // Entries with a null or empty vid are skipped; the value list is kept as given, and a
            // null value makes that item refresh-all.
            if (vid != null && !vid.isEmpty()) {
                result.add(new DramaRefreshItem(vid, entry.getValue()));
            }
        }
        return result;
    }
}
