/*
 * Stores links between playlists and videos in joinTable, a two-column table with no key. Each
 * pair is kept unique by query conditions rather than by constraints. The playlist id is written
 * into the SQL text, and the song id is passed as a bound argument.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PlaylistSongDao {
    private final SQLiteDatabase database;

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(
                "Create Table joinTable(" +
                        "playlistId integer," +
                        "songId text" +
                        ")"
        );
    }

    public PlaylistSongDao(SQLiteDatabase database) {
        this.database = database;
    }


    public void addSongToPlaylist(PlaylistVideo playlistSong) {
        // Inserts the pair only if it is not stored yet
        String query = "INSERT INTO joinTable SELECT " + playlistSong.getPlaylistId() + ", ? WHERE NOT EXISTS(SELECT * FROM joinTable WHERE playlistId = " + playlistSong.getPlaylistId() + " AND songId = ?)";
        String songId = String.valueOf(playlistSong.getVideoId());
        // The same song id fills both placeholders: first as the value to insert, then in the
        // existence check. getVideoId is turned into text so it compares with the text songId
        // column.
        database.execSQL(query, new Object[]{songId, songId});
    }


    /**
     * Deletes every row for this pair, and any exception is silently swallowed.
     */
    public void removeSongFromPlaylist(PlaylistVideo playlistSong) {
        try {
            database.delete("joinTable", "playlistId = " + playlistSong.getPlaylistId() + " AND songId = ?", new String[]{String.valueOf(playlistSong.getVideoId())});
        } catch (Exception e) {}
    }


    /**
     * getCount runs the query, and any matching row gives true.
     */
    public boolean containsSong(int playlistId, String songId) {
        String query = "SELECT * FROM joinTable WHERE playlistId = " + playlistId + " AND songId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(songId)});
        boolean found = (cursor != null && cursor.getCount() > 0);
        if (cursor != null) {
            cursor.close();
        }
        return found;
    }
}
