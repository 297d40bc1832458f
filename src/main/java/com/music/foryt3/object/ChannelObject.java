/*
 * Holds one channel's id, title, image URLs and two counts, and passes them between components as
 * a Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, so a new field must be added at the same place in both. CREATOR is what the framework uses
 * to rebuild instances.
 */
package com.music.foryt3.object;

import android.os.Parcel;
import android.os.Parcelable;

/** One channel as listed and opened. */
public class ChannelObject implements Parcelable {

    /**
     * Strings start empty rather than null, but the setters store whatever they are given, null
     * included.
     */
    private String channelId = "";
    private String title = "";
    private String thumbnailUrl = "";
    private String bannerUrl = "";
    /**
     * Both counts are 0 until set.
     */
    private long subscriberCount;
    private long videoCount;

    public ChannelObject() {
    }

    /**
     * Must mirror writeToParcel field by field; any mismatch shifts every later read to the wrong
     * field.
     */
    protected ChannelObject(Parcel in) {
        channelId = in.readString();
        title = in.readString();
        thumbnailUrl = in.readString();
        bannerUrl = in.readString();
        subscriberCount = in.readLong();
        videoCount = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channelId);
        dest.writeString(title);
        dest.writeString(thumbnailUrl);
        dest.writeString(bannerUrl);
        dest.writeLong(subscriberCount);
        dest.writeLong(videoCount);
    }

    @Override
    public int describeContents() {
        // 0 because only strings and longs are written, with no file descriptors.
        return 0;
    }

    /**
     * The Parcelable contract requires this public static field under exactly this name.
     */
    public static final Creator<ChannelObject> CREATOR = new Creator<ChannelObject>() {
        @Override
        public ChannelObject createFromParcel(Parcel in) {
            return new ChannelObject(in);
        }

        @Override
        public ChannelObject[] newArray(int size) {
            return new ChannelObject[size];
        }
    };

    // channel id

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    // title

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // avatar URL

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    // banner URL

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public long getSubscriberCount() {
        return subscriberCount;
    }

    public void setSubscriberCount(long subscriberCount) {
        this.subscriberCount = subscriberCount;
    }

    public long getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }
}
