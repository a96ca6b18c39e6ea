/*
 * Memberless marker type for the callback an HMDVodPlayListener is built with.
 */
package com.zalrolin.daram.vod;

public interface PlaybackCallback {
}
