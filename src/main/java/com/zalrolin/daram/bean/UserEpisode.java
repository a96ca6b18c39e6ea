/*
 * Models an episode entry that can be built from a ShortPlay or a JSON record, written back to
 * JSON, and passed through a Parcel. toRecord writes the same keys that fromRecord reads, so a
 * record written and read back keeps its values. The fields are public and the setters accept
 * null, so the getters turn null strings into empty strings and null lists into new empty lists.
 * writeToParcel shares its field order with UserEpisodeCreator, which must read the fields in the
 * same order.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserEpisode implements Parcelable {
    /**
     * The defaults of empty strings, zero and empty lists are what the instance returned by
     * fromShortPlay for a null play carries.
     */
    public String vid = "";
    public int index = 0;
    public int total = 0;
    public String title = "";
    public String coverImage = "";
    /**
     * These can still become null through direct assignment, setTitle-style setters or a Parcel
     * read, which is why getCategories and getTags repair them lazily.
     */
    public List<CategoryInfo> categories = new ArrayList<>();
    public List<TagInfo> tags = new ArrayList<>();

    /**
     * Takes index from the argument rather than from the play; vid, total, title, categories and
     * tags are copied from the play, with null strings replaced by empty ones.
     */
    public static UserEpisode fromShortPlay(ShortPlay shortPlay, int index, boolean useEpisodeCover) {
        UserEpisode episode = new UserEpisode();
        if (shortPlay == null) return episode;

        episode.vid = shortPlay.getVid() != null ? shortPlay.getVid() : "";
        episode.index = index;
        episode.total = shortPlay.getTotal();
        episode.title = shortPlay.getTitle() != null ? shortPlay.getTitle() : "";

        // Prefer the matching episode's own cover when asked, else fall back to the play's cover.
        String coverImage = "";
        if (useEpisodeCover) {
            if (shortPlay.getEpisodes() != null) {
                for (EpisodeData episodeData : shortPlay.getEpisodes()) {
                    if (episodeData != null && episodeData.getIndex() == index) {
                        String episodeCover = episodeData.getCoverImage();
                        if (episodeCover != null && !episodeCover.isEmpty()) {
                            coverImage = episodeCover;
                        }
                        // The loop stops at the first episode whose index matches, even if its
                        // cover is empty, so an episode later in the list with the same index is
                        // never looked at.
                        break;
                    }
                }
            }
            // This also covers a null episode list or no matching index. For example, with index 3
            // and no episode at index 3, the play's cover is used.
            if (coverImage.isEmpty() && shortPlay.getCoverImage() != null) {
                coverImage = shortPlay.getCoverImage();
            }
        } else if (shortPlay.getCoverImage() != null) {
            coverImage = shortPlay.getCoverImage();
        }

        episode.coverImage = coverImage;
        // The new ArrayLists are separate list objects from the play's, but the CategoryInfo and
        // TagInfo elements inside them are shared.
        episode.categories = new ArrayList<>(shortPlay.getCategories());
        episode.tags = new ArrayList<>(shortPlay.getTags());
        return episode;
    }

    /**
     * jsonObject must be non-null. Missing keys fall back to empty strings and zero, so an empty
     * object gives a default instance.
     */
    public static UserEpisode fromRecord(JSONObject jsonObject) {
        UserEpisode episode = new UserEpisode();
        episode.vid = jsonObject.optString("vid", "");
        episode.index = jsonObject.optInt("index", 0);
        episode.total = jsonObject.optInt("total", 0);
        episode.title = jsonObject.optString("title", "");
        episode.coverImage = jsonObject.optString("coverImage", "");

        JSONArray categoryArray = jsonObject.optJSONArray("categories");
        List<CategoryInfo> categories = new ArrayList<>();
        if (categoryArray != null && categoryArray.length() != 0) {
            try {
                for (int i = 0; i < categoryArray.length(); i++) {
                    JSONObject categoryObject = categoryArray.optJSONObject(i);
                    // Entries that are not objects are skipped rather than failing the list; for
                    // example, [{...}, 5] yields one category.
                    if (categoryObject == null) continue;
                    CategoryInfo categoryInfo = new CategoryInfo();
                    categoryInfo.setCategoryCode(categoryObject.optString("categoryCode", ""));
                    categoryInfo.setCategoryNameLanguage(categoryObject.optString("categoryNameLanguage", ""));
                    categories.add(categoryInfo);
                }
            } catch (Exception e) {
                // On any exception the categories parsed so far are discarded, leaving an empty
                // list rather than a partial one.
                categories = new ArrayList<>();
            }
        }
        episode.categories = categories;

        JSONArray tagArray = jsonObject.optJSONArray("tags");
        List<TagInfo> tags = new ArrayList<>();
        if (tagArray != null && tagArray.length() != 0) {
            try {
                for (int i = 0; i < tagArray.length(); i++) {
                    JSONObject tagObject = tagArray.optJSONObject(i);
                    if (tagObject == null) continue;
                    TagInfo tagInfo = new TagInfo();
                    tagInfo.setTagCode(tagObject.optString("tagCode", ""));
                    tagInfo.setTagNameLanguage(tagObject.optString("tagNameLanguage", ""));
                    tags.add(tagInfo);
                }
            } catch (Exception e) {
                // The tags follow the same rule as the categories: an exception leaves an empty
                // list.
                tags = new ArrayList<>();
            }
        }
        episode.tags = tags;
        return episode;
    }

    /**
     * Null strings are written as empty strings, and the categories and tags go through the static
     * array helpers below.
     */
    public JSONObject toRecord() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("vid", vid != null ? vid : "");
            jsonObject.put("index", index);
            jsonObject.put("total", total);
            jsonObject.put("title", title != null ? title : "");
            jsonObject.put("coverImage", coverImage != null ? coverImage : "");
            jsonObject.put("categories", toCategoryJsonArray(categories));
            jsonObject.put("tags", toTagJsonArray(tags));
            return jsonObject;
        } catch (Exception e) {
            // If any put fails, an empty object is returned instead of a partly filled one.
            return new JSONObject();
        }
    }

    /**
     * Returns an empty string for a null field without changing the field.
     */
    public String getVid() {
        return vid != null ? vid : "";
    }

    public int getIndex() {
        return index;
    }

    public int getTotal() {
        return total;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public String getCoverImage() {
        return coverImage != null ? coverImage : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    /**
     * Stores the new empty list in the field, so items the caller adds to the returned list are
     * kept on this object.
     */
    public List<CategoryInfo> getCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        return categories;
    }

    public List<TagInfo> getTags() {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    /**
     * A non-null list is kept by reference and not copied, so later changes the caller makes to it
     * show up here.
     */
    public void setCategories(List<CategoryInfo> categories) {
        this.categories = categories != null ? categories : new ArrayList<>();
    }

    public void setTags(List<TagInfo> tags) {
        this.tags = tags != null ? tags : new ArrayList<>();
    }

    /**
     * A null list gives an empty array, and null elements are skipped. Null codes or names become
     * empty strings, and any exception returns an empty array instead of a partial one.
     */
    public static JSONArray toCategoryJsonArray(List<CategoryInfo> categories) {
        JSONArray jsonArray = new JSONArray();
        if (categories != null) {
            try {
                for (CategoryInfo categoryInfo : categories) {
                    if (categoryInfo == null) continue;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("categoryCode", categoryInfo.getCategoryCode() != null ? categoryInfo.getCategoryCode() : "");
                    jsonObject.put("categoryNameLanguage", categoryInfo.getCategoryNameLanguage() != null ? categoryInfo.getCategoryNameLanguage() : "");
                    jsonArray.put(jsonObject);
                }
            } catch (Exception e) {
                return new JSONArray();
            }
        }
        return jsonArray;
    }

    /**
     * Follows the same rules as toCategoryJsonArray, applied to tags.
     */
    public static JSONArray toTagJsonArray(List<TagInfo> tags) {
        JSONArray jsonArray = new JSONArray();
        if (tags != null) {
            try {
                for (TagInfo tagInfo : tags) {
                    if (tagInfo == null) continue;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("tagCode", tagInfo.getTagCode() != null ? tagInfo.getTagCode() : "");
                    jsonObject.put("tagNameLanguage", tagInfo.getTagNameLanguage() != null ? tagInfo.getTagNameLanguage() : "");
                    jsonArray.put(jsonObject);
                }
            } catch (Exception e) {
                return new JSONArray();
            }
        }
        return jsonArray;
    }

    @Override
    public String toString() {
        return "UserEpisode{" +
                "vid='" + vid + '\'' +
                ", index=" + index +
                ", total=" + total +
                ", title='" + title + '\'' +
                ", coverImage='" + coverImage + '\'' +
                ", categories=" + categories +
                ", tags=" + tags +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is vid, title, index, total, coverImage, categories, tags, which differs from the
     * order the fields are declared in. UserEpisodeCreator reads in exactly this order, so any
     * change must be made in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vid);
        dest.writeString(title);
        dest.writeInt(index);
        dest.writeInt(total);
        dest.writeString(coverImage);
        // writeTypedList marks a null list with a length of -1, which createTypedArrayList reads
        // back as null.
        dest.writeTypedList(categories);
        dest.writeTypedList(tags);
    }

    /**
     * Parcelable requires a static CREATOR; the unmarshalling code lives in UserEpisodeCreator.
     */
    public static final Creator<UserEpisode> CREATOR = new UserEpisodeCreator();
}
