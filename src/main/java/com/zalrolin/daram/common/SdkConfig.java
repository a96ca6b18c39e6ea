/*
 * Holds process-wide SDK settings in static fields: the language list, the application context and
 * the debug flag. appContext must be set before setDebugMode is called, otherwise debug mode is
 * forced off.
 */
package com.zalrolin.daram.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zalrolin.daram.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * <p>Description: SDK 配置类</p>
 */
public abstract class SdkConfig {
    public static final ArrayList<String> languages = new ArrayList<>(Arrays.asList(new String[]{"en"}));
    public static Context appContext;
    public static boolean debugMode = false;

    public static void setLanguage(String language) {
        // After this call the list holds exactly one entry. A null or blank value resets it to en;
        // otherwise the trimmed value is stored, so " fr " becomes fr.
        languages.clear();
        if (language == null || language.trim().isEmpty()) {
            languages.add("en");
        } else languages.add(language.trim());
    }

    // Debug mode is only honoured when the host app is a debuggable build.
    public static void setDebugMode(boolean isDebug) {
        final Context context = appContext;
        if (context != null) {
            try {
                final ApplicationInfo applicationInfo = context.getApplicationInfo();
                if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    debugMode = isDebug;
                    return;
                }
            } catch (Exception ignore) {
            }
        }
        // Reached when there is no context, the app is not debuggable, or reading its flags threw;
        // each case logs a warning.
        debugMode = false;
        Logger.warn("SDK debug mode is disabled in release builds.");
    }

}
