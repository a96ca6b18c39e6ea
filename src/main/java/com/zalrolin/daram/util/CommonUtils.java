/*
 * Static helpers that give a stable device id, an MD5 hex digest, the current locale's language
 * code and AES encryption of UTF-8 text. getDeviceId reads the system id first and only touches
 * its own private preferences file when that id is missing; the other methods keep no state
 * between calls.
 */
package com.zalrolin.daram.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CommonUtils {

    /**
     * ANDROID_ID, or else a random UUID kept in the SDK's prefs so it stays the same across runs.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls through to the stored id instead of being returned.
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences("dramasdk_device", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("device_id", null);
        // Only the first run without ANDROID_ID creates a UUID; apply() updates the in-memory
        // prefs at once and writes to disk later, so the new id is returned straight away.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, so MD5's 16 bytes always give 32
                // characters; a byte of -1 formats as "ff", not a sign-extended value.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getLocaleLanguage(Context context) {
        // Only the language part of the locale is returned, for example "es" for a Spanish locale
        // with any region.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * AES/ECB/PKCS5Padding keyed with the 16 raw bytes of MD5(key); the cipher text is Base64.
     */
    public static String encryptAes(String text, String key) throws Exception {
        // The key string may have any length, since MD5 always yields 16 bytes and so a 128-bit
        // AES key.
        byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        // PKCS5 padding fills to whole 16-byte blocks, so 5 bytes of text encrypt to 16 bytes and
        // 16 bytes to 32 before Base64 encoding.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
