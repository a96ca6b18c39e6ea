package com.zalrolin.daram.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * hasNextPage is an int, not a boolean. list is a raw ArrayList whose element type depends on the
 * request that produced it.
 */
public final class ResponseData implements Serializable {
    public int code;
    public int pageNum;
    public int pageSize;
    public String msg;
    public int total;
    public int hasNextPage;
    public ArrayList list;
}
