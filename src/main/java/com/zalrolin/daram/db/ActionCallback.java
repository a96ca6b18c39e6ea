package com.zalrolin.daram.db;

/**
 * 结果回调的标记接口。
 */
public interface ActionCallback {}
