/*
 * Models one drama with its title, cover, thumbnails, languages, categories, tags and episodes.
 * fromDramaRecord builds it from a server JSON record, and writeToParcel and readFromParcel move
 * it through a Parcel. buildImageUrl derives thumbnail URLs from coverImage: it either returns a
 * full URL as given or appends the thumbnail value as a query parameter. The list getters and
 * setters replace a null list with an empty one, and parseArray is the shared helper that turns
 * JSON arrays into these lists.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShortPlay implements Parcelable {
    public String vid;
    public String title;
    /**
     * Episode count as reported; LocalShortPlay.create raises a negative value to 0.
     */
    public int total;        
    public int progressState;
    /**
     * Zero-based position of the episode in progress; LocalShortPlay derives it from a one-based
     * episode number.
     */
    public int currentEpisodeIndex;
    public String desc;
    public String coverImage;
    public String thumbnailLarge;   // 大图
    public String thumbnailMedium;  // 中图
    public String thumbnailSmall; // 小图
    public String language;         // 语言
    public String dubbingLanguage;  // 配音语言
    public long firstOnlineTime;
    public boolean collected;       // 是否已收藏
    public int sType;               // 影视剧类型
    public int totalCollectCount;
    /**
     * Untyped lists holding CategoryInfo, TagInfo and EpisodeData (or LocalEpisodeData in a
     * LocalShortPlay); the typed getters hand them out without checking element types.
     */
    public List categories = new ArrayList();
    public List tags = new ArrayList();
    public List episodes = new ArrayList();

    public List<CategoryInfo> getCategories() {
        if (categories == null) {
            categories = new ArrayList();
        }
        return categories;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public int getCurrentEpisodeIndex() {
        return currentEpisodeIndex;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Matches on the episode's own index, not its list position: with episodes numbered 1, 2 and
     * 3, asking for 2 returns the one whose index is 2. No match, or a null or empty list, gives
     * null.
     */
    public EpisodeData getDramaEpisodeByNumber(int episodeNumber) {
        if (episodes == null || episodes.isEmpty()) return null;
        return (EpisodeData) episodes.stream().filter(data -> ((EpisodeData) data).getIndex() == episodeNumber).findFirst().orElse(null);
    }

    public String getDubbingLanguage() {
        return dubbingLanguage;
    }

    public List<EpisodeData> getEpisodes() {
        if (episodes == null) {
            episodes = new ArrayList();
        }
        return episodes;
    }

    public long getFirstOnlineTime() {
        return firstOnlineTime;
    }

    public String getLanguage() {
        return language;
    }

    public int getProgressState() {
        return progressState;
    }

    public int getSType() {
        return sType;
    }

    public List<TagInfo> getTags() {
        if (tags == null) tags = new ArrayList(); // 防止为空
        return tags;
    }

    /**
     * 获取大图 URL
     */
    public String getThumbnailLargeUrl() {
        return buildImageUrl(thumbnailLarge);
    }

    /**
     * 获取中图 URL
     */
    public String getThumbnailMediumUrl() {
        return buildImageUrl(thumbnailMedium);
    }

    /**
     * 获取小图 URL
     */
    public String getThumbnailSmallUrl() {
        return buildImageUrl(thumbnailSmall);
    }

    public String getTitle() {
        return title;
    }

    public int getTotal() {
        return total;
    }

    public int getTotalCollectCount() {
        return totalCollectCount;
    }

    public String getVid() {
        return vid;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCategories(List<CategoryInfo> categories) {
        this.categories = categories != null ? categories : new ArrayList<>();
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public void setCurrentEpisodeIndex(int currentEpisodeIndex) {
        this.currentEpisodeIndex = currentEpisodeIndex;
    }


    public void setTags(List<TagInfo> tags) {
        this.tags = tags != null ? tags : new ArrayList<>();
    }

    public void setTotalCollectCount(int totalCollectCount) {
        this.totalCollectCount = totalCollectCount;
    }

    /**
     * Must read each field in the same order and type that writeToParcel writes it, because a
     * mismatch shifts every later field. The lists come back as new ArrayList instances.
     */
    public final void readFromParcel(Parcel parcel) {
        vid = parcel.readString();
        title = parcel.readString();
        total = parcel.readInt();
        progressState = parcel.readInt();
        currentEpisodeIndex = parcel.readInt();
        desc = parcel.readString();
        coverImage = parcel.readString();

        // 读取图片字段
        thumbnailLarge = parcel.readString();
        thumbnailMedium = parcel.readString();
        thumbnailSmall = parcel.readString();

        language = parcel.readString();
        dubbingLanguage = parcel.readString();
        // collected is stored as one byte, 1 for true.
        collected = parcel.readByte() != 0;
        sType = parcel.readInt();
        firstOnlineTime = parcel.readLong();
        totalCollectCount = parcel.readInt();

        categories = parcel.createTypedArrayList(CategoryInfo.CREATOR);
        tags = parcel.createTypedArrayList(TagInfo.CREATOR);
        // A LocalShortPlay's episodes are LocalEpisodeData and are rebuilt with that creator.
        episodes = this instanceof LocalShortPlay ? parcel.createTypedArrayList(LocalEpisodeData.CREATOR) : parcel.createTypedArrayList(EpisodeData.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vid);
        dest.writeString(title);
        dest.writeInt(total);
        dest.writeInt(progressState);
        dest.writeInt(currentEpisodeIndex);
        dest.writeString(desc);
        dest.writeString(coverImage);

        // 写入图片字段
        dest.writeString(thumbnailLarge);
        dest.writeString(thumbnailMedium);
        dest.writeString(thumbnailSmall);

        dest.writeString(language);
        dest.writeString(dubbingLanguage);
        dest.writeByte((byte) (collected ? 1 : 0));
        dest.writeInt(sType);
        dest.writeLong(firstOnlineTime);
        dest.writeInt(totalCollectCount);

        // Each list is written with its size ahead of its elements, which lets the reading side
        // rebuild it with the matching CREATOR.
        dest.writeTypedList(categories);
        dest.writeTypedList(tags);
        dest.writeTypedList(episodes);
    }

    /**
     * 静态方法：从 JSONObject 解析出 ShortPlay 对象，没有剧集时返回 null
     */
    public static ShortPlay fromDramaRecord(JSONObject jsonObject) {
        // Missing keys fall back to empty strings, 0 or false; the collected flag comes from the
        // JSON key isCollected.
        ShortPlay shortPlay = new ShortPlay();

        shortPlay.vid = jsonObject.optString("vid", "");
        shortPlay.title = jsonObject.optString("title", "");
        shortPlay.total = jsonObject.optInt("total", 0);
        shortPlay.progressState = jsonObject.optInt("progressState", 0);
        shortPlay.desc = jsonObject.optString("desc", "");
        shortPlay.coverImage = jsonObject.optString("coverImage", "");

        shortPlay.thumbnailLarge = jsonObject.optString("thumbnailLarge", "");
        shortPlay.thumbnailMedium = jsonObject.optString("thumbnailMedium", "");
        shortPlay.thumbnailSmall = jsonObject.optString("thumbnailSmall", "");

        shortPlay.language = jsonObject.optString("language", "");
        shortPlay.dubbingLanguage = jsonObject.optString("dubbingLanguage", "");
        shortPlay.firstOnlineTime = jsonObject.optLong("firstOnlineTime", 0);
        shortPlay.collected = jsonObject.optBoolean("isCollected", false);
        shortPlay.totalCollectCount = jsonObject.optInt("totalCollectCount", 0);
        shortPlay.sType = jsonObject.optInt("sType", 0);
        // Each category object is read only for categoryCode and categoryNameLanguage; parseArray
        // skips array entries that are not objects.
        shortPlay.setCategories(parseArray(jsonObject, "categories", (Function<JSONObject, CategoryInfo>) obj -> {
            CategoryInfo categoryInfo = new CategoryInfo();
            categoryInfo.setCategoryCode(obj.optString("categoryCode", ""));
            categoryInfo.setCategoryNameLanguage(obj.optString("categoryNameLanguage", ""));
            return categoryInfo;
        }));

        shortPlay.setTags(parseArray(jsonObject, "tags", (Function<JSONObject, TagInfo>) obj -> {
            TagInfo tagInfo = new TagInfo();
            tagInfo.setTagCode(obj.optString("tagCode", ""));
            tagInfo.setTagNameLanguage(obj.optString("tagNameLanguage", ""));
            return tagInfo;
        }));

        // 解析 episodes 数组
        shortPlay.episodes = parseArray(jsonObject, "episodes", (Function<JSONObject, EpisodeData>) EpisodeData::fromRecord);
        // Episodes are sorted with EpisodeIndexComparator before the play is returned; an empty
        // list skips the sort.
        if (!shortPlay.episodes.isEmpty()) {
            shortPlay.episodes.sort(new EpisodeIndexComparator());
        }
        // A drama with no parsed episode is dropped: the caller gets null and must check for it.
        if (shortPlay.getEpisodes().isEmpty()) {
            return null;
        }
        return shortPlay;
    }

    public static final Creator<ShortPlay> CREATOR = new ShortPlayCreator();

    /**
     * 拼接图片 URL 的辅助方法
     */
    public final String buildImageUrl(String imagePath) {
        // 如果已经是完整 URL，直接返回
        if (imagePath != null && (imagePath.startsWith("http://") || imagePath.startsWith("https://"))) {
            return imagePath;
        }

        // 兜底：如果 coverImage 也是空的，那只能返回空
        if (coverImage == null || coverImage.isEmpty()) {
            return null;
        }

        // 防御性代码，防止拼接后变成 "url" + "?" + "?param"
        if (imagePath == null || imagePath.isEmpty()) return coverImage;
        // Example: "??w=200" is stripped to "w=200" before joining.
        while (imagePath.startsWith("?") || imagePath.startsWith("&")) {
            imagePath = imagePath.substring(1);
        }

        // 拼接参数：自动判断用 ? 还是 &
        // 判断 coverImage 里面有没有 "?"
        if (coverImage.contains("?")) {
            // Example: cover "c.jpg?v=1" with "w=200" gives "c.jpg?v=1&w=200", while cover "c.jpg"
            // gives "c.jpg?w=200".
            return coverImage + "&" + imagePath;  // 已有参数，用 &
        } else {
            return coverImage + "?" + imagePath;  // 没参数，用 ?
        }
    }

    /**
     * Maps each JSON object in the named array through mapper into a new list. A missing key, a
     * non-array value or an empty array yields an empty list, and entries that are not objects are
     * skipped. An exception thrown by the mapper is logged and turns the whole result into an
     * empty list, dropping any items already mapped.
     */
    public static ArrayList parseArray(JSONObject json, String field, Function mapper) {
        try {
            JSONArray array = json.optJSONArray(field);
            ArrayList list = new ArrayList();
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null) {
                        Object item = mapper.apply(obj);
                        list.add(item);
                    }
                }
            }
            return list;
        } catch (Exception e) {
            Log.e("HMDLog", "ShortPlay parseDramaArray error: " + field, e);
            return new ArrayList();
        }

    }
}
