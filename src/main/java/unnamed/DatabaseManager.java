/*
 * Keeps one process-wide writable SQLite handle, opened lazily by getDatabase through an inner
 * open helper that creates the playlist, join and video tables when the database is first created.
 * The repositories call getDatabase first; beginTransaction and commitTransaction then act on that
 * same static handle.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

    private static SQLiteDatabase database;
    private static SQLiteOpenHelper helper;

    /**
     * Reopens when no handle exists or the last one was closed. On failure the error is only
     * printed, and the previous handle, which may be null or closed, is returned.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            try {
                helper = new DatabaseHelper(context);
                database = helper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Does nothing unless getDatabase has already produced an open handle, so callers get neither
     * a transaction nor an error.
     */
    public static void beginTransaction() {
        if (database != null) {
            if (database.isOpen()) {
                database.beginTransaction();
            }
        }
    }

    public static void commitTransaction() {
        if (database != null) {
            if (database.isOpen()) {
                // Marking success before endTransaction makes the end commit the work instead of
                // rolling it back.
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "vData", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            PlaylistDao.createTable(database);
            PlaylistSongDao.createTable(database);
            VideoDao.createTable(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }
    }
}
