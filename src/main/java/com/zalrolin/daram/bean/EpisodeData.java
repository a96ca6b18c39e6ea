/*
 * Models one episode of a drama as read from a server JSON record: its number, play URL, file id,
 * player signature, like state, cover and locally kept play position. fromRecord fills an instance
 * from JSON, using a default for each missing key. writeToParcel and readFromParcel move the
 * fields through a Parcel in the same order. Several string getters turn null into an empty
 * string, but getFileId and getPlayerSign return the raw value.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class EpisodeData implements Parcelable {
    public int index = 0;
    public String country = "";
    public long expireTime = 0;
    /**
     * -1 marks an episode whose id was not supplied; fromRecord uses the same default.
     */
    public int id = -1;
    public long totalLikeCount = 0;
    public boolean isLiked = false;
    public String playInfoUrl = "";
    public String fileId;
    public String playerSign;
    /**
     * Playback position kept on the device; fromRecord never sets it, so it stays 0 for parsed
     * episodes.
     */
    public float playDurationPosi = 0;
    public String coverImage = "";
    public boolean isPlaying;

    public String getCountry() {
        return country != null ? country : "";
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getFileId() {
        return fileId;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public float getPlayDurationPosi() {
        return playDurationPosi;
    }

    public String getPlayInfoUrl() {
        return playInfoUrl != null ? playInfoUrl : "";
    }

    public long getTotalLikeCount() {
        return totalLikeCount;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    public void setPlayDurationPosi(float playDurationPosi) {
        this.playDurationPosi = playDurationPosi;
    }

    public void setTotalLikeCount(long totalLikeCount) {
        this.totalLikeCount = totalLikeCount;
    }

    public String getPlayerSign() {
        return playerSign;
    }

    public String getCoverImage() {
        return coverImage != null ? coverImage : "";
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public EpisodeData() {
    }

    // playSign 为空时回退读取 playerSign
    public static EpisodeData fromRecord(JSONObject jsonObject) {
        // Every key is optional. For example, a record holding only "index":3 yields index 3, id
        // -1, a like count of 0, not liked, and empty strings for the rest.
        EpisodeData episodeData = new EpisodeData();
        episodeData.index = jsonObject.optInt("index", 0);
        episodeData.setCountry(jsonObject.optString("country", ""));
        episodeData.id = jsonObject.optInt("id", -1);
        episodeData.setTotalLikeCount(jsonObject.optLong("totalLikeCount", 0));
        episodeData.setLiked(jsonObject.optBoolean("isLiked", false));
        episodeData.playInfoUrl = jsonObject.optString("playInfoUrl", "");
        episodeData.fileId = jsonObject.optString("fileId", "");
        // Example: {"playSign":"","playerSign":"s"} yields an empty value here, so the fallback
        // below sets playerSign to s. When playSign is non-empty, it wins and playerSign is
        // ignored.
        episodeData.playerSign = jsonObject.optString("playSign", "");
        if (episodeData.playerSign.isEmpty()) {
            episodeData.playerSign = jsonObject.optString("playerSign", "");
        }
        episodeData.expireTime = jsonObject.optLong("expireTime", 0);
        episodeData.coverImage = jsonObject.optString("coverImage", "");
        return episodeData;
    }

    @Override
    public String toString() {
        // coverImage and isPlaying are left out of this text.
        StringBuilder sb = new StringBuilder("EpisodeData{");
        sb.append("index=").append(index);
        sb.append(", country='").append(country).append('\'');
        sb.append(", expireTime=").append(expireTime);
        sb.append(", id=").append(id);
        sb.append(", totalLikeCount=").append(totalLikeCount);
        sb.append(", isLiked=").append(isLiked);
        sb.append(", playInfoUrl='").append(playInfoUrl).append('\'');
        sb.append(", fileId='").append(fileId).append('\'');
        sb.append(", playerSign='").append(playerSign).append('\'');
        sb.append(", playDurationPosi=").append(playDurationPosi);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Reads the fields in exactly the order and types that writeToParcel writes them. isPlaying is
     * neither written nor read, so a parceled copy does not carry it.
     */
    public final void readFromParcel(Parcel parcel) {
        index = parcel.readInt();
        country = parcel.readString();
        expireTime = parcel.readLong();
        id = parcel.readInt();
        totalLikeCount = parcel.readLong();
        // The boolean travels as one byte: 1 for liked and 0 otherwise, matching writeToParcel.
        isLiked = parcel.readByte() != 0;
        playInfoUrl = parcel.readString();
        fileId = parcel.readString();
        playerSign = parcel.readString();
        playDurationPosi = parcel.readFloat();
        coverImage = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(country);
        dest.writeLong(expireTime);
        dest.writeInt(id);
        dest.writeLong(totalLikeCount);
        dest.writeByte((byte) (isLiked ? 1 : 0));
        dest.writeString(playInfoUrl);
        dest.writeString(fileId);
        dest.writeString(playerSign);
        dest.writeFloat(playDurationPosi);
        dest.writeString(coverImage);
    }

    public static final Parcelable.Creator<EpisodeData> CREATOR = new EpisodeDataCreator();
}
