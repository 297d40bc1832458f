/*
 * Shows the videos of one fixed playlist in a grid and pages in more as the user scrolls.
 * loadVideos fetches the first page through videoSource in a BackgroundTask. When the scroll
 * listener sees the end come near, it appends a null placeholder to videos, sets loadingMore and
 * calls loadMore. loadMore either fetches the next page and appends it, or drops the placeholder.
 * Both paths clear loadingMore. Broadcasts only redraw the grid.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class VideoFragment extends BaseFragment {
	private RecyclerView recyclerView;
    private VideoGridAdapter adapter;

    private YouTubeService videoSource;
    private ArrayList<VideoObject> videos;
    private ProgressBar progressBar;
    
    /**
     * Both are refreshed from the layout manager on each scroll event and read only in that
     * listener.
     */
    private int totalItemCount;
    private int lastVisiblePosition;
    /**
     * Set when a placeholder is added and cleared when it is removed, so at most one placeholder
     * is appended while a page is pending.
     */
    private boolean loadingMore;
    private int loadThreshold = 5; // The number of items to fall below lastVisiblePosition before loading more videos
    
    private String playlistId = "PLhInz4M-OzRUsuBj8wF6383E7zm2dJfqZ";

    @Override
	protected int getLayoutResId()
	{
		return R.layout.video_fragment;
	}

    @Override
    protected void initViews(View v) 
    {
    	videoSource = new YouTubeService(activity);
		adapter = new VideoGridAdapter(activity);
		videos = new ArrayList<VideoObject>();

	    recyclerView = (RecyclerView) v.findViewById(R.id.card_recycler_view);
	    recyclerView.setHasFixedSize(true);
	    
	    // Tablets get three columns. The spacing value passed to dpToPx also differs by
	    // device type.
	    int spanCount = AppUtils.isTablet(activity) ? 3 : 2;
	    // The chosen dp value is converted to pixels and passed to the grid decoration together
	    // with the column count.
	    int spacing = AppUtils.isTablet(activity) ? 2 : 5;
	    boolean includeEdge = true;
	    final GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, spanCount);
	    recyclerView.setLayoutManager(gridLayoutManager);
	    recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, AppUtils.dpToPx(activity, spacing), includeEdge));

	    // This is the same manager as gridLayoutManager, read back from the view for use inside
	    // the listener.
	    final GridLayoutManager currentManager = (GridLayoutManager)recyclerView.getLayoutManager();
	    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() 
	    {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = currentManager.getItemCount();
                lastVisiblePosition = currentManager.findLastVisibleItemPosition();
                if (!loadingMore)
                {
                	// With 20 items and the last visible position at 15, the check is 20 <= 15 +
                	// 5, which is true, so more are requested. At position 14 it is 20 <= 19,
                	// which is false.
                	if(totalItemCount <= (lastVisiblePosition + loadThreshold)) 
                    {
                        // The null entry stands for the pending page. It is announced at its own
                        // index, which is size minus one.
                        videos.add(null);
                        adapter.notifyItemInserted(videos.size() - 1);
                        loadingMore = true;
                        loadMore(); // load more videos
                    }
                }
            }
        });

	    adapter.setItemClickListener(new VideoGridAdapter.ItemClickListener() {
		      @Override
		      public void onItemClick(View v, int position) {
		    	  AppUtils.playVideo(activity, adapter.getVideos(), position);
		      }
		    });

	    recyclerView.setAdapter(adapter);
	    recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(activity));

	    progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
	    AppUtils.styleProgressBar(activity, progressBar);

	    registerReceivers();
	    loadVideos();
    }
    
    private void registerReceivers()
    {
    	IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.remove.favorites");
        filter.addAction("action.music.ytfor.download.video.success");
        filter.addAction("action.music.ytfor.remove.file.sus");
        filter.addAction("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING");
        AppUtils.registerAppReceiver(getActivity(), receiver, filter);
    }

    @Override
	public void onDestroy()
	{
    	try
    	{
    		getActivity().unregisterReceiver(receiver);
    	}
    	catch(Exception e)
        {
            e.printStackTrace();
        }
		super.onDestroy();
	}
    
    BackgroundTask loadTask;

    public void loadVideos()
    {
    	if(loadTask != null)
			loadTask.cancel();
    	
    	// The grid is emptied before the progress bar shows, so old items do not stay visible
    	// during a reload.
    	adapter.setVideos(new ArrayList<VideoObject>());
    	progressBar.setVisibility(View.VISIBLE);

    	loadTask = new BackgroundTask(activity)
		{

			@Override
			protected void doInBackground() 
			{
				videos = videoSource.getPlaylistItems(playlistId);
			}

			@Override
			protected void onPostExecute() 
			{
				super.onPostExecute();
				adapter.setVideos(videos);
				progressBar.setVisibility(View.GONE);
			}

		};
	    loadTask.start();
    }
    
    public void loadMore() 
    {
    	// Cancels whatever task loadTask holds, which may be the first-page load.
    	if(loadTask != null)
    			loadTask.cancel();

    	// A page is fetched only when the source reports more results than the adapter holds, and
    	// the adapter holds at least 20 items. For example, with 50 total results, 21 items fetch;
    	// 12 items do not, because 12 is below 20.
    	if (videoSource != null && videoSource.getTotalResults() > adapter.getItemCount() && 20 <= adapter.getItemCount())
        {
    		loadTask = new BackgroundTask(activity)
    			{
    			// Starts empty and is replaced by the next page in doInBackground.
    			ArrayList<VideoObject> results = new ArrayList<VideoObject>();
    			
    				@Override
    				protected void doInBackground() 
    				{
    					results = videoSource.nextPlaylistItems();
    				}

    				@Override
    				protected void onPostExecute() 
    				{
    					super.onPostExecute();
    					// The placeholder, which is the last entry, is removed and announced at
    					// its old index before the page is appended. Size 21 becomes 20, and
    					// notifyItemRemoved(20) is sent.
    					loadingMore =false;
                        videos.remove(videos.size() - 1);
                        adapter.notifyItemRemoved(videos.size());
                        adapter.appendVideos(results);
    				}
    			};
    		loadTask.start();
        }
    	else
    	{
    		// No page to fetch: the placeholder added on scroll goes again.
    		loadingMore = false;
    		videos.remove(videos.size() - 1);
    		adapter.notifyItemRemoved(videos.size());
    	}
    }
    
    private BroadcastReceiver receiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
           String action = intent.getAction();
           // All four actions only redraw the current items; none of them reloads the playlist.
           if (action.equals("action.music.ytfor.remove.favorites")) 
           {
        	  adapter.notifyDataSetChanged();
           } 
           else 
           if (action.equals("action.music.ytfor.download.video.success")) 
           {
        	   adapter.notifyDataSetChanged();
           }
           else
           if (action.equals("action.music.ytfor.remove.file.sus")) 
           {
        	   adapter.notifyDataSetChanged();
           }
           else
           if(action.equals("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING"))
           {
        	   if(adapter != null)
        		   adapter.notifyDataSetChanged();
           }  
	    }
	};     
}
