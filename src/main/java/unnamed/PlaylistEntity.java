package unnamed;

import android.os.Bundle;

/**
 * One playlist row. playlistId comes from the preferences counter used in PlaylistHelper and is
 * separate from idAuto. image holds a video's thumbnail URL, and count is maintained by
 * PlaylistHelper rather than computed.
 */
public class PlaylistEntity {
	private int idAuto;
	private int playlistId = 0;
	private String name = "";
	private String image = "";
	private int count = 0;
	private boolean selected;

	public PlaylistEntity() {
	}

	public PlaylistEntity(int playlistId, String name, String image, int count) {
		this.playlistId = playlistId;
		this.name = name;

		this.image = image;
		this.count = count;
	}

	/** Keeps this playlist in the saved state of a screen that shows it. */
	public void saveTo(Bundle state) {
		state.putInt("playlistId", playlistId);
		state.putString("playlistName", name);
		state.putString("playlistImage", image);
		state.putInt("playlistCount", count);
	}

	/** The playlist that saveTo kept in this state. */
	public static PlaylistEntity from(Bundle state) {
		return new PlaylistEntity(state.getInt("playlistId"), state.getString("playlistName"),
				state.getString("playlistImage"), state.getInt("playlistCount"));
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setIdAuto(int idAuto) {
		this.idAuto = idAuto;
	}

	/**
	 * name must not be null, or the toString() call throws. The constructor leaves selected
	 * false.
	 */
	public String getName() {
		return name.toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getPlaylistId() {
		return playlistId;
	}

	public void setPlaylistId(int playlistId) {
		this.playlistId = playlistId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public String toString() {
		return "MyPlayListEntity [id_auto=" + idAuto + ",\n playlistId=" + playlistId + ",\n name=" + name
				+ ",\n image=" + image + ",\n count=" + count + "]";
	}

}
