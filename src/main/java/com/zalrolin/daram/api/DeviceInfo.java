/*
 * Collects a snapshot of device and app facts and turns it into the JSON object sent as request
 * base information. fromContext fills the fields from Build constants, the context's locale and
 * package name, a process-wide cached android_id and the foreground tracker's counter, and toJson
 * writes them under short keys. Null Build values become empty strings, and a null context gives
 * an empty package name and language.
 */
package com.zalrolin.daram.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.zalrolin.daram.util.CommonUtils;

import org.json.JSONObject;

public final class DeviceInfo {
    public String model;
    public String brand;
    public String manufacturer;
    public String device;
    public String osVersion;
    public String language;
    public String packageName;
    public String androidId;
    public boolean foreground;

    // android_id, read once and then reused
    public static volatile String cachedAndroidId = null;

    /**
     * Builds a new object on each call. Only the android_id is shared across calls, through
     * cachedAndroidId, so if the first call has a null context the id stays empty for the rest of
     * the process.
     */
    public static DeviceInfo fromContext(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.model = readModel();
        info.brand = readBrand();
        info.manufacturer = readManufacturer();
        info.device = readDevice();
        info.osVersion = readOsVersion();
        info.language = context != null ? CommonUtils.getLocaleLanguage(context) : "";
        info.packageName = context != null && context.getPackageName() != null ? context.getPackageName() : "";
        info.androidId = cachedAndroidId(context);
        // The foreground flag is captured when the snapshot is built, not when it is serialized.
        info.foreground = isAppForeground();
        return info;
    }

    /**
     * @return true if the foreground tracker's counter is positive
     */
    private static boolean isAppForeground() {
        return ForegroundTracker.INSTANCE.foregroundCount > 0;
    }

    /**
     * Any JSON failure returns an empty object instead of a partly filled one, so callers get a
     * non-null result.
     */
    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("model", model);
            obj.put("brand", brand);
            obj.put("manufacturer", manufacturer);
            obj.put("device", device);
            obj.put("osVersion", osVersion);
            obj.put("language", language);
            obj.put("pkgName", packageName);
            // A null or empty id leaves the aId key out entirely instead of sending an empty
            // value.
            if (androidId != null && !androidId.isEmpty())
                obj.put("aId", androidId);
            obj.put("isForeground", foreground);
            return obj;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String readModel() {
        String model = Build.MODEL;
        return model != null ? model : "";
    }

    private static String readBrand() {
        String brand = Build.BRAND;
        return brand != null ? brand : "";
    }

    private static String readManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null ? manufacturer : "";
    }

    private static String readDevice() {
        String device = Build.DEVICE;
        return device != null ? device : "";
    }

    private static String readOsVersion() {
        String osVersion = Build.VERSION.RELEASE;
        return osVersion != null ? osVersion : "";
    }

    /**
     * Reads the shared field once into a local. On a miss it queries Settings.Secure, then stores
     * the value, or an empty string when the value is null or the read throws. Because the empty
     * string is stored, a failed read is not tried again.
     */
    private static String cachedAndroidId(Context context) {
        String current = cachedAndroidId;
        if (current == null) {
            String androidIdValue = null;
            try {
                androidIdValue = context != null
                        ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                        : null;
            } catch (Exception ignored) {
                // ignore
            }
            cachedAndroidId = androidIdValue != null ? androidIdValue : "";
            current = cachedAndroidId;
        }
        return current;
    }
}
