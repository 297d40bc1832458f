/*
 * Carries one video's metadata, stream URLs and local bookkeeping (cache, library, history,
 * playlist membership and selection) between screens, storage and the player. It is a Parcelable
 * whose 27 fields are written and read in one fixed order by writeToParcel and the Parcel
 * constructor, so both must change together. Strings start empty and status starts as "none". Only
 * the id, title, publish date and local path setters turn null into an empty string; the other
 * setters store their argument as given.
 */
package com.music.foryt3.object;

import android.os.Parcel;
import android.os.Parcelable;

/** One video as listed, stored (VideoTable) and played. */
public class VideoObject implements Parcelable {

    private String id = "";
    private String title = "";
    /**
     * Separate from channelTitle; each has its own setter, and neither fills in the other.
     */
    private String channelName = "";
    private String thumbnailUrl = "";
    private String channelId = "";
    private String largeThumbnailUrl = "";
    private int duration;
    private long viewCount;
    private String publishedAt = "";
    private long likeCount;
    private long dislikeCount;
    private long subscriberCount;
    private String channelThumbnailUrl = "";
    private String channelTitle = "";
    private String description = "";
    private String category = "";
    private String hdUrl = "";
    private String sdUrl = "";
    /**
     * Starts at the no-rating value, so an object that was never rated reads as unrated.
     */
    private String status = "none";
    private String subscriptionId = "";
    private String localPath = "";
    private int cached;
    private int libraryOrder;
    private int historyOrder;
    private int localPlaylistId;
    private String playlistItemId = "";
    /**
     * Selection state travels with the object, including through a Parcel.
     */
    private boolean selected;

    public VideoObject() {
    }

    /**
     * Reads follow writeToParcel's order exactly; for example, duration is the first int, read
     * after six strings, so adding a string earlier in only one method would misread every field
     * after it.
     */
    protected VideoObject(Parcel in) {
        id = in.readString();
        title = in.readString();
        channelName = in.readString();
        thumbnailUrl = in.readString();
        channelId = in.readString();
        largeThumbnailUrl = in.readString();
        duration = in.readInt();
        viewCount = in.readLong();
        publishedAt = in.readString();
        likeCount = in.readLong();
        dislikeCount = in.readLong();
        subscriberCount = in.readLong();
        channelThumbnailUrl = in.readString();
        channelTitle = in.readString();
        description = in.readString();
        category = in.readString();
        hdUrl = in.readString();
        sdUrl = in.readString();
        status = in.readString();
        subscriptionId = in.readString();
        localPath = in.readString();
        cached = in.readInt();
        libraryOrder = in.readInt();
        historyOrder = in.readInt();
        localPlaylistId = in.readInt();
        playlistItemId = in.readString();
        // The boolean travels as one byte, nonzero meaning true, to match the write at the end of
        // writeToParcel.
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be written at the same position as it is read in the Parcel
        // constructor.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(channelName);
        dest.writeString(thumbnailUrl);
        dest.writeString(channelId);
        dest.writeString(largeThumbnailUrl);
        dest.writeInt(duration);
        dest.writeLong(viewCount);
        dest.writeString(publishedAt);
        dest.writeLong(likeCount);
        dest.writeLong(dislikeCount);
        dest.writeLong(subscriberCount);
        dest.writeString(channelThumbnailUrl);
        dest.writeString(channelTitle);
        dest.writeString(description);
        dest.writeString(category);
        dest.writeString(hdUrl);
        dest.writeString(sdUrl);
        dest.writeString(status);
        dest.writeString(subscriptionId);
        dest.writeString(localPath);
        dest.writeInt(cached);
        dest.writeInt(libraryOrder);
        dest.writeInt(historyOrder);
        dest.writeInt(localPlaylistId);
        dest.writeString(playlistItemId);
        // true is written as 1 and false as 0, which the constructor's nonzero test reads back.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 because only strings and numbers are written, with no file descriptors.
        return 0;
    }

    /**
     * The Parcelable contract requires this public static field under exactly this name.
     */
    public static final Creator<VideoObject> CREATOR = new Creator<VideoObject>() {
        @Override
        public VideoObject createFromParcel(Parcel in) {
            return new VideoObject(in);
        }

        @Override
        public VideoObject[] newArray(int size) {
            return new VideoObject[size];
        }
    };

    // video id

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Null becomes an empty string, so getId returns null only if a Parcel carried a null.
        this.id = id == null ? "" : id;
    }

    // title

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Same null handling as setId.
        this.title = title == null ? "" : title;
    }

    // channel name shown in the lists

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        // Stores null as given, unlike setTitle.
        this.channelName = channelName;
    }

    // list thumbnail URL

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    // channel id

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Carried through the Parcel with the other fields, at the sixth string position.
     */
    public void setLargeThumbnailUrl(String largeThumbnailUrl) {
        this.largeThumbnailUrl = largeThumbnailUrl;
    }

    // duration in seconds

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    // view count

    public long getViewCount() {
        return viewCount;
    }

    public void setViewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    // publish date (RFC 3339 text)

    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        // Null becomes an empty string, so code reading the date text never receives null from
        // this setter.
        this.publishedAt = publishedAt == null ? "" : publishedAt;
    }

    // likes

    public long getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    // dislikes

    public long getDislikeCount() {
        return dislikeCount;
    }

    public void setDislikeCount(long dislikeCount) {
        this.dislikeCount = dislikeCount;
    }

    // channel subscribers

    public long getSubscriberCount() {
        return subscriberCount;
    }

    public void setSubscriberCount(long subscriberCount) {
        this.subscriberCount = subscriberCount;
    }

    // channel avatar URL

    public String getChannelThumbnailUrl() {
        return channelThumbnailUrl;
    }

    public void setChannelThumbnailUrl(String channelThumbnailUrl) {
        this.channelThumbnailUrl = channelThumbnailUrl;
    }

    // channel title

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // category title

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    // HD stream URL

    public String getHdUrl() {
        return hdUrl;
    }

    public void setHdUrl(String hdUrl) {
        this.hdUrl = hdUrl;
    }

    // SD stream URL

    public String getSdUrl() {
        return sdUrl;
    }

    public void setSdUrl(String sdUrl) {
        this.sdUrl = sdUrl;
    }

    // rating: "none", "like" or "dislike"

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // Accepts any string; nothing here checks it against the three listed values.
        this.status = status;
    }

    // subscription id of the video's channel

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    // cached file path

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        // Null becomes an empty string, so an object without a cached file can be recognised by an
        // empty path.
        this.localPath = localPath == null ? "" : localPath;
    }

    // cached flag (1 = cached)

    public int getCached() {
        return cached;
    }

    public void setCached(int cached) {
        // Any int is stored; only 1 carries the meaning given above.
        this.cached = cached;
    }

    // library order (> 0 = in the library)

    public int getLibraryOrder() {
        return libraryOrder;
    }

    public void setLibraryOrder(int libraryOrder) {
        // The default of 0 means a new object is not in the library until an order is set.
        this.libraryOrder = libraryOrder;
    }

    // history order (> 0 = in the history)

    public int getHistoryOrder() {
        return historyOrder;
    }

    public void setHistoryOrder(int historyOrder) {
        // The default of 0 means a new object is not in the history until an order is set.
        this.historyOrder = historyOrder;
    }

    // local playlist id (joinTable)

    public int getLocalPlaylistId() {
        return localPlaylistId;
    }

    public void setLocalPlaylistId(int localPlaylistId) {
        // 0 until set, the same default as an unset int after unparcelling a zero.
        this.localPlaylistId = localPlaylistId;
    }

    // playlist item id of an account playlist

    public String getPlaylistItemId() {
        return playlistItemId;
    }

    public void setPlaylistItemId(String playlistItemId) {
        // Empty unless the video came from an account playlist.
        this.playlistItemId = playlistItemId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
