/*
 * Wraps an optional language string. toJson trims it and writes it only when something remains, so
 * null or blank gives {} and "  en " gives {"language":"en"}.
 */
package com.zalrolin.daram.api.requestdatas;

import com.zalrolin.daram.api.JsonConvertible;

import org.json.JSONObject;

public final class LanguageRequestData implements JsonConvertible {

    public String language;

    public LanguageRequestData() {
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            if (language != null && !language.trim().isEmpty()) {
                json.put("language", language.trim());
            }
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
