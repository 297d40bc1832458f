package unnamed;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadListResponse;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.music.foryt3.object.ChannelObject;
import com.music.foryt3.object.VideoObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps YouTube Data API list calls for videos, channels, playlists and comments. Each first-page
 * call stores its request and next page token so the matching next call can fetch the following
 * page of 20, or 25 for comments.
 */
public class YouTubeService
{
	private static YouTube youtube;
	private YouTube.Search.List searchRequest;
	private YouTube.Playlists.List						playlistsRequest;
	private YouTube.PlaylistItems.List					playlistItemsRequest;
	private YouTube.CommentThreads.List					commentThreadsRequest;
	/**
	 * Holds the token from the latest first-page or next call of any kind. Search, playlist-item
	 * and channel-playlist paging all share it, so starting one kind of list resets where another
	 * kind would continue. Null after the last page: the next methods then return an empty list
	 * instead of asking for page 1 again.
	 */
	private String										nextPageToken		= "";
	private int											totalResults		= 0;
	/**
	 * Size of the last list returned by the methods that set it. searchChannels, searchPlaylists,
	 * getPlaylistItems and the channel-playlist calls leave it unchanged.
	 */
	public int											resultCount			= 0;
	public final long									pageSize			= 25;
	/**
	 * Kept apart from nextPageToken so that paging comments does not move the paging of search or
	 * playlist results.
	 */
	private String	nextCommentPageToken	= "";
	String	currentId = "";
	
	
	public int getTotalResults()
	{
		return totalResults;
	}
	
	public Context context;
	
	
	public void setResultCount(int count)
	{
		this.resultCount = count;
	}
	
	private static final HttpTransport httpTransport = new NetHttpTransport();
	private static final JsonFactory jsonFactory = new JacksonFactory();
	
	public YouTubeService(Context context){
		this.context=context;
		initYouTube();
	}
	
	
	/**
	 * Can be called repeatedly; only the first call builds the client.
	 */
	private static void initYouTube(){
		
		if (youtube == null) {
			// Built once and shared by all instances. The initializer adds nothing, and each
			// request carries the API key itself.
			youtube = new YouTube.Builder(httpTransport, jsonFactory,
				new HttpRequestInitializer() {
                    public void initialize(HttpRequest request)
						throws IOException {
					}}).setRootUrl(ApiEndpoints.url("https://www.googleapis.com/")).setApplicationName("MusicTube").build();
		}
	}
	
	public ArrayList<VideoObject> searchVideos(String query){
		ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
		initYouTube();
		try{
			searchRequest = youtube.search().list("id,snippet");
			searchRequest.setQ(query);
			searchRequest.setKey(ApiKeyProvider.getApiKey(context));
			searchRequest.setType("video");
			searchRequest.setVideoCategoryId("10");
			
			searchRequest.setMaxResults(20L);
			
			SearchListResponse localSearchListResponse = searchRequest.execute();
			this.nextPageToken = localSearchListResponse.getNextPageToken();
			this.totalResults = localSearchListResponse.getPageInfo().getTotalResults().intValue();
			
			List<SearchResult> localList = localSearchListResponse.getItems();
			if (localList != null){
				Iterator<SearchResult> iterator = localList.iterator();
				while (iterator.hasNext()){
					SearchResult localSearchResult = iterator.next();
					ResourceId localResourceId = localSearchResult.getId();
					// Filters by kind so only video results reach fillVideoDetails.
					if (localResourceId.getKind().equals("youtube#video")){
						VideoObject localVideo = new VideoObject();
						localVideo.setId(localResourceId.getVideoId());
						localVideo.setTitle(localSearchResult.getSnippet().getTitle());
						
						videos.add(localVideo);
					}
				}
			}
			
			// Details come from a second request. Titles from the search snippet are overwritten
			// there for every video the API returns.
			videos = fillVideoDetails(videos);
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Runs after failures too, so resultCount becomes 0 or the size of a partial list.
		setResultCount(videos.size());
		return videos;
	}
	public ArrayList<VideoObject> nextVideos()
	{
			ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
			if (nextPageToken == null)
				return videos;
			// Precondition: searchVideos, searchChannels, searchPlaylists or getRelatedVideos must
			// run first. With searchRequest still null this line throws outside the try, and the
			// exception reaches the caller.
			searchRequest.setPageToken(nextPageToken);
			try {
				SearchListResponse localSearchListResponse = searchRequest.execute();
				// totalResults is not touched here, so it still holds the total from the first
				// page.
				this.nextPageToken = localSearchListResponse.getNextPageToken();
				
				List<SearchResult> localList = localSearchListResponse.getItems();
				if (localList != null)
				{
					Iterator<SearchResult> iterator = localList.iterator();
					while (iterator.hasNext())
					{
						SearchResult localSearchResult = iterator.next();
						ResourceId localResourceId = localSearchResult.getId();
						if (localResourceId.getKind().equals("youtube#video"))
						{
							VideoObject localVideo = new VideoObject();
							localVideo.setId(localResourceId.getVideoId());
							localVideo.setTitle(localSearchResult.getSnippet().getTitle());
							videos.add(localVideo);
						}
					}
				}
				videos = fillVideoDetails(videos);
			} catch (IOException e) {
				e.printStackTrace();
			}
			setResultCount(videos.size());
			return videos;
	}
	
	public ArrayList<ChannelObject> searchChannels(String query)
	{
		ArrayList<ChannelObject> channels = new ArrayList<ChannelObject>();
		try {
			initYouTube();
			searchRequest = youtube.search().list("id,snippet");
			searchRequest.setQ(query);
			searchRequest.setKey(ApiKeyProvider.getApiKey(context));
			searchRequest.setType("channel");
			searchRequest.setMaxResults(20L);
			SearchListResponse localSearchListResponse = searchRequest.execute();
			this.nextPageToken = localSearchListResponse.getNextPageToken();
			this.totalResults = localSearchListResponse.getPageInfo().getTotalResults().intValue();
			List<SearchResult> localList = localSearchListResponse.getItems();
			if (localList != null)
			{
				Iterator<SearchResult> iterator = localList.iterator();
				ChannelObject localChannel=null;
				while (iterator.hasNext())
				{
					
					SearchResult localSearchResult = iterator.next();
					ResourceId localResourceId = localSearchResult.getId();
					if (localResourceId.getKind().equals("youtube#channel"))
					{
						localChannel = new ChannelObject();
						localChannel.setChannelId(localResourceId.getChannelId());
						try {
							localChannel.setTitle(localSearchResult.getSnippet().getTitle());
						}catch (Exception e) {
							e.printStackTrace();
						}
						channels.add(localChannel);
					}
					
				}
				// The details step only runs when the response had an item list. With a null list,
				// the empty list is returned as is.
				return fillChannelDetails(channels);
			}
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return channels;
	}
	
	public ArrayList<ChannelObject> nextChannels()
	{
		ArrayList<ChannelObject> channels = new ArrayList<ChannelObject>();
		if (nextPageToken == null)
			return channels;
		// Same precondition as nextVideos: a prior search must have built searchRequest.
		searchRequest.setPageToken(nextPageToken);
		
		try {
			SearchListResponse localSearchListResponse = searchRequest.execute();
			this.nextPageToken = localSearchListResponse.getNextPageToken();
			List<SearchResult> localList = localSearchListResponse.getItems();
			if (localList != null)
			{
				Iterator<SearchResult> iterator = localList.iterator();
				ChannelObject localChannel =null;
				while (iterator.hasNext())
				{
					
					SearchResult localSearchResult = iterator.next();
					ResourceId localResourceId = localSearchResult.getId();
					if (localResourceId.getKind().equals("youtube#channel"))
					{
						localChannel = new ChannelObject();
						localChannel.setChannelId(localResourceId.getChannelId());
						try {
							localChannel.setTitle(localSearchResult.getSnippet().getTitle());
						}catch (Exception e) {
							e.printStackTrace();
						}
						channels.add(localChannel);
					}
					
				}
				return fillChannelDetails(channels);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return channels;
	}
	
	public ArrayList<Playlist2> searchPlaylists(String query){
		ArrayList<Playlist2> playlists = new ArrayList<Playlist2>();
		try {
			initYouTube();
			searchRequest = youtube.search().list("id,snippet");
			searchRequest.setQ(query);
			searchRequest.setKey(ApiKeyProvider.getApiKey(context));
			searchRequest.setType("playlist");
			
			searchRequest.setMaxResults(20L);
			SearchListResponse localSearchListResponse = searchRequest.execute();
			this.nextPageToken = localSearchListResponse.getNextPageToken();
			this.totalResults = localSearchListResponse.getPageInfo().getTotalResults().intValue();
			Playlist2 localPlaylist = null;
			List<SearchResult> localList=localSearchListResponse.getItems();
			if (localList != null) {
				Iterator<SearchResult> iterator = localList.iterator();
				while (iterator.hasNext()) {
					ResourceId localResourceId = iterator.next().getId();
					if (localResourceId.getKind().equals("youtube#playlist")) {
						localPlaylist = new Playlist2();
						try {
							localPlaylist.setId(localResourceId.getPlaylistId());
						} catch (Exception e) {
							e.printStackTrace();
						}
						playlists.add(localPlaylist);
					}
				}
				// With a null item list, fillPlaylistDetails is skipped and the empty list is
				// returned.
				return fillPlaylistDetails(playlists);
			}
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return playlists;
	}
	
	public ArrayList<Playlist2> nextPlaylists() {
		ArrayList<Playlist2> playlists = new ArrayList<Playlist2>();
		if (nextPageToken == null)
			return playlists;
		searchRequest.setPageToken(nextPageToken);
		try {
			SearchListResponse localSearchListResponse = searchRequest.execute();
			this.nextPageToken = localSearchListResponse.getNextPageToken();
			Playlist2 localPlaylist;
			Iterator<SearchResult> iterator;
			List<SearchResult> localList=localSearchListResponse.getItems();
			if (localList != null) {
				iterator = localList.iterator();
				while (iterator.hasNext()) {
					ResourceId localResourceId = iterator.next().getId();
					if (localResourceId.getKind().equals("youtube#playlist")) {
						localPlaylist = new Playlist2();
						try {
							localPlaylist.setId(localResourceId.getPlaylistId());
						} catch (Exception e) {
							e.printStackTrace();
						}
						playlists.add(localPlaylist);
					}
				}
				return fillPlaylistDetails(playlists);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return playlists;
	}

	/**
	 * Unlike getPlaylistVideos, keeps every item whatever its kind, records the playlist item id,
	 * and leaves resultCount unchanged.
	 */
	public ArrayList<VideoObject> getPlaylistItems(String playlistId){
		initYouTube();
		ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
		try {
			playlistItemsRequest = youtube.playlistItems().list("snippet");
			playlistItemsRequest.setKey(ApiKeyProvider.getApiKey(context));
			playlistItemsRequest.setPlaylistId(playlistId);
			playlistItemsRequest.setFields("pageInfo,nextPageToken,items(id,snippet/title,snippet/resourceId)");
			playlistItemsRequest.setMaxResults(20L);
			PlaylistItemListResponse localPlaylistItemListResponse = playlistItemsRequest.execute();
			this.nextPageToken = localPlaylistItemListResponse.getNextPageToken();
			this.totalResults = localPlaylistItemListResponse.getPageInfo().getTotalResults().intValue();
			List<PlaylistItem> localList=localPlaylistItemListResponse.getItems();
			
			if (localList != null) {
				Iterator<PlaylistItem> iterator = localList.iterator();
				while (iterator.hasNext()) {
					PlaylistItem localPlaylistItem = iterator.next();
					VideoObject localVideo = new VideoObject();
					try {
						// A failure here leaves the video id unset, but the item is still added to
						// the list.
						localVideo.setId(localPlaylistItem.getSnippet().getResourceId().getVideoId());
					}catch (Exception e) {
						
					}
					try {
						localVideo.setPlaylistItemId(localPlaylistItem.getId());
					}catch (Exception e) {
						
					}
					videos.add(localVideo);
				}
				return fillVideoDetails(videos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return videos;
	}
	public ArrayList<VideoObject> nextPlaylistItems() 	{
			ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
			if (nextPageToken == null)
				return videos;
			try {
				playlistItemsRequest.setPageToken(nextPageToken);
				PlaylistItemListResponse localPlaylistItemListResponse = playlistItemsRequest.execute();
				this.nextPageToken = localPlaylistItemListResponse.getNextPageToken();
				List<PlaylistItem> localList = localPlaylistItemListResponse.getItems();
				
				if (localList != null) {
					for (PlaylistItem localPlaylistItem: localList) {
						VideoObject localVideo = new VideoObject();
						try {
							localVideo.setId(localPlaylistItem.getSnippet().getResourceId().getVideoId());
						}catch (Exception e) {
							
						}
						try {
							localVideo.setPlaylistItemId(localPlaylistItem.getId());
						}catch (Exception e) {
							
						}
						videos.add(localVideo);
					}
					return fillVideoDetails(videos);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return videos;
	}
	

	
	/**
	 * Keeps only items whose resource is a video, and updates resultCount on success.
	 */
	public ArrayList<VideoObject> getPlaylistVideos(String playlistId){
		initYouTube();
		ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
		try {
			playlistItemsRequest = youtube.playlistItems().list("snippet");
			playlistItemsRequest.setKey(ApiKeyProvider.getApiKey(context));
			playlistItemsRequest.setPlaylistId(playlistId);
			playlistItemsRequest.setFields("pageInfo,nextPageToken,items(id,snippet/title,snippet/resourceId)");
			playlistItemsRequest.setMaxResults(20L);
			PlaylistItemListResponse localPlaylistItemListResponse = playlistItemsRequest.execute();
			this.nextPageToken = localPlaylistItemListResponse.getNextPageToken();
			this.totalResults = localPlaylistItemListResponse.getPageInfo().getTotalResults().intValue();
			List<PlaylistItem> localList = localPlaylistItemListResponse.getItems();
			if (localList != null) {
				Iterator<PlaylistItem> iterator = localList.iterator();
				while (iterator.hasNext()) {
					PlaylistItem localPlaylistItem = iterator.next();
					ResourceId localResourceId = localPlaylistItem.getSnippet().getResourceId();
					VideoObject localVideo;
					// An item without a snippet or resource id throws here. The outer catch then
					// returns the videos collected so far, without details.
					if (localResourceId.getKind().equals("youtube#video")) {
						localVideo = new VideoObject();
						localVideo.setId(localResourceId.getVideoId());
						localVideo.setTitle(localPlaylistItem.getSnippet().getTitle());
						videos.add(localVideo);
					}
				}
				videos=fillVideoDetails(videos);
				
				this.setResultCount(videos.size());
				return videos;
			}
			} catch (Exception e) {
			e.printStackTrace();
		}
		return videos;
	}

	public ArrayList<VideoObject> nextPlaylistVideos() {
		ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
		if (nextPageToken == null)
			return videos;
		try {
			playlistItemsRequest.setPageToken(nextPageToken);
			PlaylistItemListResponse localPlaylistItemListResponse = playlistItemsRequest.execute();
			this.nextPageToken = localPlaylistItemListResponse.getNextPageToken();
			List<PlaylistItem> localList = localPlaylistItemListResponse.getItems();
			if (localList != null) {
				for (PlaylistItem localPlaylistItem: localList) {
					ResourceId localResourceId = localPlaylistItem.getSnippet().getResourceId();
					VideoObject localVideo;
					if (localResourceId.getKind().equals("youtube#video")) {
						localVideo = new VideoObject();
						localVideo.setId(localResourceId.getVideoId());
						localVideo.setTitle(localPlaylistItem.getSnippet().getTitle());
						videos.add(localVideo);
					}
				}
				
				videos = fillVideoDetails(videos);
				
				setResultCount(videos.size());
				return videos;
			}
			} catch (Exception e) {
			e.printStackTrace();
		}
		return videos;
	}

	
	public ArrayList<VideoObject> fillVideoDetails(ArrayList<VideoObject> videos){
		
		try {
			initYouTube();
			YouTube.Videos.List localVideosList =youtube.videos().list("id,snippet,statistics,contentDetails");
			localVideosList.setKey(ApiKeyProvider.getApiKey(context));
			String ids="";
			for(int i=0;i<videos.size();i++){
				// Builds a comma-joined id list with a trailing comma, e.g. ids "a1" and "b2" give
				// "a1,b2,". An empty input list gives an empty id string.
				ids+=videos.get(i).getId()+",";
			}
			localVideosList.setId(ids);
			localVideosList.setFields("items(id,snippet,statistics,contentDetails)");
			// 20 matches the page size of the list calls, so one request covers one page of ids.
			localVideosList.setMaxResults(20L);
			VideoListResponse localVideoListResponse = localVideosList.execute();
			List<Video> localList = localVideoListResponse.getItems();
			if ((localList != null) && (localList.size() > 0)) {
				for(int i=0;i<localList.size();i++){
					Video localVideo = localList.get(i);
					
					for(int j=0;j<videos.size();j++){
						// Each returned item is matched back to the input entry with the same id.
						// The input list keeps its own order, and entries the API did not return
						// keep only the id and title set earlier. The break after a match means
						// that with duplicate ids only the first entry gets filled.
						if(!videos.get(j).getId().equals(localVideo.getId())){
							continue;
						}
						try {
							videos.get(j).setId(localVideo.getId());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							videos.get(j).setChannelName(localVideo.getSnippet().getChannelTitle());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							videos.get(j).setTitle(localVideo.getSnippet().getTitle());
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							videos.get(j).setThumbnailUrl(localVideo.getSnippet().getThumbnails().getMedium().getUrl().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							videos.get(j).setLargeThumbnailUrl(localVideo.getSnippet().getThumbnails().getMaxres().getUrl().toString());
						} catch (Exception e) {
							// Falls back to the medium thumbnail when there is no maxres one. If
							// medium is missing too, this call throws outside any inner catch. The
							// outer catch then ends the whole loop, and later videos stay
							// unfilled.
							videos.get(j).setLargeThumbnailUrl(localVideo.getSnippet().getThumbnails().getMedium().getUrl().toString());
						}
						
						try {
							videos.get(j).setDuration(NumberFormatter.parseDuration(localVideo.getContentDetails().getDuration()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							videos.get(j).setViewCount(localVideo.getStatistics().getViewCount().longValue());
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							videos.get(j).setPublishedAt(localVideo.getSnippet().getPublishedAt().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							videos.get(j).setChannelId(localVideo.getSnippet().getChannelId());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							AppUtils.updateVideo(videos.get(j));
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}
		} catch (GoogleJsonResponseException e) {
			// Only logs the service error code and message. The list is still returned, with the
			// fields filled so far.
			System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
				+ e.getDetails().getMessage());
		} catch (IOException e) {
			System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Returns the input list itself, filled in place. On a failure it comes back with whatever
		// fields were set before the failure.
		return videos;
	}

	private ArrayList<Playlist2> fillPlaylistDetails(ArrayList<Playlist2> playlists){
		ArrayList<Playlist2> filled = new ArrayList<Playlist2>();
		try {
			initYouTube();
			YouTube.Playlists.List localVideosList =youtube.playlists().list("id,snippet,contentDetails");
			localVideosList.setKey(ApiKeyProvider.getApiKey(context));
			String ids="";
			for(int i=0;i<playlists.size();i++){
				ids+=playlists.get(i).getId()+",";
			}
			localVideosList.setId(ids);
			localVideosList.setFields("items(id,snippet,contentDetails)");
			localVideosList.setMaxResults(20L);
			PlaylistListResponse playlistListResponse = localVideosList.execute();
			List<Playlist> list = playlistListResponse.getItems();
			if ((list != null) && (list.size() > 0)) {
				for(int i=0;i<list.size();i++){
					Playlist playlist = list.get(i);
					// A fresh object is built for each returned playlist. The result follows the
					// response order, drops playlists the API did not return, and discards
					// anything set on the input objects, such as the id set in
					// nextChannelPlaylists.
					Playlist2 localPlaylist =new Playlist2();
					try {
						localPlaylist.setId(playlist.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						localPlaylist.setOwner(playlist.getSnippet().getChannelTitle());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// The item count is parsed from its string form. A missing count leaves
						// the count unset for this playlist only.
						localPlaylist.setCount(Integer.parseInt(playlist.getContentDetails().getItemCount().toString()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						localPlaylist.setName(playlist.getSnippet().getTitle());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						localPlaylist.setThumbnailUrl(playlist.getSnippet().getThumbnails().getMedium().getUrl());
					} catch (Exception e) {
						// Falls back to the default thumbnail. If that is missing too, the
						// exception leaves the loop and the playlists built so far are returned.
						localPlaylist.setThumbnailUrl(playlist.getSnippet().getThumbnails().getDefault().getUrl());
						e.printStackTrace();
					}
					
					filled.add(localPlaylist);
				}
			}
		} catch (GoogleJsonResponseException e) {
			System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
				+ e.getDetails().getMessage());
		} catch (IOException e) {
			System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return filled;
	}

	public ArrayList<ChannelObject> fillChannelDetails(ArrayList<ChannelObject> channels){
		ArrayList<ChannelObject> filled = new ArrayList<ChannelObject>();
		try {
			initYouTube();
			YouTube.Channels.List localChannelsList =youtube.channels().list("id,snippet,statistics,contentDetails,brandingSettings");
			localChannelsList.setKey(ApiKeyProvider.getApiKey(context));
			String ids="";
			for(int i=0;i<channels.size();i++){
				ids+=channels.get(i).getChannelId()+",";
			}
			
			localChannelsList.setId(ids);
			localChannelsList.setFields("items(id,snippet,statistics,contentDetails,brandingSettings)");
			localChannelsList.setMaxResults(20L);
			ChannelListResponse channelListResponse = localChannelsList.execute();
			List<Channel> list =channelListResponse.getItems();
			if ((list != null) && (list.size() > 0)) {
				for(int i=0;i<list.size();i++){
					Channel channel=list.get(i);
					// As with playlists, the result is rebuilt from the response. Titles set
					// during search are replaced, and channels missing from the response are
					// dropped.
					ChannelObject localChannel =new ChannelObject();
					
					try {
						localChannel.setThumbnailUrl(channel.getSnippet().getThumbnails().getMedium().getUrl());
					} catch (Exception e) {
						// Falls back to the default thumbnail. If that is missing too, the outer
						// catch ends the loop and the channels built so far are returned.
						localChannel.setThumbnailUrl(channel.getSnippet().getThumbnails().getDefault().getUrl());
						e.printStackTrace();
					}
					try {
						localChannel.setVideoCount(Integer.parseInt(channel.getStatistics().getVideoCount().toString()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						localChannel.setTitle(channel.getSnippet().getTitle());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try {
						localChannel.setSubscriberCount(channel.getStatistics().getSubscriberCount().longValue());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						localChannel.setChannelId(channel.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						localChannel.setBannerUrl(channel.getBrandingSettings().getImage().getBannerMobileImageUrl());
					} catch (Exception e) {
						e.printStackTrace();
					}
					filled.add(localChannel);
				}
			}
		} catch (GoogleJsonResponseException e) {
			System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
				+ e.getDetails().getMessage());
		} catch (IOException e) {
			System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return filled;
	}

	public ArrayList<Playlist2> getChannelPlaylists(String channelId){
		ArrayList<Playlist2> playlists = new ArrayList<Playlist2>();
		try {
			// No initYouTube call here; the client was already built by the constructor.
			playlistsRequest = youtube.playlists().list("snippet");
			playlistsRequest.setKey(ApiKeyProvider.getApiKey(context));
			playlistsRequest.setChannelId(channelId);
			playlistsRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");
			playlistsRequest.setMaxResults(20L);
			PlaylistListResponse localPlaylistListResponse = playlistsRequest.execute();
			this.nextPageToken = localPlaylistListResponse.getNextPageToken();
			this.totalResults = localPlaylistListResponse.getPageInfo().getTotalResults().intValue();
			List<Playlist> localList=localPlaylistListResponse.getItems();
			if (localList != null) {
				Iterator<Playlist> iterator = localList.iterator();
				while (iterator.hasNext()) {
					Playlist localPlaylist = iterator.next();
					
					String playlistId = localPlaylist.getId();
					String title = localPlaylist.getSnippet().getTitle();
					// A playlist without a medium thumbnail throws here. The catch below then
					// returns the playlists gathered so far without calling fillPlaylistDetails.
					String thumbnailUrl = localPlaylist.getSnippet().getThumbnails().getMedium().getUrl();
					Playlist2 playlist = new Playlist2();
					playlist.setId(playlistId);
					// skip untitled playlists and ones without a thumbnail
					if ((!TextUtils.isEmpty(title)) && (!thumbnailUrl.contains("no_thumbnail"))) {
						playlists.add(playlist);
					}
				}
				return fillPlaylistDetails(playlists);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return playlists;
	}

	public ArrayList<Playlist2> nextChannelPlaylists()  {
		ArrayList<Playlist2> playlists = new ArrayList<Playlist2>();
		if (nextPageToken == null)
			return playlists;
		try {
			playlistsRequest.setPageToken(nextPageToken);
			PlaylistListResponse localPlaylistListResponse = playlistsRequest.execute();
			this.nextPageToken = localPlaylistListResponse.getNextPageToken();
			// Unlike the other next methods, this one refreshes totalResults.
			this.totalResults = localPlaylistListResponse.getPageInfo().getTotalResults().intValue();
			List<Playlist> localList=localPlaylistListResponse.getItems();
			if (localList != null) {
				Iterator<Playlist> iterator = localList.iterator();
				while (iterator.hasNext()) {
					
					Playlist localPlaylist = iterator.next();
					
					String playlistId = localPlaylist.getId();
					String title = localPlaylist.getSnippet().getTitle();
					String thumbnailUrl = localPlaylist.getSnippet().getThumbnails().getMedium().getUrl();
					Playlist2 playlist = new Playlist2();
					playlist.setThumbnailUrl(thumbnailUrl);
					playlist.setId(playlistId);
					if ((!TextUtils.isEmpty(title)) && (!thumbnailUrl.contains("no_thumbnail"))) {
						playlists.add(playlist);
					}
				}
				return fillPlaylistDetails(playlists);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return playlists;
	}
	
	public ArrayList<YoutubeComment> getVideoComments(String videoId, String apiKey)
	{
		ArrayList<YoutubeComment> comments = new ArrayList<YoutubeComment>();
		initYouTube();
		try{
			// Unlike the other calls, the API key comes from the caller instead of ApiKeyProvider.
			commentThreadsRequest = youtube.commentThreads().list("snippet").setVideoId(videoId).setTextFormat("plainText").setOrder("time").setMaxResults(25L).setKey(apiKey);

			CommentThreadListResponse commentThreadListResponse = commentThreadsRequest.execute();
			this.nextCommentPageToken = commentThreadListResponse.getNextPageToken();
			List<CommentThread> commentList = commentThreadListResponse.getItems();
			
			// Only IOException is caught below. A null item list, or a thread without a top-level
			// comment, throws to the caller.
			if (commentList.isEmpty()){
				System.out.println("Can't get video comments.");
			}else{
				Iterator<CommentThread> iterator = commentList.iterator();
				while (iterator.hasNext()) {
					CommentThread localCommentThread = iterator.next();
					CommentSnippet localCommentSnippet = localCommentThread.getSnippet().getTopLevelComment().getSnippet();
					
					YoutubeComment localComment = new YoutubeComment();
					
					localComment.setAvatarUrl(AppUtils.normalizeUrl(localCommentSnippet.getAuthorProfileImageUrl()));
					// StringBuilder.append writes the word "null" for a null string, so a missing
					// text or author name is stored as "null", not as null.
					localComment.setComment(new StringBuilder().append(localCommentSnippet.getTextDisplay()).toString());
					localComment.setUserName(new StringBuilder().append(localCommentSnippet.getAuthorDisplayName()).toString());
					localComment.setPublishedDate(localCommentSnippet.getPublishedAt().toString());
					comments.add(localComment);
				}
		
			}
		} catch (IOException e)	{
			e.printStackTrace();
		}
		return comments;
	}

	public ArrayList<YoutubeComment> nextVideoComments() {
		ArrayList<YoutubeComment> comments = new ArrayList<YoutubeComment>();
		// No token after the last page: asking again would give the first page once more.
		if (nextCommentPageToken == null) {
			return comments;
		}
		try {
			// Precondition: getVideoComments must have run first. Otherwise commentThreadsRequest
			// is null, and the exception is not an IOException, so it reaches the caller.
			commentThreadsRequest.setPageToken(nextCommentPageToken);
			CommentThreadListResponse commentThreadListResponse = commentThreadsRequest.execute();
			this.nextCommentPageToken = commentThreadListResponse.getNextPageToken();
			List<CommentThread> commentList =  commentThreadListResponse.getItems();
			if (commentList.isEmpty()) {
				System.out.println("Can't get video comments.");
			}else{
				Iterator<CommentThread> iterator = commentList.iterator();
				while (iterator.hasNext()) {
					CommentThread localCommentThread = iterator.next();
					CommentSnippet localCommentSnippet = localCommentThread.getSnippet().getTopLevelComment().getSnippet();
					YoutubeComment localComment = new YoutubeComment();
					localComment.setAvatarUrl(AppUtils.normalizeUrl(localCommentSnippet.getAuthorProfileImageUrl()));
					localComment.setComment(new StringBuilder().append(localCommentSnippet.getTextDisplay()).toString());
					localComment.setUserName(new StringBuilder().append(localCommentSnippet.getAuthorDisplayName()).toString());
					localComment.setPublishedDate(localCommentSnippet.getPublishedAt().toString());
					comments.add(localComment);
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return comments;
	}
	public static List<String> getSuggestions(String query, String apiKey){
		// Stays null if encoding fails before the list is built. A failed HTTP call or a parse
		// failure after that point returns the suggestions collected so far.
		List<String> localList = null;
		String str = null;
		try {
			String url=ApiEndpoints.url(String.format("https://suggestqueries.google.com/complete/search?hl=en&ds=yt&client=youtube&hjson=t&cp=1&q=%s&key=%s&format=5&alt=json", new Object[] { URLEncoder.encode(query, "UTF-8"), apiKey }));
			str = HttpUtil.get(url);
			localList = new ArrayList<String>();
			JSONArray root = new JSONArray(str);
			
			// The response is a JSON array whose element 1 holds the suggestions. Each suggestion
			// is itself an array with the text at index 0.
			JSONArray items = root.getJSONArray(1);
			for (int i = 0; i < items.length(); i++) {
				String value = items.getJSONArray(i).getString(0);
				// Unescapes HTML entities in a suggestion, e.g. "rock &amp; roll" becomes "rock &
				// roll".
				Spanned sS = Html.fromHtml(value);
				localList.add(sS.toString());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return localList;
	}
	// Cuts the value following the marker out of the fetched page and posts it to get the hd/sd URLs.
	// True when the resolver answered.
	public static boolean resolveStreamUrls(Context context, VideoObject video)
	{
		AppPreferences prefs = new AppPreferences(context);
		String marker = prefs.getSeparatorYt();
		String str1, id, response = null;
		try {
			String data = String.format(AppUtils.decode("aHR0cDovL3d3dy55b3V0dWJlLmNvbS93YXRjaDWa8S92PSVz"), video.getId());
			str1 = HttpUtil.get(data);
			id = str1;
			if (str1.contains(marker)) {
				int i = id.indexOf(marker);
				id = id.substring(marker.length() + i + 4);
				if (id.indexOf("\",") > 0) {
					id = id.substring(0, id.indexOf("\","));
				}
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("content", id));
				response = HttpUtil.post(ApiEndpoints.PRIMARY_URL, list);
			} else {
				data = prefs.getBaseUrl() + video.getId();
				id = HttpUtil.get(data);
				int i = id.indexOf(marker);
				id = id.substring(marker.length() + i + 4);
				if (id.indexOf("\",") > 0) {
					id = id.substring(0, id.indexOf("\","));
				}
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("content", id));
				response = HttpUtil.post(ApiEndpoints.FALLBACK_URL, list);
			}
			if (!TextUtils.isEmpty(response)) {
				JSONObject object = new JSONObject(response);
				String hd = object.getString("hd");
				String sd = object.getString("sd");
				if (!hd.contains("http")) {
					hd = "";
				}
				if (!sd.contains("http")) {
					sd = "";
				}
				video.setHdUrl(hd);
				video.setSdUrl(sd);
				return true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
		
		
	}


	public ArrayList<VideoObject> getRelatedVideos(String videoId){
		ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
		// Reset first so that a failed lookup leaves 0 instead of the total from an earlier query.
		this.totalResults = 0;
		initYouTube();
		try {
			
			searchRequest =youtube.search().list("id,snippet");
			searchRequest.setKey(ApiKeyProvider.getApiKey(context));
			searchRequest.setRelatedToVideoId(videoId);
			searchRequest.setType("video");
			searchRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");
			searchRequest.setMaxResults(20L);
			SearchListResponse localSearchListResponse = searchRequest.execute();
			this.nextPageToken = localSearchListResponse.getNextPageToken();
			this.totalResults = localSearchListResponse.getPageInfo().getTotalResults().intValue();
			List<SearchResult> localList=localSearchListResponse.getItems();
			
			if (localList != null){
				Iterator<SearchResult> iterator = localList.iterator();
				while (iterator.hasNext()){
					
					SearchResult localSearchResult = iterator.next();
					ResourceId localResourceId = localSearchResult.getId();
					if (localResourceId.getKind().equals("youtube#video"))	{
						VideoObject localVideo = new VideoObject();
						localVideo.setId(localResourceId.getVideoId());
						localVideo.setTitle(localSearchResult.getSnippet().getTitle());
						videos.add(localVideo);
					}
				}
			}
			videos=fillVideoDetails(videos);
			this.setResultCount(videos.size());
			return videos;
			
		} catch (GoogleJsonResponseException e)	{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e)	{
			e.printStackTrace();
		}
		return videos;
	}

	
	public ArrayList<VideoObject> nextRelatedVideos() {
		ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
		if (nextPageToken == null)
			return videos;
		searchRequest.setPageToken(nextPageToken);
		try {
			SearchListResponse localSearchListResponse = searchRequest.execute();
			this.nextPageToken = localSearchListResponse.getNextPageToken();
			
			List<SearchResult> localList=localSearchListResponse.getItems();
			if (localList != null){
				Iterator<SearchResult> iterator = localList.iterator();
				while (iterator.hasNext()) {
					SearchResult localSearchResult = iterator.next();
					ResourceId localResourceId = localSearchResult.getId();
					if (localResourceId.getKind().equals("youtube#video"))	{
						VideoObject localVideo = new VideoObject();
						localVideo.setId(localResourceId.getVideoId());
						localVideo.setTitle(localSearchResult.getSnippet().getTitle());
						videos.add(localVideo);
					}
				}
			}
			videos=  fillVideoDetails(videos);
			
			this.setResultCount(videos.size());
			return videos;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return videos;
	}
	

	
	/**
	 * Fills description, channel, date, like and dislike counts, subscriber count, channel
	 * thumbnail and category for one video, using three requests. Each field has its own catch, so
	 * one missing value leaves the others set.
	 */
	public VideoObject fillVideoInfo(Context context, VideoObject video){
		try{
			
			initYouTube();
			YouTube.Videos.List localVideosList =youtube.videos().list("id,snippet,statistics");
			// The key is read with the context passed as argument.
			localVideosList.setKey(ApiKeyProvider.getApiKey(context));
			localVideosList.setId(video.getId());
			localVideosList.setFields("items(snippet,statistics)");
			localVideosList.setMaxResults(20L);
			VideoListResponse localVideoListResponse = localVideosList.execute();
			List<Video> localList=localVideoListResponse.getItems();
			if ((localList != null) && (localList.size() > 0)) {
				Video localVideo = localList.get(0);
				try {
					video.setDescription(localVideo.getSnippet().getDescription());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					video.setChannelTitle(localVideo.getSnippet().getChannelTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					video.setChannelId(localVideo.getSnippet().getChannelId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					video.setPublishedAt(localVideo.getSnippet().getPublishedAt().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					video.setLikeCount(localVideo.getStatistics().getLikeCount().longValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					video.setDislikeCount(localVideo.getStatistics().getDislikeCount().longValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Fetches the video's channel for subscriber count and thumbnail. Failures on
				// those two fields are ignored without logging.
				YouTube.Channels.List localChannelsRequest = youtube.channels().list("snippet,statistics");
				ChannelListResponse localChannelListResponse = localChannelsRequest.setId(localVideo.getSnippet().getChannelId()).setKey(ApiKeyProvider.getApiKey(context)).execute();
				if ((localChannelListResponse != null) && (localChannelListResponse.size() > 0))
				{
					Channel localChannel = localChannelListResponse.getItems().get(0);
					try {
						video.setSubscriberCount(localChannel.getStatistics().getSubscriberCount().longValue());
					} catch (Exception e) {
						
					}
					try {
						video.setChannelThumbnailUrl(localChannel.getSnippet().getThumbnails().getHigh().getUrl());
					} catch (Exception e) {
						
					}
				}
				
				YouTube.VideoCategories.List localVideoCategoriesRequest = youtube.videoCategories().list("snippet");
				VideoCategoryListResponse localVideoCategoryListResponse = localVideoCategoriesRequest.setId(localVideo.getSnippet().getCategoryId()).setKey(ApiKeyProvider.getApiKey(context)).execute();
				if (localVideoCategoryListResponse != null) {
					try {
						// Only the first category is used. An empty item list is caught here and
						// leaves the category unset.
						video.setCategory(localVideoCategoryListResponse.getItems().get(0).getSnippet().getTitle());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// The video passed in is filled in place and always returned, even when every lookup
		// fails.
		return video;
	}
}
