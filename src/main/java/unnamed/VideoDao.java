/*
 * Maps VideoObject instances to rows of VideoTable, keyed by the text ytId, and reads them back
 * for favorites, history, cached ids and playlist contents. Each full-row reader builds objects
 * from fixed cursor indexes 1 to 11 that follow createTable's column order and skip Id at index 0,
 * so the column list and those indexes must change together. The favorite and history columns
 * serve both as filters, where a value above zero means the video is included, and as sort keys.
 * Lookups by id match substrings with LIKE. Read errors are swallowed and give partial or empty
 * lists.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class VideoDao {
    private final SQLiteDatabase database;
    Context context;

    /**
     * ytId is the only unique column, so it is the key that the update methods and insertVideo's
     * CONFLICT_IGNORE work against.
     */
    public static void createTable(SQLiteDatabase database) {
        database.execSQL(
                "Create Table VideoTable(" +
                        "Id INTEGER ," +
                        "name text," +
                        "author text," +
                        "Image text," +
                        "ytId text PRIMARY KEY," +
                        "favorite integer," +
                        "history integer," +
                        "duration integer," +
                        "ViewCount integer," +
                        "date text," +
                        "path text," +
                        "cache integer" +
                        ")"
        );
    }

    public VideoDao(SQLiteDatabase database, Context context) {
        this.database = database;
        this.context = context;
    }

    /**
     * Column mapping: libraryOrder goes to favorite, historyOrder to history, duration to duration,
     * viewCount to ViewCount, publishedAt to date, localPath to path and cached to cache.
     * Id is never written. If a row with this ytId already exists, it is kept unchanged and -1 is
     * returned. Use the update methods to change it.
     */
    public long insertVideo(VideoObject video) {
        ContentValues values = new ContentValues();
        values.put("name", video.getTitle());
        values.put("author", video.getChannelName());
        values.put("Image", video.getThumbnailUrl());
        values.put("ytId", video.getId());
        values.put("favorite", video.getLibraryOrder());
        values.put("history", video.getHistoryOrder());
        values.put("duration", video.getDuration());
        values.put("ViewCount", video.getViewCount());
        values.put("date", video.getPublishedAt());
        values.put("path", video.getLocalPath());
        values.put("cache", video.getCached());
        return database.insertWithOnConflict("VideoTable", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Returns rows with favorite above zero, largest value first. For example, stored values 3, 7
     * and 0 give the 7 row, then the 3 row, and the 0 row is left out.
     */
    public ArrayList<VideoObject> getFavorites() {
        ArrayList<VideoObject> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT * FROM VideoTable WHERE favorite > 0 ORDER BY favorite DESC";
            cursor = database.rawQuery(selectQuery, null);
            // moveToFirst returns false on an empty result, which skips the do-while and returns
            // an empty list.
            if (cursor.moveToFirst()) {
                do {
                    VideoObject video = new VideoObject();
                    // Index 0 (Id) is not read. Each later index follows the column order in
                    // createTable.
                    video.setTitle(cursor.getString(1));
                    video.setChannelName(cursor.getString(2));
                    video.setThumbnailUrl(cursor.getString(3));
                    video.setId(cursor.getString(4));
                    video.setLibraryOrder(cursor.getInt(5));
                    video.setHistoryOrder(cursor.getInt(6));
                    video.setDuration(cursor.getInt(7));
                    video.setViewCount(cursor.getLong(8));
                    video.setPublishedAt(cursor.getString(9));
                    video.setLocalPath(cursor.getString(10));
                    video.setCached(cursor.getInt(11));
                    result.add(video);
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
     * sortBy 0 orders by favorite, 1 by name ascending, 2 by name descending, 3 by the duration
     * column. Any other value leaves the query null, and the resulting
     * exception ends in the catch with an empty list.
     */
    public ArrayList<VideoObject> getFavoritesSorted(int sortBy) {
        ArrayList<VideoObject> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String selectQuery = null;
            if (sortBy == 0) {
                selectQuery = "SELECT * FROM VideoTable WHERE favorite > 0 ORDER BY favorite DESC";
            } else if (sortBy == 1) {
                selectQuery = "SELECT * FROM VideoTable WHERE favorite > 0 ORDER BY name ASC";
            } else if (sortBy == 2) {
                selectQuery = "SELECT * FROM VideoTable WHERE favorite > 0 ORDER BY name DESC";
            } else if (sortBy == 3) {
                // Sorts by the integer duration column, shortest first.
                selectQuery = "SELECT * FROM VideoTable WHERE favorite > 0 ORDER BY duration ASC";
            }
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject video = new VideoObject();
                    video.setTitle(cursor.getString(1));
                    video.setChannelName(cursor.getString(2));
                    video.setThumbnailUrl(cursor.getString(3));
                    video.setId(cursor.getString(4));
                    video.setLibraryOrder(cursor.getInt(5));
                    video.setHistoryOrder(cursor.getInt(6));
                    video.setDuration(cursor.getInt(7));
                    video.setViewCount(cursor.getLong(8));
                    video.setPublishedAt(cursor.getString(9));
                    video.setLocalPath(cursor.getString(10));
                    video.setCached(cursor.getInt(11));
                    result.add(video);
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
     * Selects only ytId, so each object carries only an id from index 0, and every other field
     * keeps VideoObject's defaults. Only rows whose cache is exactly 1 qualify, whereas
     * VideoRepository.isCached accepts any positive value.
     */
    public ArrayList<VideoObject> getCachedIds() {
        ArrayList<VideoObject> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT ytId FROM VideoTable WHERE cache = 1";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject video = new VideoObject();
                    video.setId(cursor.getString(0));
                    result.add(video);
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
     * Uses the same selection rule as getFavorites, applied to history: rows with history above
     * zero, largest first.
     */
    public ArrayList<VideoObject> getHistory() {
        ArrayList<VideoObject> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT * FROM VideoTable WHERE history > 0 ORDER BY history DESC";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject video = new VideoObject();
                    video.setTitle(cursor.getString(1));
                    video.setChannelName(cursor.getString(2));
                    video.setThumbnailUrl(cursor.getString(3));
                    video.setId(cursor.getString(4));
                    video.setLibraryOrder(cursor.getInt(5));
                    video.setHistoryOrder(cursor.getInt(6));
                    video.setDuration(cursor.getInt(7));
                    video.setViewCount(cursor.getLong(8));
                    video.setPublishedAt(cursor.getString(9));
                    video.setLocalPath(cursor.getString(10));
                    video.setCached(cursor.getInt(11));
                    result.add(video);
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
     * Joins each video to its joinTable rows for one playlist, matching the text ytId to the text
     * songId, so a video appears once for each matching link. The joined columns follow
     * VideoTable's twelve. Rows are sorted by VideoTable's Id, descending.
     */
    public ArrayList<VideoObject> getPlaylistVideos(int playlistId) {
        ArrayList<VideoObject> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT * FROM VideoTable INNER JOIN joinTable ON ytId = songId WHERE playlistId = " + playlistId + " ORDER BY Id DESC";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject video = new VideoObject();
                    video.setTitle(cursor.getString(1));
                    video.setChannelName(cursor.getString(2));
                    video.setThumbnailUrl(cursor.getString(3));
                    video.setId(cursor.getString(4));
                    video.setLibraryOrder(cursor.getInt(5));
                    video.setHistoryOrder(cursor.getInt(6));
                    video.setDuration(cursor.getInt(7));
                    video.setViewCount(cursor.getLong(8));
                    video.setPublishedAt(cursor.getString(9));
                    video.setLocalPath(cursor.getString(10));
                    video.setCached(cursor.getInt(11));
                    // Index 12 is the first joinTable column, its playlistId, which is always the
                    // value filtered on.
                    video.setLocalPlaylistId(cursor.getInt(12));
                    result.add(video);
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
     * Writes getHistoryOrder into history and returns the number of rows changed, 0 if the ytId is not
     * stored.
     */
    public int updateHistory(VideoObject video) {
        ContentValues values = new ContentValues();
        values.put("history", video.getHistoryOrder());
        return database.update("VideoTable", values, "ytId = ?", new String[]{String.valueOf(video.getId())});
    }

    /**
     * Writes getLocalPath into path and getCached into cache.
     */
    public int updateCache(VideoObject video) {
        ContentValues values = new ContentValues();
        values.put("path", video.getLocalPath());
        values.put("cache", video.getCached());
        return database.update("VideoTable", values, "ytId = ?", new String[]{String.valueOf(video.getId())});
    }

    /**
     * Writes getLibraryOrder into favorite and returns the number of rows changed. A value of 0 or
     * below removes the video from getFavorites without deleting the row.
     */
    public int updateFavorite(VideoObject video) {
        ContentValues values = new ContentValues();
        values.put("favorite", video.getLibraryOrder());
        return database.update("VideoTable", values, "ytId = ?", new String[]{String.valueOf(video.getId())});
    }

    /**
     * The % on both sides makes LIKE match any ytId that contains id, and the first such row fills
     * the object. In SQLite, LIKE ignores ASCII case, and an underscore in id matches any single
     * character. If nothing matches, the new VideoObject is returned unfilled.
     */
    public VideoObject findVideo(String id) {
        VideoObject video = new VideoObject();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT * FROM VideoTable where ytId like ?";
            cursor = database.rawQuery(selectQuery, new String[]{"%" + id + "%"});
            if (cursor.moveToFirst()) {
                video.setTitle(cursor.getString(1));
                video.setChannelName(cursor.getString(2));
                video.setThumbnailUrl(cursor.getString(3));
                video.setId(cursor.getString(4));
                video.setLibraryOrder(cursor.getInt(5));
                video.setHistoryOrder(cursor.getInt(6));
                video.setDuration(cursor.getInt(7));
                video.setViewCount(cursor.getLong(8));
                video.setPublishedAt(cursor.getString(9));
                video.setLocalPath(cursor.getString(10));
                video.setCached(cursor.getInt(11));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return video;
    }

    /**
     * Uses the same substring LIKE match as findVideo, so any ytId containing id counts as
     * present.
     */
    public boolean containsVideo(String id) {
        String selectQuery = "SELECT * FROM VideoTable where ytId like ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{"%" + id + "%"});
        boolean found = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return found;
    }


}
