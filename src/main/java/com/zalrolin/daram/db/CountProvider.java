package com.zalrolin.daram.db;

/**
 * 总数获取接口。
 */
public interface CountProvider {
    /**
     * 返回数据源总条目数。
     *
     * @return 总数
     */
    int count();
}
