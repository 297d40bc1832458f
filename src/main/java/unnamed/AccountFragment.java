/*
 * Shows a list of account sections from DrawerAdapter and opens the matching child fragment in
 * R.id.frame_root when a row is tapped. If the session is not logged in, a tap broadcasts a
 * sign-in request instead. The last opened video list, playlist or channel fragment is kept in a
 * field so isAtRoot can tell whether back should pop it. A receiver is registered in initViews and
 * unregistered in onDestroy. It redraws the rows on data-list, login and logout broadcasts.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.music.foryt3.R;

public class AccountFragment extends BaseFragment {


	private RecyclerView recyclerView;
	private DrawerAdapter adapter;

	private AppPreferences session;

	/**
	 * Last opened child fragments. isAtRoot checks whether any of them is visible to decide
	 * whether back should pop one.
	 */
	VideoListFragment videoListFragment;
	ChannelListFragment channelListFragment;
	PlaylistFragment playlistFragment;

	FragmentTransactionHelper navigator;

	@Override
	protected void initViews(View v) {
		navigator=new FragmentTransactionHelper(getActivity(), R.id.frame_root);
		session = new AppPreferences(activity);
		adapter = new DrawerAdapter(activity);

		recyclerView = (RecyclerView) v.findViewById(R.id.card_recycler_view);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(llm);
		adapter.setOnItemClickListener(new DrawerAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View itemView, int position) {
				// The row's text is used only as the title of the video list opened by rows 0 to
				// 2.
				String title = adapter.getItem(position).toString();
				if(!session.isLoggedIn()){
					session.setLoggedIn(false);
				}

				// Rows 0 to 2 open a video list titled by the row, 3 opens playlists, 4 opens
				// channels and 5 sends the sign-out broadcast. Any row tapped while logged out
				// sends the sign-in broadcast instead. Other positions do nothing.
				switch (position) {
					case 0:
						if (!session.isLoggedIn()) {
							Intent intent = new Intent("action.music.ytfor.signin.account");
							activity.sendBroadcast(intent);
						} else {
							videoListFragment = new VideoListFragment(title);
							navigator.add(videoListFragment,true);
						}
						break;

					case 1:
						if (!session.isLoggedIn()) {
							Intent intent = new Intent("action.music.ytfor.signin.account");
							activity.sendBroadcast(intent);
						} else {
							videoListFragment = new VideoListFragment(title);
							navigator.add(videoListFragment,true);
						}
						break;
					case 2:
						if (!session.isLoggedIn()) {
							Intent intent = new Intent("action.music.ytfor.signin.account");
							activity.sendBroadcast(intent);
						} else {
							videoListFragment = new VideoListFragment(title);
							navigator.add(videoListFragment,true);
						}
						break;
					case 3:
						if (!session.isLoggedIn()) {
							Intent intent = new Intent("action.music.ytfor.signin.account");
							activity.sendBroadcast(intent);
						} else {
							playlistFragment = new PlaylistFragment();
							navigator.add(playlistFragment,true);
						}
						break;
					case 4:
						if (!session.isLoggedIn()) {
							Intent intent = new Intent("action.music.ytfor.signin.account");
							activity.sendBroadcast(intent);
						} else {
							channelListFragment = new ChannelListFragment();
							navigator.add(channelListFragment,true);
						}
						break;

					case 5:
						if (!session.isLoggedIn()) {
							Intent intent = new Intent("action.music.ytfor.signin.account");
							activity.sendBroadcast(intent);
						} else {
							// The list is not redrawn here. The redraw happens when the logout
							// success broadcast reaches the receiver.
							Intent intent = new Intent("action.music.ytfor.signout.account");
							activity.sendBroadcast(intent);
						}
						break;

					default:
						break;
				}

			}
		});
		recyclerView.setAdapter(adapter);

		// The receiver stays registered until onDestroy.
		registerReceivers();
		setupExtras();
	}

	private void setupExtras() {

	}


	@Override
	protected int getLayoutResId() {
		return R.layout.account_fragment;
	}


	@Override
	public void onDestroy() {
		// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. The exception is logged and destruction carries on.
		try {
			getActivity().unregisterReceiver(receiver);
		}catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All three actions lead to the same full redraw of the rows.
			if("action.music.ytfor.set.data.list.manager".equals(action)){
				refreshAdapter();
			}else if ("action.music.ytfor.logout.account.success".equals(action)){
				refreshAdapter();
			}else if ("action.music.ytfor.login.success".equals(action)){
				refreshAdapter();
			}
		}
	};

	/**
	 * Back handling for the host. When a video list, playlist or channel fragment is visible, it
	 * pops one level and returns false. Only when none of them is visible does it return true and
	 * leave the stack alone.
	 */
	public boolean isAtRoot() {
		boolean isAtRoot = false;

		if( (videoListFragment!=null && videoListFragment.isVisible())
				||
			(playlistFragment!=null && playlistFragment.isVisible())
				||
			(channelListFragment!=null && channelListFragment.isVisible()) )
		{
			// A visible playlist gets handleBack first. A false result means the playlist dealt
			// with back itself, so nothing is popped.
			if(playlistFragment==null || !playlistFragment.isVisible() || playlistFragment.handleBack())
				navigator.pop();
		}
		else
			isAtRoot = true;

		return isAtRoot;
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.music.ytfor.set.data.list.manager");
		filter.addAction("action.music.ytfor.logout.account.success");
		filter.addAction("action.music.ytfor.login.success");

		AppUtils.registerAppReceiver(activity, receiver, filter);
	}

	protected void refreshAdapter(){
		adapter.notifyDataSetChanged();
	}

}
