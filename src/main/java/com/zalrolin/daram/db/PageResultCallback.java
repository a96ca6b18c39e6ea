package com.zalrolin.daram.db;

import java.util.List;

/**
 * 分页结果回调。
 */
public interface PageResultCallback {
    /**
     * 分页加载完成回调。
     *
     * @param pageData 当前页的数据列表
     * @param hasMore  是否还有更多页
     * @param total    总条数
     */
    void onResult(List pageData, boolean hasMore, int total);
}
