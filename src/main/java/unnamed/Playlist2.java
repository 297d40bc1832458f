package unnamed;

import android.text.Html;

/**
 * Playlist stored through ContentRepository, with a private flag. artist, owner and timestamp have
 * no getters here.
 */
public class Playlist2 {

	private String name = "";

	private String id = "";
	private String thumbnailUrl = "";
	private int count = 0;
	private boolean selected;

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

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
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

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
