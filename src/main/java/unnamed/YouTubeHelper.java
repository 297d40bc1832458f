/*
 * Wraps the YouTube Data API client for one user: commenting, finding, adding and removing channel
 * subscriptions, and reading and changing a video's rating. When AppPreferences reports a login,
 * initYouTube builds the client with the stored access token as a bearer credential; otherwise it
 * uses an initializer that adds nothing. Every operation calls initYouTube again, so each request
 * uses the token stored at that moment. Operations run blocking execute calls and catch failures;
 * the boolean ones report failure as false, and results are written back into the VideoObject they
 * were given.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadSnippet;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.google.api.services.youtube.model.SubscriptionSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoGetRatingResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoRating;
import com.music.foryt3.object.VideoObject;

import java.io.IOException;
import java.util.List;

public class YouTubeHelper {

    /**
     * Shared by every client that initYouTube builds.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    YouTube youtube;
    private String pendingText = "";
    private int pendingCount = 0;
    public int retryCount = 0;
    Context context;
    AppPreferences account;



    public YouTubeHelper(Context context) {
        this.context = context;
        account = new AppPreferences(context);
        initYouTube();
    }

    /**
     * Replaces the youtube field with a new client each call; logged in, requests carry the access
     * token in the Authorization header, otherwise they go out unauthenticated.
     */
    public void initYouTube() {
        if (account.isLoggedIn()) {
            Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(account.getAccessToken());
            youtube = new YouTube.Builder(transport, jsonFactory, credential).setRootUrl(ApiEndpoints.url("https://www.googleapis.com/")).setApplicationName("MusicVideoTube").build();
        }else{
            youtube = new YouTube.Builder(transport, jsonFactory, new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest httpRequest) throws IOException {
                }
            }).setRootUrl(ApiEndpoints.url("https://www.googleapis.com/")).setApplicationName("MusicTube").build();
        }
    }


    /**
     * Returns true only when the inserted comment comes back with the same text.
     */
    public boolean postComment(String videoId, String text) {

        initYouTube();

        boolean success = false;
        try {

            // The request body nests the text in a CommentSnippet inside a top-level Comment,
            // which sits in a CommentThreadSnippet with the video id.
            CommentSnippet commentSnippet = new CommentSnippet();
            commentSnippet.setTextOriginal(text);
            Comment topLevelComment = new Comment();
            topLevelComment.setSnippet(commentSnippet);
            CommentThreadSnippet commentThreadSnippet = new CommentThreadSnippet();
            commentThreadSnippet.setTopLevelComment(topLevelComment);
            commentThreadSnippet.setVideoId(videoId);
            CommentThread commentThread = new CommentThread();
            commentThread.setSnippet(commentThreadSnippet);

            YouTube.CommentThreads.Insert commentThreadsInsertRequest =  youtube.commentThreads().insert("snippet",commentThread);
            CommentThread response = commentThreadsInsertRequest.execute();

            CommentSnippet snippet = response.getSnippet().getTopLevelComment().getSnippet();

           try{
            // Sleeps four seconds on the calling thread after the insert returns, before the check
            // below.
            Thread.sleep(4000);
           }catch (Exception e){
                e.printStackTrace();
            }

            // Success needs the text the server returned to equal the posted text once both are
            // trimmed; any exception, including a missing snippet, gives false.
            success = snippet.getTextOriginal().trim().equals(text.trim());

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Looks up the user's subscription to the channel whose id is held in video.getChannelId().
     * On a match, the subscription id is stored with setSubscriptionId; unsubscribe expects that id. Returns
     * true if at least one subscription comes back.
     */
    public boolean loadSubscriptions(VideoObject video) {

        initYouTube();

        boolean success = false;
        try {
            YouTube.Subscriptions.List  request = youtube.subscriptions().list("snippet");
            // Limits the listing to the user's own subscriptions to the video's channel.
            request.setMine(true);
            request.setForChannelId(video.getChannelId());
            SubscriptionListResponse response = request.execute();
            if(response!=null && response.getItems().size()>0) {
                // With several items each id is stored in turn, so the last one is kept.
                for (Subscription subscription : response.getItems()) {
                    success = true;
                    try {
                        video.setSubscriptionId(subscription.getId());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * A "subscriptionDuplicate" error counts as success, but in that case setSubscriptionId is not called and
     * the stored id stays as it was.
     */
    public boolean subscribe(VideoObject video) {

        initYouTube();

        boolean success = false;
        Log.e("YouTubeHelper", "addSubsciptions----> : " + video.getChannelId());
        try {

            // Builds the resource for the channel to subscribe to, marked with the youtube#channel
            // kind.
            ResourceId resourceId = new ResourceId();
            resourceId.setChannelId(video.getChannelId());
            resourceId.setKind("youtube#channel");

            SubscriptionSnippet subscriptionSnippet = new SubscriptionSnippet();
            subscriptionSnippet.setResourceId(resourceId);

            Subscription subscription = new Subscription();
            subscription.setSnippet(subscriptionSnippet);

            YouTube.Subscriptions.Insert  subscriptionInsert =  youtube.subscriptions()
                    .insert("snippet,contentDetails", subscription);

            Subscription returnedSubscription = subscriptionInsert.execute();

            if (returnedSubscription != null) {
                try {
                    // The returned id is stored before the channel check, so it is kept even when
                    // success stays false.
                    video.setSubscriptionId(returnedSubscription.getId());
                }catch (Exception e){
                    e.printStackTrace();
                }
               // Success needs the returned subscription to point at the same channel id that was
               // sent.
               if (returnedSubscription.getSnippet().getResourceId().getChannelId().equals(video.getChannelId())) {
                   success = true;
               }
            }

        }catch (GoogleJsonResponseException jserror){
            jserror.printStackTrace();
            // String.valueOf turns a null message into "null", so a missing message counts as
            // failure rather than throwing.
            success = String.valueOf(jserror.getMessage()).contains("subscriptionDuplicate");
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }catch (Throwable t){
            t.printStackTrace();
            success = false;
        }

        return success;
    }


    /**
     * Takes a subscription id, such as the one stored by setSubscriptionId, not a channel id.
     */
    public boolean unsubscribe(String id) {

        boolean success = false;

        initYouTube();

        try {
            // Any exception, including API error responses, ends in false; no response body is
            // checked on success.
            YouTube.Subscriptions.Delete deleteRequest =  youtube.subscriptions()
                    .delete(id);
            deleteRequest.execute();
            success = true;
        }catch (GoogleJsonResponseException jserror){
            jserror.printStackTrace();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }catch (Throwable t){
            t.printStackTrace();
            success = false;
        }

        return success;
    }


    /**
     * Runs without a return value; errors are only logged.
     */
    public void loadRating(VideoObject video) {

        initYouTube();
        try {
            // Asks for the current user's rating of this one video.
            YouTube.Videos.GetRating ratingRequest = youtube.videos().getRating(video.getId());
            VideoGetRatingResponse response = ratingRequest.execute();
            if(response!=null && response.getItems().size()>0) {
                for (VideoRating rating : response.getItems()) {
                    // Stores the rating value in the video's status, which likeVideo and
                    // dislikeVideo compare with "none", "like" and "dislike"; on failure the
                    // status stays as it was.
                    video.setStatus(rating.getRating());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean likeVideo(VideoObject video){

        // Toggles the like: none/dislike become like, like becomes none

        boolean success = false;

        initYouTube();

        String rating = "";
        // The new like count is worked out locally: status like with count 10 sends rating none
        // and stores 9, while none or dislike with 10 sends like and stores 11.
        long count = video.getLikeCount();
        if(video.getStatus().equals("none")){
            rating = "like";
            count++;
        }else if (video.getStatus().equals("dislike")){
            rating = "like";
            count++;
        }else if (video.getStatus().equals("like")){
            rating = "none";
            count--;
        }

        try {
            // Rates first, then reads the statistics back; status and like count change only if
            // both calls succeed, while the dislike count comes from the server.
            youtube.videos().rate(video.getId(), rating).execute();
            YouTube.Videos.List videoRequest = youtube.videos().list(
                    "statistics");
            videoRequest.setId(video.getId());
            VideoListResponse listResponse = videoRequest.execute();
            List<Video> videoList = listResponse.getItems();
            // The loop body runs once per returned video, so an empty list leaves the video
            // unchanged yet still reports success.
            for (Video vid:videoList){
                video.setStatus(rating);
                video.setLikeCount(count);
                video.setDislikeCount(vid.getStatistics().getDislikeCount().intValue());
            }
            success = true;

        }catch (Exception e){
            e.printStackTrace();
            success = false;
        }

        return success;

    }

    /**
     * Toggles the dislike: none and like become dislike, dislike becomes none.
     */
    public boolean dislikeVideo(VideoObject video){

        boolean success = false;

        initYouTube();

        String rating = "";
        // Only removing a like lowers the like count: status like with count 10 sends dislike and
        // stores 9; the other cases keep 10.
        long count = video.getLikeCount();
        if(video.getStatus().equals("none")){
            rating = "dislike";
        }else if (video.getStatus().equals("dislike")){

            rating = "none";
        }else if (video.getStatus().equals("like")){

            count--;
            rating = "dislike";
        }

        try {
            // Same rate-then-read sequence as likeVideo, with the dislike count taken from the
            // returned statistics.
            youtube.videos().rate(video.getId(), rating).execute();
            YouTube.Videos.List videoRequest = youtube.videos().list(
                    "statistics");
            videoRequest.setId(video.getId());
            VideoListResponse listResponse = videoRequest.execute();
            List<Video> videoList = listResponse.getItems();

            for (Video vid:videoList){
                video.setStatus(rating);
                video.setLikeCount(count);
                video.setDislikeCount(vid.getStatistics().getDislikeCount().intValue());
            }
            success = true;

        }catch (Exception e){
            e.printStackTrace();
            success = false;
        }

        return success;


    }
}
