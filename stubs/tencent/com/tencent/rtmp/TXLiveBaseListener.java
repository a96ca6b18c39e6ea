// Stand-in for Tencent's player SDK (com.tencent.rtmp), which can't be had here.
package com.tencent.rtmp;

public interface TXLiveBaseListener {
    void onLicenceLoaded(int result, String reason);
}
