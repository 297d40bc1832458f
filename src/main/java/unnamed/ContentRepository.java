/*
 * Pages through the signed-in account's home feed, playlist items, playlists and subscriptions.
 * Each list kind pairs a first-page method, which builds a request, stores it in a field and reads
 * page one, with a more-method that reruns that stored request with the saved page token. The
 * token and total are shared by all kinds, so a more-method must follow the first-page method of
 * the same kind on the same instance, with no other list read in between. Failures are caught and
 * printed: reads return empty or partial lists, and writes fail silently apart from removeVideo's
 * false.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ActivityListResponse;
import com.google.api.services.youtube.model.ChannelContentDetails;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.PlaylistSnippet;
import com.google.api.services.youtube.model.PlaylistStatus;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.music.foryt3.object.ChannelObject;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

/**
 * The signed-in account's lists and playlists. The client and the account actions (subscribe,
 * ratings, comments) are YouTubeHelper's. Lists page by 20 like YouTubeService; the details of
 * videos and channels come from YouTubeService's fill methods. The list calls do network I/O and
 * must run off the main thread; savePlaylist, updatePlaylist and addVideoToPlaylist start their
 * own thread.
 */
public class ContentRepository extends YouTubeHelper {

    /**
     * Fills in the details of the id-only video and channel lists built here.
     */
    private final YouTubeService service;
    /**
     * Built by the first-page methods and reused by the more-methods, so later pages keep the same
     * query and only the page token changes.
     */
    private YouTube.Activities.List activitiesRequest;
    private YouTube.PlaylistItems.List playlistItemsRequest;
    private YouTube.Playlists.List playlistsRequest;
    private YouTube.Subscriptions.List subscriptionsRequest;
    /**
     * Token and total of the last page of any kind; each screen uses its own instance.
     */
    private String nextPageToken = null;
    /**
     * The total reported by the last page read, which can exceed the items loaded so far; 0 until
     * a read succeeds.
     */
    private int totalResults = 0;

    public ContentRepository(Context context) {
        super(context);
        service = new YouTubeService(context);
    }

    public int getTotalCount() {
        // Reflects whichever list kind this instance read last.
        return totalResults;
    }

    /**
     * Uploads from the account's home feed.
     */
    public ArrayList<VideoObject> getWhatToWatchVideos() {
        // Called before each use of the inherited youtube client.
        initYouTube();
        try {
            // Home feed, contentDetails only, 20 per page; if building throws, the read below runs
            // whatever request the field already held.
            activitiesRequest = youtube.activities().list("contentDetails").setHome(true).setMaxResults(20L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null page token asks for the first page.
        return readActivities(null);
    }

    public ArrayList<VideoObject> getMoreWhatToWatchVideos() {
        // No token means nothing has been read yet or the last page was reached, so no request is
        // sent.
        if (nextPageToken == null) {
            return new ArrayList<VideoObject>();
        }
        return readActivities(nextPageToken);
    }

    private ArrayList<VideoObject> readActivities(String pageToken) {
        ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
        try {
            // setPageToken changes the stored request itself, so each call replaces the token used
            // before.
            ActivityListResponse response = activitiesRequest.setPageToken(pageToken).execute();
            // Overwrites the shared paging state; a null next token marks the last page.
            nextPageToken = response.getNextPageToken();
            totalResults = response.getPageInfo().getTotalResults();
            for (com.google.api.services.youtube.model.Activity activity : response.getItems()) {
                // Only upload activities carry a video, so a page of 20 activities with 5 of other
                // kinds yields 15 videos.
                if (activity.getContentDetails() != null && activity.getContentDetails().getUpload() != null) {
                    VideoObject video = new VideoObject();
                    video.setId(activity.getContentDetails().getUpload().getVideoId());
                    videos.add(video);
                }
            }
            // If the detail fill throws, the id-only list collected above is returned instead.
            videos = service.fillVideoDetails(videos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videos;
    }

    public ArrayList<VideoObject> getUploadedVideos() {
        // When the channel lookup fails, the uploads id is passed on as null.
        return getVideos(getRelatedPlaylists().getUploads());
    }

    public ArrayList<VideoObject> getLikedVideos() {
        return getVideos(getRelatedPlaylists().getLikes());
    }

    private ChannelContentDetails.RelatedPlaylists getRelatedPlaylists() {
        initYouTube();
        try {
            // Takes the first channel of the account; an account with none throws here and lands
            // in the catch.
            return youtube.channels().list("contentDetails").setMine(true).execute()
                    .getItems().get(0).getContentDetails().getRelatedPlaylists();
        } catch (Exception e) {
            e.printStackTrace();
            // An empty RelatedPlaylists leaves its ids unset, so callers get a null playlist id.
            return new ChannelContentDetails.RelatedPlaylists();
        }
    }

    /**
     * The playlist's videos, with their playlist item ids (removeVideo needs them).
     */
    public ArrayList<VideoObject> getVideos(String playlistId) {
        initYouTube();
        try {
            // The snippet part carries the title, the video's resource id and the item id.
            playlistItemsRequest = youtube.playlistItems().list("snippet").setPlaylistId(playlistId).setMaxResults(20L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readPlaylistItems(null);
    }

    public ArrayList<VideoObject> getMoreVideos() {
        if (nextPageToken == null) {
            return new ArrayList<VideoObject>();
        }
        return readPlaylistItems(nextPageToken);
    }

    private ArrayList<VideoObject> readPlaylistItems(String pageToken) {
        ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
        try {
            PlaylistItemListResponse response = playlistItemsRequest.setPageToken(pageToken).execute();
            nextPageToken = response.getNextPageToken();
            totalResults = response.getPageInfo().getTotalResults();
            for (PlaylistItem item : response.getItems()) {
                VideoObject video = new VideoObject();
                video.setId(item.getSnippet().getResourceId().getVideoId());
                video.setTitle(item.getSnippet().getTitle());
                // The item id differs from the video id and is the handle removeVideo deletes by.
                video.setPlaylistItemId(item.getId());
                videos.add(video);
            }
            videos = service.fillVideoDetails(videos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videos;
    }

    /**
     * Removes the entry by its playlist item id.
     */
    public boolean removeVideo(VideoObject video) {
        initYouTube();
        try {
            // Returns true only when the delete finished without an exception.
            youtube.playlistItems().delete(video.getPlaylistItemId()).execute();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void addVideoToPlaylist(final String playlistId, final VideoObject video) {
        // Runs on its own thread, so the caller gets no result, and unlike savePlaylist no reload
        // broadcast follows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initYouTube();
                try {
                    ResourceId resourceId = new ResourceId().setKind("youtube#video").setVideoId(video.getId());
                    // The insert needs the playlist id in the snippet and a resource id of kind
                    // youtube#video naming the video.
                    PlaylistItem item = new PlaylistItem().setSnippet(new PlaylistItemSnippet().setPlaylistId(playlistId).setResourceId(resourceId));
                    youtube.playlistItems().insert("snippet", item).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The account's playlists as Playlist2: id = playlist id, name = title, count = item
     * count, thumbnailUrl = image URL, private = privacy status.
     */
    public ArrayList<Playlist2> fetchPlaylists() {
        initYouTube();
        try {
            // The three parts supply the title and thumbnail, the item count and the privacy read
            // below.
            playlistsRequest = youtube.playlists().list("snippet,contentDetails,status").setMine(true).setMaxResults(20L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readPlaylists(null);
    }

    public ArrayList<Playlist2> fetchMorePlaylists() {
        if (nextPageToken == null) {
            return new ArrayList<Playlist2>();
        }
        return readPlaylists(nextPageToken);
    }

    private ArrayList<Playlist2> readPlaylists(String pageToken) {
        ArrayList<Playlist2> playlists = new ArrayList<Playlist2>();
        try {
            PlaylistListResponse response = playlistsRequest.setPageToken(pageToken).execute();
            nextPageToken = response.getNextPageToken();
            totalResults = response.getPageInfo().getTotalResults();
            for (Playlist item : response.getItems()) {
                Playlist2 playlist = new Playlist2();
                playlist.setId(item.getId());
                playlist.setName(item.getSnippet().getTitle());
                // The Long item count is narrowed to int.
                playlist.setCount(item.getContentDetails().getItemCount().intValue());
                // Only "private" sets the flag; any other status reads as not private.
                playlist.setPrivate("private".equals(item.getStatus().getPrivacyStatus()));
                // A playlist without a medium thumbnail throws here, which ends the page but keeps
                // the playlists already added.
                playlist.setThumbnailUrl(item.getSnippet().getThumbnails().getMedium().getUrl());
                playlists.add(playlist);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playlists;
    }

    public void savePlaylist(final Playlist2 playlist) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initYouTube();
                try {
                    // Creates a playlist from title and privacy only; the new id is not read back.
                    youtube.playlists().insert("snippet,status", toPlaylist(playlist)).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent after the attempt whether it succeeded or not, so listeners reload either
                // way.
                context.sendBroadcast(new Intent("action.music.ytfor.reload.youtube.playlist"));
            }
        }).start();
    }

    public void updatePlaylist(final Playlist2 playlist) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initYouTube();
                try {
                    // setId targets the existing playlist, whose snippet and status are replaced
                    // by this title and privacy.
                    youtube.playlists().update("snippet,status", toPlaylist(playlist).setId(playlist.getId())).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                context.sendBroadcast(new Intent("action.music.ytfor.reload.youtube.playlist"));
            }
        }).start();
    }

    private Playlist toPlaylist(Playlist2 playlist) {
        // isPrivate true becomes "private", false becomes "public"; no other status is written.
        return new Playlist()
                .setSnippet(new PlaylistSnippet().setTitle(playlist.getName()))
                .setStatus(new PlaylistStatus().setPrivacyStatus(playlist.isPrivate() ? "private" : "public"));
    }

    /**
     * Runs on the caller's thread and sends no reload broadcast.
     */
    public void removePlaylists(ArrayList<Playlist2> playlists) {
        initYouTube();
        for (Playlist2 playlist : playlists) {
            // Each delete has its own try, so one failure does not stop the rest.
            try {
                youtube.playlists().delete(playlist.getId()).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The account's subscribed channels, detailed by YouTubeService.fillChannelDetails.
     */
    public ArrayList<ChannelObject> getSubscriptions() {
        initYouTube();
        try {
            // The snippet holds the subscribed channel's id in its resource id.
            subscriptionsRequest = youtube.subscriptions().list("snippet").setMine(true).setMaxResults(20L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readSubscriptions(null);
    }

    public ArrayList<ChannelObject> getMoreSubscriptions() {
        if (nextPageToken == null) {
            return new ArrayList<ChannelObject>();
        }
        return readSubscriptions(nextPageToken);
    }

    private ArrayList<ChannelObject> readSubscriptions(String pageToken) {
        ArrayList<ChannelObject> channels = new ArrayList<ChannelObject>();
        try {
            SubscriptionListResponse response = subscriptionsRequest.setPageToken(pageToken).execute();
            nextPageToken = response.getNextPageToken();
            totalResults = response.getPageInfo().getTotalResults();
            for (Subscription subscription : response.getItems()) {
                ChannelObject channel = new ChannelObject();
                // Only the channel id is set here; fillChannelDetails adds the rest.
                channel.setChannelId(subscription.getSnippet().getResourceId().getChannelId());
                channels.add(channel);
            }
            // If the fill throws, the id-only channels are returned.
            channels = service.fillChannelDetails(channels);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channels;
    }
}
