/*
 * Shows the stored viewing history in a list and lets the user play, select and delete entries.
 * initViews wires the views, registers the broadcast receiver and calls refresh. refresh loads the
 * history through VideoRepository in a BackgroundTask, then gives the list to the adapter and sets
 * the empty text and button states. The editMode and allSelected flags are shared by the item
 * click listener, the two toggles and the load result. In edit mode a tap toggles selection
 * instead of playing, and a bottom bar offers select-all and delete. Clearing sends a refresh
 * broadcast, which the receiver turns into a reload.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class HistoryFragment extends BaseFragment implements View.OnClickListener
{
	private RecyclerView recyclerView;
	private VideoAdapter2 adapter;
    private ArrayList<VideoObject> videos;
    private ProgressBar progressBar;
    private VideoRepository historyStore;
    
    private View tabLayout;
    private View tabBottomLayout;
    
    private TextView editButton;
    private TextView clearButton;
    private TextView selectAllButton;
    private TextView deleteButton;
    
    private View clearView;
    private TextView noVideoText;
    
    /**
     * Becomes true while the bottom bar is shown and taps select items; toggleEditMode is the only
     * place that changes it.
     */
    private boolean editMode = false;
    /**
     * Tracks whether the select-all label reads DESELECT ALL; toggleSelectAll reads it to choose
     * which way to flip.
     */
    private boolean allSelected = false;
    
    @Override
	protected int getLayoutResId() 
	{
		return R.layout.history_fragment;
	}

    @Override
    protected void initViews(View v)
    {
    	historyStore = new VideoRepository(activity);

    	tabLayout = v.findViewById(R.id.layout_tab);
    	tabBottomLayout = v.findViewById(R.id.layout_tab_bottom);
    	// The bottom bar stays hidden until edit mode is entered.
    	tabBottomLayout.setVisibility(View.GONE);
    	
    	clearView = v.findViewById(R.id.view_clear);
        noVideoText = (TextView)v.findViewById(R.id.txt_novideo);
        
        editButton = (TextView)v.findViewById(R.id.txt_edit);
        editButton.setText("EDIT");
        editButton.setOnClickListener(this);
        
        selectAllButton = (TextView)v.findViewById(R.id.txt_select);
        selectAllButton.setText("SELECT ALL");
        selectAllButton.setOnClickListener(this);
        
        deleteButton = (TextView)v.findViewById(R.id.txt_delete);
        deleteButton.setText("DELETE");
        deleteButton.setOnClickListener(this);
        
        clearButton = (TextView)v.findViewById(R.id.txt_clear);
        clearButton.setOnClickListener(this);
        
    	adapter = new VideoAdapter2(activity);
    	videos = new ArrayList<VideoObject>();
    	
    	progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
	    AppUtils.styleProgressBar(activity, progressBar);

	    recyclerView = (RecyclerView) v.findViewById(R.id.card_recycler_view);
	    recyclerView.setHasFixedSize(true);

	    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
	    recyclerView.setLayoutManager(linearLayoutManager);
	    
	    adapter.setOnItemClickListener(new VideoAdapter2.OnItemClickListener() 
	    {
	    	@Override
	        public void onItemClick(View view,int position) 
		    {
		        if (position == RecyclerView.NO_POSITION) return; // a tap while a refresh waits for its layout
		        if(editMode)
		        {
		        	adapter.toggleSelection(position);
		        	// On every button here, setSelected is set to the opposite of setEnabled, so a
		        	// selected button is always a disabled one.
		        	if(adapter.getSelectedCount()>0)
		        	{
		        		deleteButton.setEnabled(true);
		        		deleteButton.setSelected(false);
		        	}
		        	else
		        	{
		        		deleteButton.setEnabled(false);
		        		deleteButton.setSelected(true);
		        	}
		        	
		        	// With 3 items, selecting the third makes the count 3 == 3, and the label
		        	// flips to DESELECT ALL. Deselecting any one drops the count to 2 and flips it
		        	// back.
		        	if(adapter.getSelectedCount()==adapter.getItemCount())
		        	{
		        		selectAllButton.setText("DESELECT ALL");
		        		allSelected = true;
		        	}
		        	else
		        	{
		        		selectAllButton.setText("SELECT ALL");
		        		allSelected = false;
		        	}
		        }
		        else
		        {
		        	// Outside edit mode, playVideo gets the adapter's whole list and the tapped
		        	// position.
		        	AppUtils.playVideo(activity, adapter.getVideos(), position);
		        }
		    }
		    
	    });

	    recyclerView.setAdapter(adapter);
	    
	    // The receiver is registered before the first load, so a refresh broadcast that arrives
	    // during setup still reaches loadHistory.
	    registerReceivers();
	    updateTabColors();
	    refresh();
    }
    
    private void updateTabColors()
    {
		tabLayout.setBackgroundColor(AppUtils.getThemeColor(activity));
		tabBottomLayout.setBackgroundColor(AppUtils.getThemeColor(activity));
    }
    
    public void refresh()
    {
    	loadHistory();
    }
    
    private void registerReceivers()
    {
    	IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.refresh.history");
        filter.addAction("action.music.ytfor.download.video.success");
        filter.addAction("action.music.ytfor.remove.file.sus");
        filter.addAction("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING");
        // Only the refresh action reloads data; the other three just redraw the list.
        AppUtils.registerAppReceiver(getActivity(), receiver, filter);
    }

    @Override
	public void onDestroy()
	{
    	try
    	{
    		// unregisterReceiver throws if the receiver is not registered. The exception is only
    		// printed, so super.onDestroy still runs.
    		getActivity().unregisterReceiver(receiver);
    	}
    	catch(Exception e)
        {
            e.printStackTrace();
        }
		super.onDestroy();
	}
    
    BackgroundTask loadTask;
    
    public void loadHistory()
    {
    	// Any earlier load task is cancelled before the new one is stored, so loadTask always
    	// refers to the latest load started.
    	if(loadTask != null)
			loadTask.cancel();

    	noVideoText.setVisibility(View.GONE);
    	progressBar.setVisibility(View.VISIBLE);
    	
    	loadTask = new BackgroundTask(activity)
    	{

			@Override
			protected void doInBackground() 
			{
				// The whole field is replaced by the repository's list, and clearAll later
				// iterates this same list.
				videos = historyStore.getHistory();
			}

			@Override
			protected void onPostExecute() 
			{
				super.onPostExecute();
				adapter.setVideos(videos);
				progressBar.setVisibility(View.GONE);
				// A non-empty result re-enables edit and clear. An empty one shows the no-video
				// text and disables both.
				if(videos.size()>0)
				{
					noVideoText.setVisibility(View.GONE);
					editButton.setEnabled(true);
					editButton.setSelected(false);
					clearButton.setEnabled(true);
					clearButton.setSelected(false);
				}
				else
				{
					noVideoText.setVisibility(View.VISIBLE);
					clearButton.setEnabled(false);
					clearButton.setSelected(true);
					// If the list empties while in edit mode, edit mode is left first, which hides
					// the bottom bar and resets the labels. Then EDIT is disabled like in the
					// plain case.
					if(!editMode)
					{
						editButton.setEnabled(false);
						editButton.setSelected(true);
					}
					else
					{
						toggleEditMode();
						editButton.setEnabled(false);
						editButton.setSelected(true);
					}
				}
				
			}
    		
    	};
    	loadTask.start();
    }
    
	@Override
	public void onClick(View view) 
	{
		switch(view.getId())
		{
			case R.id.txt_clear:
				confirmClearAll();
				break;
				
			case R.id.txt_edit:
				toggleEditMode();
				break;
				
			case R.id.txt_select:
				toggleSelectAll();
				break;
				
			case R.id.txt_delete:
				confirmDeleteSelected();
				break;
		}
	}
	
	private void toggleEditMode()
	{
		// Entering edit mode: clearView is hidden, the adapter switches to selection, and delete
		// starts disabled until something is selected.
		if(!editMode)
		{
			// ディセーブルリサイドメニュー
			editMode = true;
			editButton.setText("DONE");
			clearView.setVisibility(View.GONE);
			adapter.setSelectionMode(true);
			tabBottomLayout.setVisibility(View.VISIBLE);
			deleteButton.setEnabled(false);
			deleteButton.setSelected(true);
			activity.sendBroadcast(new Intent("action.music.ytfor.INTENT_DISABLE_RESIDE_MENU"));
		}
		else
		{
			// イネーブルリサイドメニュー
			editMode = false;
			// Leaving edit mode also clears allSelected, the select-all label and the adapter's
			// selection, so the next entry starts with nothing selected.
			allSelected = false;
			editButton.setText("EDIT");
			selectAllButton.setText("SELECT ALL");
			clearView.setVisibility(View.VISIBLE);
			adapter.setSelectionMode(false);
			adapter.deselectAll();
			tabBottomLayout.setVisibility(View.GONE);
			activity.sendBroadcast(new Intent("action.music.ytfor.INTENT_ENABLE_RESIDE_MENU"));
		}
	}
	
	private void toggleSelectAll()
	{
		// Delete is enabled exactly when everything is selected, and disabled once everything is
		// deselected.
		if(!allSelected)
		{
			allSelected = true;
			adapter.selectAll();
			selectAllButton.setText("DESELECT ALL");
			deleteButton.setEnabled(true);
			deleteButton.setSelected(false);
		}
		else
		{
			allSelected = false;
			adapter.deselectAll();
			selectAllButton.setText("SELECT ALL");
			deleteButton.setEnabled(false);
			deleteButton.setSelected(true);
		}
	}
	
	public void confirmDeleteSelected()
	{
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("Delete from History")
           .setMessage(activity.getResources().getString(R.string.message_delete_confirm))
           .setCancelable(true)
           .setPositiveButton("Ok",new DialogInterface.OnClickListener() 
           {
               public void onClick(DialogInterface di,int i) 
               {
            	   // Only the Ok button acts; Cancel and a tap outside the dialog (it is
            	   // cancelable) leave the selection as it is.
            	   adapter.removeSelectedFromHistory();
               }
           })
           .setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
           {
               public void onClick(DialogInterface dialog, int id) 
               {
                  dialog.cancel();
               }
           });
    	builder.create().show();
	}

	public void confirmClearAll()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setTitle("Delete from History")
	           .setCancelable(true)
	           .setPositiveButton("Clear All",new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface di,int i) 
	               {
	            	   // The whole history is reset only after the user confirms in this dialog.
	            	   clearAll();
	               }
	           })
	           .setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int id) 
	               {
	                  dialog.cancel();
	               }
	           });
	    	builder.create().show();
		}
	
	public void clearAll()
	{
		// Iterates the list from the latest completed load. An entry added since then is not reset
		// until the list is reloaded.
		for(VideoObject vo:videos)
		{
			// Entries are not removed here. Each one is saved with history order 0, and the broadcast
			// below then makes the history reload through getHistory.
			vo.setHistoryOrder(0);
			historyStore.updateHistory(vo);
		}
		// This broadcast reaches this fragment's own receiver, which calls loadHistory.
		activity.sendBroadcast(new Intent("action.music.ytfor.refresh.history"));
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
           String action = intent.getAction();
           if (action.equals("action.music.ytfor.refresh.history")) 
           {
        	   loadHistory();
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
