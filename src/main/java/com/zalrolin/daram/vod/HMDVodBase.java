/*
 * Applies the Tencent SDK licence using the URL and key carried in a RequestInfo, and reports the
 * outcome to an HMDSDK licence listener.
 */
package com.zalrolin.daram.vod;

import android.content.Context;
import android.util.Log;

import com.zalrolin.daram.HMDSDK;
import com.zalrolin.daram.api.RequestInfo;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXLiveBaseListener;

public class HMDVodBase {
    /**
     * Each validation failure reports result -1 with a reason synchronously, so listener must not
     * be null. On success, the result arrives later through the TXLiveBase listener callback.
     */
    public static void initLicenceVod(final HMDSDK.LicenceLiveBaseListener listener, Context context, RequestInfo requestInfo) {
        if (requestInfo == null) {
            Log.e("HMDLog", "initLicenceVod ignored: SDK not inited, getAccessToken not returned");
            listener.onLicenceLoaded(-1, "SDK not inited");
            return;
        }
        if (context == null) {
            Log.e("HMDLog", "initLicenceVod ignored: application context is null");
            listener.onLicenceLoaded(-1, "application context is null");
            return;
        }
        // The licence URL is read from url and the key from title. Both are trimmed before use and
        // rejected if null or blank.
        String vodLicenseUrl = requestInfo.url;
        String vodLicenseKey = requestInfo.title;
        if (vodLicenseUrl == null || vodLicenseUrl.trim().isEmpty() || vodLicenseKey == null || vodLicenseKey.trim().isEmpty()) {
            Log.e("HMDLog", "initLicenceVod failed: vodLicenseUrl/vodLicenseKey empty from getAccessToken");
            listener.onLicenceLoaded(-1, "vodLicenseUrl/vodLicenseKey empty");
            return;
        }
        TXLiveBase.getInstance().setLicence(context, vodLicenseUrl.trim(), vodLicenseKey.trim());
        // The listener is registered on the TXLiveBase class itself and relays result and reason
        // unchanged.
        TXLiveBase.setListener(new TXLiveBaseListener() {
            @Override
            public void onLicenceLoaded(int result, String reason) {
                listener.onLicenceLoaded(result, reason);
            }
        });
    }

}
