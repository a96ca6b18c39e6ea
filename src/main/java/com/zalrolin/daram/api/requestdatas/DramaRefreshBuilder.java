package com.zalrolin.daram.api.requestdatas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 短剧刷新列表构建器
 * 用于构建 DramaRefreshRequestData 中的 List<DramaRefreshItem>
 */
public class DramaRefreshBuilder {

    /**
     * Live, mutable list. build returns a copy of it, so later add or clear calls leave lists
     * already built unchanged, though the item objects are shared.
     */
    public final List<DramaRefreshItem> items;

    /**
     * 创建新的空构建器
     */
    public DramaRefreshBuilder() {
        this.items = new ArrayList<>();
    }

    /**
     * 创建新的构建器，复制已有的短剧项列表
     */
    public DramaRefreshBuilder(List<DramaRefreshItem> existingItems) {
        // Entries are copied as given, without the null or empty vid filtering that the add
        // overloads apply.
        this.items = existingItems != null ? new ArrayList<>(existingItems) : new ArrayList<>();
    }

    /**
     * 创建新的构建器，基于 Map
     */
    public DramaRefreshBuilder(Map<String, List<Integer>> vidIndexesMap) {
        // fromMap 可能返回不可修改的空列表，复制一份以便后续添加
        this.items = new ArrayList<>(DramaRefreshItem.fromMap(vidIndexesMap));
    }

    /**
     * 添加单个短剧项
     * @param item 短剧项
     * @return 构建器实例，支持链式调用
     */
    public DramaRefreshBuilder add(DramaRefreshItem item) {
        // Null items and items with a null or empty vid are dropped silently, and the call still
        // returns this for chaining.
        if (item != null && item.getVid() != null && !item.getVid().isEmpty()) {
            this.items.add(item);
        }
        return this;
    }

    /**
     * 添加 vid 参数，索引为null
     * @param vid 短剧ID
     * @return 构建器实例，支持链式调用
     */
    public DramaRefreshBuilder add(String vid) {
        if (vid != null && !vid.isEmpty()) {
            this.items.add(DramaRefreshItem.all(vid));
        }
        return this;
    }

    /**
     * 添加 vid 和索引列表
     * @param vid 短剧ID
     * @param indexes 需要刷新的索引列表（可能为null）
     * @return 构建器实例，支持链式调用
     */
    public DramaRefreshBuilder add(String vid, List<Integer> indexes) {
        if (vid != null && !vid.isEmpty()) {
            // The indexes list is stored as given, not copied, so later changes to it show up in
            // the item.
            this.items.add(new DramaRefreshItem(vid, indexes));
        }
        return this;
    }

    /**
     * 添加 vid 和索引（可变参数形式）
     * @param vid 短剧ID
     * @param indexes 需要刷新的索引（可能为null）
     * @return 构建器实例，支持链式调用
     */
    public DramaRefreshBuilder add(String vid, Integer... indexes) {
        if (vid != null && !vid.isEmpty()) {
            // No indexes, or a null array, gives an item with null indexes, meaning all episodes.
            this.items.add(DramaRefreshItem.of(vid, indexes));
        }
        return this;
    }

    /**
     * 批量添加 vid（索引为null）
     * @param vids 短剧ID数组
     * @return 构建器实例，支持链式调用
     */
    public DramaRefreshBuilder addAll(String... vids) {
        if (vids != null && vids.length > 0) {
            for (String vid : vids) {
                // Each vid goes through add(String), so null or empty ones are skipped one by one
                // instead of failing the batch.
                add(vid);
            }
        }
        return this;
    }

    /**
     * 批量添加 vid（索引为null）
     * @param vids 短剧ID列表
     * @return 构建器实例，支持链式调用
     */
    public DramaRefreshBuilder addAll(List<String> vids) {
        if (vids != null && !vids.isEmpty()) {
            for (String vid : vids) {
                add(vid);
            }
        }
        return this;
    }

    /**
     * 批量添加短剧项
     * @param dramaItems 短剧项列表
     * @return 构建器实例，支持链式调用
     */
    public DramaRefreshBuilder addAllItems(List<DramaRefreshItem> dramaItems) {
        if (dramaItems != null && !dramaItems.isEmpty()) {
            for (DramaRefreshItem item : dramaItems) {
                add(item);
            }
        }
        return this;
    }

    /**
     * 从 Map 批量添加
     * @param vidIndexesMap Map<vid, List<indexes>>
     * @return 构建器实例，支持链式调用
     */
    public DramaRefreshBuilder addFromMap(Map<String, List<Integer>> vidIndexesMap) {
        List<DramaRefreshItem> mapItems = DramaRefreshItem.fromMap(vidIndexesMap);
        // fromMap already drops null or empty keys, and a null or empty map adds nothing.
        this.items.addAll(mapItems);
        return this;
    }

    /**
     * 构建最终的列表
     * @return List<DramaRefreshItem>
     */
    public List<DramaRefreshItem> build() {
        return new ArrayList<>(this.items);
    }

    /**
     * 获取当前已添加的数量
     */
    public int size() {
        return this.items.size();
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    /**
     * 清空构建器
     * @return 构建器实例，支持链式调用
     */
    public DramaRefreshBuilder clear() {
        this.items.clear();
        return this;
    }
}
