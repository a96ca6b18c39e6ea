/*
 * Converts a drama's category and tag lists to and from compact JSON array text and picks the
 * cover image for one episode. The serializers write one object per entry with two string fields,
 * and the parsers read the same two keys back, so their output round-trips through each other.
 * Every method returns an empty string, "[]" or an empty list instead of throwing on null, empty
 * or malformed input.
 */
package com.zalrolin.daram.db;

import android.text.TextUtils;

import com.zalrolin.daram.bean.CategoryInfo;
import com.zalrolin.daram.bean.EpisodeData;
import com.zalrolin.daram.bean.ShortPlay;
import com.zalrolin.daram.bean.TagInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 单集相关 / JSON 序列化相关小工具集合。
 *
 * <p>全部为静态工具方法。</p>
 */
public abstract class DramaJsonUtil {

    /** 短剧分类 → JSON 字符串。 */
    public static String categoriesToJson(ShortPlay drama) {
        // The array is created before the null check so a null drama still yields the text "[]"
        // rather than null.
        JSONArray arr = new JSONArray();
        if (drama == null) return arr.toString();
        for (CategoryInfo category : drama.getCategories()) {
            // Null entries are skipped, so the JSON can hold fewer items than the source list; an
            // entry whose put throws is also dropped without stopping the loop.
            if (category == null) continue;
            try {
                JSONObject item = new JSONObject();
                item.put("categoryCode", category.getCategoryCode());
                item.put("categoryNameLanguage", category.getCategoryNameLanguage());
                arr.put(item);
            } catch (Exception ignore) {
            }
        }
        return arr.toString();
    }

    /** 短剧标签 → JSON 字符串。 */
    public static String tagsToJson(ShortPlay drama) {
        // Same shape as the category serializer: a null drama gives "[]" and each tag becomes an
        // object with tagCode and tagNameLanguage.
        JSONArray arr = new JSONArray();
        if (drama == null) return arr.toString();
        for (TagInfo tag : drama.getTags()) {
            if (tag == null) continue;
            try {
                JSONObject item = new JSONObject();
                item.put("tagCode", tag.getTagCode());
                item.put("tagNameLanguage", tag.getTagNameLanguage());
                arr.put(item);
            } catch (Exception ignore) {
            }
        }
        return arr.toString();
    }

    /** JSON 字符串 → 短剧分类列表。 */
    public static ArrayList<CategoryInfo> parseCategories(String json) {
        ArrayList<CategoryInfo> list = new ArrayList<>();
        // Null or empty text returns an empty list; text that is not a JSON array makes the
        // constructor throw and also ends with an empty list.
        if (TextUtils.isEmpty(json)) return list;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // Array elements that are not objects are skipped; missing keys are read as empty
                // strings rather than null.
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                CategoryInfo category = new CategoryInfo();
                category.setCategoryCode(item.optString("categoryCode", ""));
                category.setCategoryNameLanguage(item.optString("categoryNameLanguage", ""));
                list.add(category);
            }
        } catch (Exception ignore) {
        }
        return list;
    }

    /** JSON 字符串 → 短剧标签列表。 */
    public static ArrayList<TagInfo> parseTags(String json) {
        ArrayList<TagInfo> list = new ArrayList<>();
        // Same rules as the category parser: empty or unparsable input gives an empty list, and
        // non-object elements are skipped.
        if (TextUtils.isEmpty(json)) return list;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                TagInfo tag = new TagInfo();
                tag.setTagCode(item.optString("tagCode", ""));
                tag.setTagNameLanguage(item.optString("tagNameLanguage", ""));
                list.add(tag);
            }
        } catch (Exception ignore) {
        }
        return list;
    }

    /**
     * 取单集封面 —— 优先用对应集的封面，缺失回退到剧封面。
     *
     * @param drama        所属剧
     * @param episodeIndex 集号（1-based）
     */
    public static String getEpisodeCover(ShortPlay drama, int episodeIndex) {
        if (drama == null) return "";
        // Episode numbers are 1-based, so 0 or a negative value is raised to 1; for example
        // episodeIndex -3 looks up episode 1.
        int safeIndex = Math.max(1, episodeIndex);
        EpisodeData episode = drama.getDramaEpisodeByNumber(safeIndex);
        // An episode whose cover is null or empty falls through to the drama's cover, and a null
        // drama cover gives "" so callers never receive null.
        if (episode != null && !TextUtils.isEmpty(episode.getCoverImage())) {
            return episode.getCoverImage();
        }
        if (drama.getCoverImage() != null) return drama.getCoverImage();
        return "";
    }
}
