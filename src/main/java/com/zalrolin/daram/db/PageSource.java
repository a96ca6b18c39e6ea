package com.zalrolin.daram.db;

import java.util.List;

/**
 * 分页取数源接口（pull model）。
 */
public interface PageSource {
    /**
     * 加载指定页的数据。
     *
     * @param page     页码
     * @param pageSize 每页条数
     * @return 该页的数据列表
     */
    List fetch(int page, int pageSize);
}
