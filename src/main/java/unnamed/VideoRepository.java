/*
 * Gives screens video storage operations tied to a Context. Each call gets the shared database
 * from DatabaseManager, wraps it in a new VideoDao and forwards the work. On top of the DAO it
 * adds derived checks: favorite and cached status read from a single looked-up row, and a reversed
 * playlist order. Only saveVideo runs inside a transaction.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class VideoRepository {
    private Context context;

    public VideoRepository(Context context) {
        this.context = context;
    }

    /**
     * The insert result is discarded, so callers cannot tell a new row from an ignored duplicate.
     */
    public void saveVideo(VideoObject video) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        DatabaseManager.beginTransaction();
        videoDao.insertVideo(video);
        DatabaseManager.commitTransaction();
    }

    public ArrayList<VideoObject> getFavorites() {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        return videoDao.getFavorites();
    }

    public ArrayList<VideoObject> getFavoritesSorted(int sortBy) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        return videoDao.getFavoritesSorted(sortBy);
    }

    public ArrayList<VideoObject> getHistory() {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        return videoDao.getHistory();
    }

    public ArrayList<VideoObject> getCachedIds() {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        return videoDao.getCachedIds();
    }

    /**
     * Reverses the DAO's Id-descending list into ascending order. For example, Ids 9, 5, 2 from
     * the DAO come back as 2, 5, 9.
     */
    public ArrayList<VideoObject> getPlaylistVideosReversed(int playlistId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        ArrayList<VideoObject> videos = videoDao.getPlaylistVideos(playlistId);
        ArrayList<VideoObject> result = new ArrayList<>();
        if (videos.size() > 0) {
            for (int i = videos.size() - 1; i >= 0; i--) {
                result.add(videos.get(i));
            }
        }
        return result;
    }

    public void updateHistory(VideoObject video) {
        new VideoDao(DatabaseManager.getDatabase(context), context).updateHistory(video);
    }

    public void updateFavorite(VideoObject video) {
        new VideoDao(DatabaseManager.getDatabase(context), context).updateFavorite(video);
    }

    public void updateCache(VideoObject video) {
        new VideoDao(DatabaseManager.getDatabase(context), context).updateCache(video);
    }


    /**
     * On a miss, findVideo returns an unfilled object, so an empty id stands for not found. A
     * positive libraryOrder then means the video is a favorite. Unlike isCached, there is no
     * exact-id comparison here.
     */
    public boolean isFavorite(String videoId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        VideoObject video = videoDao.findVideo(videoId);
        if (!TextUtils.isEmpty(video.getId()) && video.getLibraryOrder() > 0) {
            return true;
        }
        return false;
    }

    public boolean containsVideo(String videoId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        return videoDao.containsVideo(videoId);
    }

    /**
     * Requires a row whose id is exactly videoId, a stored path containing the app's music folder
     * segment, and a cache value above zero. The equals check keeps only an exact match from
     * findVideo's substring lookup. A found row must have a non-null path, or contains throws.
     */
    public boolean isCached(String videoId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        VideoObject video = videoDao.findVideo(videoId);
        // Cached only when the stored file lies in the app's music folder
        if (!TextUtils.isEmpty(video.getId()) && video.getId().equals(videoId) && video.getLocalPath().contains("/MusicForYT/") && video.getCached() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Behaves like findVideo: a substring match, and an unfilled object when nothing matches.
     */
    public VideoObject getVideo(String videoId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        return videoDao.findVideo(videoId);
    }
}
