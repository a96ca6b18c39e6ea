// Stand-in for Tencent's player SDK (com.tencent.rtmp), which can't be had here. Without a
// licence (see TXLiveBase) it plays nothing: startVodPlay fails and no events are sent.
package com.tencent.rtmp;

import android.content.Context;
import android.view.View;

public class TXVodPlayer {
    public TXVodPlayer(Context context) {
    }

    public void setVodListener(ITXVodPlayListener listener) {
    }

    public void setPlayerView(View view) {
    }

    public int startVodPlay(String url) {
        return -1;
    }

    public void startVodPlay(TXPlayInfoParams params) {
    }

    public void pause() {
    }

    public int stopPlay(boolean clearLastImage) {
        return 0;
    }

    public float getCurrentPlaybackTime() {
        return 0f;
    }

    public float getDuration() {
        return 0f;
    }
}
