package com.zalrolin.daram.db;

/**
 * 轻量通用数据加载接口。
 */
public interface DataLoader {
    /**
     * 加载数据。
     *
     * @param callback 结果回调
     */
    void load(LocalLibraryDb db, ActionCallback callback);
}
