/*
 * Exposes joinTable operations for a Context by opening the shared database through
 * DatabaseManager and delegating to a new PlaylistSongDao on each call. addSong runs inside a
 * transaction that is begun and committed on that shared handle; removeSong and containsSong do
 * not.
 */
package unnamed;

import android.content.Context;

public class PlaylistSongRepository {
    private Context context;

    public PlaylistSongRepository(Context context) {
        this.context = context;
    }

    public void addSong(PlaylistVideo playlistVideo) {
       PlaylistSongDao playlistSongDao = new PlaylistSongDao(DatabaseManager.getDatabase(context));
        DatabaseManager.beginTransaction();
        playlistSongDao.addSongToPlaylist(playlistVideo);
        DatabaseManager.commitTransaction();
    }

    public boolean containsSong(int playlistId, String songId) {
        PlaylistSongDao playlistSongDao = new PlaylistSongDao(DatabaseManager.getDatabase(context));
        return playlistSongDao.containsSong(playlistId, songId);
    }

    public void removeSong(PlaylistVideo playlistVideo) {
        PlaylistSongDao playlistSongDao = new PlaylistSongDao(DatabaseManager.getDatabase(context));
        playlistSongDao.removeSongFromPlaylist(playlistVideo);
    }
}
