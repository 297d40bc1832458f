package unnamed;

import android.text.Html;

/**
 * Playlist stored through ContentRepository, with a private flag. artist, owner and timestamp have
 * no getters here.
 */
public class Playlist2 {

	private String name = "";

	private String thumbnail = "";
	private String description = "";
	private int count = 0;
	private boolean isSynced;

	private String artist = "";
	private String owner = "";
	private long timestamp = 0;
	private boolean isPrivate = false;

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * The stored name is decoded as HTML, so "Rock &amp; Roll" comes back as "Rock & Roll" and
	 * tags are dropped. getName can therefore differ from what setName received.
	 */
	public String getName() {
		return Html.fromHtml(name).toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public boolean isSynced() {
		return isSynced;
	}

	public void setSynced(boolean isSynced) {
		this.isSynced = isSynced;
	}

}
