/*
 * Link row pairing a playlist id with a video id; PlaylistHelper builds these to add or remove
 * playlist videos.
 */
package unnamed;

public class PlaylistVideo {
	private int playlistId = 0;

	private String videoId = "";

	public PlaylistVideo() {
	}

	public PlaylistVideo(int playlistId, String videoId) {
		this.playlistId = playlistId;
		this.videoId = videoId;
	}

	public int getPlaylistId() {
		return playlistId;
	}

	public String getVideoId() {
		return videoId;
	}

}
