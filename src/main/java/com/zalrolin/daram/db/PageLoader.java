package com.zalrolin.daram.db;

/**
 * 分页数据加载接口。
 */
public interface PageLoader {
    /**
     * 加载指定页数据。
     *
     * @param db       仓储实例（本地短剧库）
     * @param page     页码
     * @param pageSize 每页大小
     * @param callback 结果回调
     */
    void loadPage(LocalLibraryDb db, int page, int pageSize, PageResultCallback callback);
}
