/*
 * Maps a numeric result code from SDK calls or server replies to a short English message used in
 * ErrorInfo. Negative codes describe local failures such as missing input or failed requests, and
 * the listed positive codes describe server-side refusals, with a fallback for any code not
 * listed.
 */
package com.zalrolin.daram;

public abstract class ErrorMessages {
    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case 0:
                return "Success";
            case -1:
                return "General error";
            case -2:
                return "Exception occurred";
            case -4:
                return "No data available";
            case -3:
                return "Data parse error";
            case -5:
                return "Context is null";
            case -6:
                return "Config is null";
            case -7:
                return "Network request failed";
            case -8:
                return "AppId or AppSecret is empty";
            case -9:
                return "Required parameter is empty";
            case -10:
                return "Vid parameter is null";
            case -11:
                return "Vod player licence init failed";
            case 1000:
                return "SDK not initialized";
            case 1001:
                return "App unauthorized, check appId and appSecret";
            case 1003:
                return "Service is not available in this region";
            case 4000:
                return "Token is invalid";
            case 4001:
                return "Signature verification failed";
            default:
                // An unlisted code of 999 or above is labelled as a server error, so 5000 gives
                // "Server error: 5000", while unlisted lower codes such as -12 or 200 give
                // "Unknown error: -12" or "Unknown error: 200".
                if (errorCode >= 999) {
                    return "Server error: " + errorCode;
                }
                return "Unknown error: " + errorCode;
        }
    }
}
