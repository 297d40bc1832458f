/*
 * Gives callers playlist operations tied to a Context. Each method fetches the shared handle from
 * DatabaseManager, wraps it in a new PlaylistDao and forwards the call. Only savePlaylist wraps
 * its work in a transaction. The update methods discard the row counts the DAO returns.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

public class PlaylistRepository {
    private Context context;

    public PlaylistRepository(Context context) {
        this.context = context;
    }

    /**
     * getDatabase must come before beginTransaction, because the transaction helpers only act on a
     * handle that getDatabase has already opened.
     */
    public void savePlaylist(PlaylistEntity playlist) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        DatabaseManager.beginTransaction();
        playlistDao.insertPlaylist(playlist);
        DatabaseManager.commitTransaction();
    }

    public void deletePlaylist(int playlistId) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        playlistDao.deletePlaylist(playlistId);
    }

    public ArrayList<PlaylistEntity> getAllPlaylists() {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        return playlistDao.getAllPlaylists();
    }

    public void updatePlaylist(PlaylistEntity playlist) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        playlistDao.updatePlaylist(playlist);
    }

    public void updateImage(PlaylistEntity playlist) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        playlistDao.updateImage(playlist);
    }

    public void updateImageAndCount(PlaylistEntity playlist) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        playlistDao.updateImageAndCount(playlist);
    }

    public void updateCount(PlaylistEntity playlist) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        playlistDao.updateCount(playlist);
    }

    public boolean playlistExists(String name) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        return playlistDao.playlistExists(name);
    }

    /**
     * Passes on the DAO's entity even when no row has this id, so callers must check its fields.
     */
    public PlaylistEntity getPlaylist(int playlistId){
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        return playlistDao.findPlaylist(playlistId);
    }
}
