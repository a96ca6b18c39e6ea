// Stand-in for Tencent's player SDK (com.tencent.rtmp), which can't be had here. Nothing here
// builds one with a file id, so it carries none.
package com.tencent.rtmp;

public class TXPlayInfoParams {
    public String getFileId() {
        return null;
    }
}
