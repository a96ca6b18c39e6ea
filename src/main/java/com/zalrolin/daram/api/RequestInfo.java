/*
 * Serializable bag of request and cache settings; local caching defaults on, all other fields zero
 * or null.
 */
package com.zalrolin.daram.api;

import java.io.Serializable;

public final class RequestInfo implements Serializable {
    public boolean localCacheEnabled = true;
    public String title;
    public String token;
    public String url;
    public String dataMsg;
    public int vodAppId;
    public int dataCode;
    public long localCacheTtl;
}
