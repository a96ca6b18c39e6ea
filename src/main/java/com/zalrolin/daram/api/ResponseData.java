package com.zalrolin.daram.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * pages is the page count, an int, not a has-next flag. list is a raw ArrayList whose element type
 * depends on the request that produced it.
 */
public final class ResponseData implements Serializable {
    public int code;
    public int total;
    public int size;
    public String msg;
    public int current;
    public int pages;
    public ArrayList list;
}
