/*
 * Turns the init request's result into an onInitFinished call on the listener. A nonzero transport
 * code reports that code and message. Otherwise the envelope payload is stored in the shared
 * ShortPlayApi.initData, and success means initData is non-null afterwards. After success is
 * reported, the play session is restored, and a failure there is only logged. Any other throwable
 * is reported as code -2.
 */
package com.zalrolin.daram.api;

import com.zalrolin.daram.HMDSDK;

public final class InitResultHandler implements ApiResultCallback {
    public final ShortPlayApi api;
    public final HMDSDK.InitListener listener;

    public InitResultHandler(ShortPlayApi api, HMDSDK.InitListener listener) {
        this.api = api;
        this.listener = listener;
    }

    @Override
    public void onResult(ApiResult requestResult) {
        try {
            if (requestResult.code != 0) {
                HMDSDK.ErrorInfo errorInfo = new HMDSDK.ErrorInfo(requestResult.code, requestResult.message);
                listener.onInitFinished(false, errorInfo);
                return;
            }

            // Take the init payload (RequestInfo) from the response, if any
            ResponseEnvelope envelope = (ResponseEnvelope) requestResult.data;
            // A null envelope leaves any earlier initData in place, so a repeat init can still
            // report success.
            if (envelope != null) {
                api.initData = envelope.payload;
            }

            // Success condition: initData must exist
            RequestInfo initData = api.initData;
            if (initData != null) {
                listener.onInitFinished(true, null);
                try {
                    // Runs after the listener has been told of success, so a restore failure
                    // cannot change the reported outcome.
                    com.zalrolin.daram.play.PlaySessionTracker.INSTANCE.restoreState();
                } catch (Throwable t) {
                    com.zalrolin.daram.util.Logger.warn("play session recover failed: " + t.getMessage());
                }
            } else {
                // Reports -4 when no init data was ever stored, with the text taken from the
                // shared message table.
                HMDSDK.ErrorInfo errorInfo = new HMDSDK.ErrorInfo(-4, com.zalrolin.daram.ErrorMessages.getErrorMessage(-4));
                listener.onInitFinished(false, errorInfo);
            }
        } catch (Throwable t) {
            HMDSDK.ErrorInfo errorInfo = new HMDSDK.ErrorInfo(-2, t.getMessage());
            listener.onInitFinished(false, errorInfo);
        }
    }
}
