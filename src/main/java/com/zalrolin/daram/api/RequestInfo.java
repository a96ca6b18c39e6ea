package com.zalrolin.daram.api;

import java.io.Serializable;

public final class RequestInfo implements Serializable {
    /**
     * Defaults to enabled; other fields keep Java defaults until they are set.
     */
    public boolean enabled = true;
    public String title;
    public String path;
    public String url;
    public String description;
    public int status;
    public int version;
    public long timestamp;
}
