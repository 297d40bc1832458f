/*
 * Reads and writes playlist rows in mPlaylistTable and reads their five columns back by position,
 * in the order createTable declares them. Every update matches rows by playlistId, not by the
 * autoincrement Id_Auto key. deletePlaylist also clears that playlist's links in joinTable, the
 * table PlaylistSongDao writes. The caller supplies the open database, and the DAO keeps no other
 * state.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PlaylistDao {
    private final SQLiteDatabase database;

    /**
     * This column order fixes cursor indexes 0 to 4 in getAllPlaylists and findPlaylist.
     * playlistId has no unique constraint, so several rows can share one value.
     */
    public static void createTable(SQLiteDatabase database) {
        database.execSQL(
                "Create Table mPlaylistTable(Id_Auto INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "playlistId integer," +
                        "Name text," +
                        "Image text," +
                        "countVideo integer" +
                        ")"
        );
    }


    public PlaylistDao(SQLiteDatabase database) {
        this.database = database;
    }


    /**
     * Removes the playlist row and then its song links, outside any transaction. An exception from
     * either delete is only printed, and a failure in the second leaves the first delete in place.
     */
    public void deletePlaylist(int id) {
        try {
            database.delete("mPlaylistTable", "playlistId = " + id, null);
            database.delete("joinTable", "playlistId = " + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the new row id, or -1 when SQLite ignores a conflict. The only unique column is
     * Id_Auto, which is not set here, so rows that repeat a playlistId or Name are still inserted.
     */
    public long insertPlaylist(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("Name", playlist.getName());
        values.put("Image", playlist.getImage());
        values.put("playlistId", playlist.getPlaylistId());
        values.put("countVideo", playlist.getCount());
        return database.insertWithOnConflict("mPlaylistTable", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }


    /**
     * Lists the highest playlistId first. If an exception occurs while reading, filling stops and
     * the rows collected so far are returned, which may be an empty list.
     */
    public ArrayList<PlaylistEntity> getAllPlaylists() {
        ArrayList<PlaylistEntity> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT * FROM mPlaylistTable ORDER BY playlistId DESC";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    PlaylistEntity playlist = new PlaylistEntity();
                    playlist.setIdAuto(cursor.getInt(0));
                    playlist.setPlaylistId(cursor.getInt(1));
                    playlist.setName(cursor.getString(2));
                    playlist.setImage(cursor.getString(3));
                    playlist.setCount(cursor.getInt(4));
                    result.add(playlist);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Returns how many rows had a matching playlistId, or 0 when none did. playlistId and Id_Auto
     * themselves are not changed.
     */
    public int updatePlaylist(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("Name", playlist.getName());
        values.put("Image", playlist.getImage());
        values.put("countVideo", playlist.getCount());
        return database.update("mPlaylistTable", values, "playlistId = ?", new String[]{String.valueOf(playlist.getPlaylistId())});
    }


    /**
     * Uses the same match rule as updatePlaylist but leaves Name as it is.
     */
    public int updateImageAndCount(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("Image", playlist.getImage());
        values.put("countVideo", playlist.getCount());
        return database.update("mPlaylistTable", values, "playlistId = ?", new String[]{String.valueOf(playlist.getPlaylistId())});
    }


    public int updateImage(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("Image", playlist.getImage());
        return database.update("mPlaylistTable", values, "playlistId = ?", new String[]{String.valueOf(playlist.getPlaylistId())});
    }


    public int updateCount(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("countVideo", playlist.getCount());
        return database.update("mPlaylistTable", values, "playlistId = ?", new String[]{String.valueOf(playlist.getPlaylistId())});
    }


    /**
     * Returns an entity even when no row matches; its fields then keep whatever PlaylistEntity's
     * constructor gives them. With duplicate playlistId values, the entity is filled from the
     * first row the cursor returns.
     */
    public PlaylistEntity findPlaylist(int id) {
        PlaylistEntity playlist = new PlaylistEntity();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT * FROM mPlaylistTable where playlistId = " + id;
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                playlist.setIdAuto(cursor.getInt(0));
                playlist.setPlaylistId(cursor.getInt(1));
                playlist.setName(cursor.getString(2));
                playlist.setImage(cursor.getString(3));
                playlist.setCount(cursor.getInt(4));
                cursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return playlist;
    }


    /**
     * Compares Name exactly, through a bound argument, with SQLite's default case-sensitive text
     * comparison. String.valueOf turns a null name into the text "null".
     */
    public boolean playlistExists(String name) {
        String selectQuery = "SELECT * FROM mPlaylistTable where Name = ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        boolean found = (cursor == null ? 0 : cursor.getCount()) > 0;
        if (cursor != null) {
            cursor.close();
        }
        return found;
    }
}
