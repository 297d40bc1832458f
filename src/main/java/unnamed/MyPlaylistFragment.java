/*
 * Lists the user's playlists and lets the user either open one in a detail fragment or select
 * several to delete. loadPlaylists reads every playlist through a BackgroundTask and passes the
 * result to the adapter, and a refresh broadcast runs it again. Edit mode switches the adapter
 * into selection mode and shows a bottom bar whose DELETE button is enabled only while something
 * is selected; an empty list forces edit mode off. handleBack lets the host pop an open detail
 * fragment before handling back itself.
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

import java.util.ArrayList;

public class MyPlaylistFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Runs fragment transactions in the R.id.frame_root container; used to push the playlist
	 * detail screen and pop it again.
	 */
	FragmentTransactionHelper navigator;
	/**
	 * The most recently opened detail screen; handleBack checks whether it is visible to decide if
	 * back was consumed.
	 */
	MyPlaylistFragment2 detailFragment;
	
	private RecyclerView recyclerView;
	private ArrayList<PlaylistEntity> playlists;
	private MyPlaylistAdapter adapter;
	private PlaylistRepository playlistSource;
	private View tabLayout;
	private View tabLayoutBottom;
	private View newPlaylistView;
	private ProgressBar progressBar;

	private TextView editButton;
	private TextView newPlaylistButton;
	private TextView selectButton;
	private TextView deleteButton;
	private TextView noPlaylistText;

	BackgroundTask loadTask;
	/**
	 * The only action handled is the refresh-playlist broadcast, which reloads the list.
	 */
	private BroadcastReceiver receiver =  new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("action.music.ytfor.refesh.my.playlist")){
				loadPlaylists();
			}
		}
	};

	@Override
	protected void initViews(View view) {
		navigator = new FragmentTransactionHelper(getActivity(), R.id.frame_root);
		playlistSource = new PlaylistRepository(activity);
		tabLayout = view.findViewById(R.id.layout_tab);
		tabLayoutBottom = view.findViewById(R.id.layout_tab_bottom);
		tabLayoutBottom.setVisibility(View.GONE);
		newPlaylistView = view.findViewById(R.id.view_new_playlist);
		
		noPlaylistText  = (TextView)view.findViewById(R.id.txt_noplaylist);
		
		editButton=(TextView) view.findViewById(R.id.txt_edit);
		editButton.setText("EDIT");
		editButton.setOnClickListener(this);
		
		selectButton=(TextView) view.findViewById(R.id.txt_select);
		selectButton.setText("SELECT ALL");
		selectButton.setOnClickListener(this);
		
		deleteButton=(TextView) view.findViewById(R.id.txt_delete);
		deleteButton.setText("DELETE");
		deleteButton.setOnClickListener(this);
		
		newPlaylistButton=(TextView) view.findViewById(R.id.txt_new_playlist);
		newPlaylistButton.setOnClickListener(this);
		
				adapter = new MyPlaylistAdapter(activity);
				playlists = new ArrayList<PlaylistEntity>();
				progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
				AppUtils.styleProgressBar(activity,progressBar);
				recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
				recyclerView.setHasFixedSize(true);
				LinearLayoutManager llm = new LinearLayoutManager(activity);
				recyclerView.setLayoutManager(llm);
				adapter.setOnItemClickListener(new MyPlaylistAdapter.OnItemClickListener() {

					@Override
					public void onItemClick(View view, int position) {
						if (position == RecyclerView.NO_POSITION) return; // a tap while a refresh waits for its layout
						// In edit mode a tap toggles the row's selection, and DELETE is usable
						// only while at least one playlist is selected; setSelected is kept
						// opposite to enabled.
						if(editMode){
							adapter.toggleSelection(position);
							if(adapter.getSelectedCount() > 0){
								deleteButton.setEnabled(true);
								deleteButton.setSelected(false);
								
							}else{
								deleteButton.setEnabled(false);
								deleteButton.setSelected(true);
							}
							
							// When every row is selected, for example 2 of 2, the button switches
							// to DESELECT ALL and allSelected is set, so the next toggle
							// deselects.
							if(adapter.getSelectedCount()==adapter.getItemCount()){
								selectButton.setText("DESELECT ALL");
								allSelected = true;
							}else{
								selectButton.setText("SELECT ALL");
								allSelected = false;
							}
						
						}else{
							// Outside edit mode the tap opens the playlist at that adapter
							// position.
							openPlaylist(adapter.getPlaylists().get(position));
						}
					}
				});

		recyclerView.setAdapter(adapter);
		
		registerReceivers();
		applyColors();
		refresh();
	}
	
	/**
	 * Keeps a reference to the new detail fragment so that handleBack can find it and pop it.
	 */
	protected  void openPlaylist(PlaylistEntity playlist) {
        detailFragment = new MyPlaylistFragment2(playlist);
        navigator.add(detailFragment,true);
	}

	private void applyColors(){
		tabLayout.setBackgroundColor(AppUtils.getThemeColor(activity));
		tabLayoutBottom.setBackgroundColor(AppUtils.getThemeColor(activity));
	}
	public void refresh(){
		loadPlaylists();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.myplaylist_fragment;
	}

	private void registerReceivers() {

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.music.ytfor.refesh.my.playlist");
		AppUtils.registerAppReceiver(getActivity(), receiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}
	/**
	 * Returns true when the caller should handle back itself. If a detail fragment is visible, it
	 * is popped and false is returned; with no detail fragment, or a hidden one, the result is
	 * true.
	 */
	public boolean handleBack(){
		boolean unhandled = true;
		if(detailFragment!=null&&detailFragment.isVisible()){
			 navigator.pop();
		        
			 unhandled = false;
			 
		}
		return unhandled;
	}
	
	/**
	 * Cancels any earlier load and resets playlists to an empty list before fetching;
	 * onPostExecute shows the result. With no playlists EDIT is disabled, and edit mode, if on, is
	 * left first.
	 */
	public void loadPlaylists(){
		if(loadTask!=null){
			loadTask.cancel();
		}
		noPlaylistText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		playlists = new ArrayList<PlaylistEntity>();
		loadTask = new BackgroundTask(activity) {
			
			@Override
			protected void doInBackground() {
				playlists = playlistSource.getAllPlaylists();
			}
			
			@Override
			protected void onPostExecute(){
				
				super.onPostExecute();
				// Shows the fetched list; the spinner is hidden only after the adapter has it.
				adapter.setPlaylists(playlists);
				progressBar.setVisibility(View.GONE);
				if(playlists.size()>0){
				noPlaylistText.setVisibility(View.GONE);
				editButton.setEnabled(true);
				editButton.setSelected(false);
				}else{
					noPlaylistText.setVisibility(View.VISIBLE);
					if(!editMode){
					editButton.setEnabled(false);
					editButton.setSelected(true);
					}else{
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
	public void onClick(View v) {
	
		// One listener serves all four buttons, and the view id picks the action.
		switch (v.getId()) {
		case R.id.txt_edit:
			toggleEditMode();
			break;
		case R.id.txt_select:
			toggleSelectAll();
			break;

		case R.id.txt_delete:
			confirmDelete();
			break;
		case R.id.txt_new_playlist:
			// Creating a playlist goes through PlaylistHelper with this fragment's repository.
			PlaylistHelper.showNewPlaylistDialog(activity, playlistSource);
			break;
		}
		
	}
	
	/**
	 * True while playlists are being selected; item taps read it, and loadPlaylists reads it when
	 * the list comes back empty.
	 */
	private boolean editMode= false;
	/**
	 * Entering edit mode hides the new-playlist row, shows the bottom bar with DELETE disabled,
	 * and broadcasts the disable-side-menu action. Leaving restores these, deselects every row,
	 * and resets allSelected and the SELECT ALL label.
	 */
	private void toggleEditMode(){
		if(editMode==false){
			editMode = true;
			editButton.setText("DONE");
			newPlaylistView.setVisibility(View.GONE);
			adapter.setSelectionMode(true);
			tabLayoutBottom.setVisibility(View.VISIBLE);
			deleteButton.setEnabled(false);
			deleteButton.setSelected(true);
			activity.sendBroadcast(new Intent("action.music.ytfor.INTENT_DISABLE_RESIDE_MENU"));
		}else{
			editMode = false;
			allSelected = false;
			editButton.setText("EDIT");
			selectButton.setText("SELECT ALL");
			newPlaylistView.setVisibility(View.VISIBLE);
			adapter.setSelectionMode(false);
			adapter.deselectAll();
			tabLayoutBottom.setVisibility(View.GONE);
			activity.sendBroadcast(new Intent("action.music.ytfor.INTENT_ENABLE_RESIDE_MENU"));
			
		}
		
	}
	/**
	 * Whether the select button currently offers DESELECT ALL.
	 */
	private    boolean allSelected = false;
	/**
	 * Selects or deselects every row; DELETE is enabled after select all and disabled after deselect all.
	 */
	private void toggleSelectAll(){
		// The branch is chosen by allSelected, not by the actual selection count, so item taps and
		// toggleEditMode must keep it in step.
		if(!allSelected){
		allSelected =true;
		adapter.selectAll();
		selectButton.setText("DESELECT ALL");
		deleteButton.setEnabled(true);
		deleteButton.setSelected(false);
		
		
		}else{
		allSelected =false;
		adapter.deselectAll();
		selectButton.setText("SELECT ALL");
		deleteButton.setEnabled(false);
		deleteButton.setSelected(true);
		
		}
		
	}
	
	
	
	/**
	 * Only Ok acts: it asks the adapter to delete the selected playlists. Cancel, or dismissing
	 * the cancelable dialog, leaves them unchanged.
	 */
	public void confirmDelete(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		 
		// set title
		alertDialogBuilder.setTitle("Delete from MyPlaylist");
 
		// set dialog message
		alertDialogBuilder
			.setMessage(activity.getResources().getString(R.string.message_delete_confirm))
			.setCancelable(true)
			.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					
					adapter.deleteSelected();

				}
			  })
			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
 
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
}
	
}
