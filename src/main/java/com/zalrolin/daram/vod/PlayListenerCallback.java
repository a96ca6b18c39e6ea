/*
 * Carries the application's own TXVodPlayer listener, to which HMDVodPlayListener forwards every
 * event.
 */
package com.zalrolin.daram.vod;

import com.tencent.rtmp.ITXVodPlayListener;

public final class PlayListenerCallback implements PlaybackCallback {
    public final ITXVodPlayListener listener;

    public PlayListenerCallback(ITXVodPlayListener listener) {
        this.listener = listener;
    }
}
