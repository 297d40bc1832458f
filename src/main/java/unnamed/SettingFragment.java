/*
 * Settings screen with a six-column grid of theme colors and rows for share, rate, feedback,
 * player size and video quality. Picking a color stores it and broadcasts a color-change action.
 * This fragment's own receiver hears that action and repaints its tinted views through
 * applyColors. initViews assigns all views before calling applyColors and registerColorReceiver,
 * and onDestroy unregisters that receiver. The player size and quality dialogs only save when Ok
 * is pressed and then broadcast their own change actions.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import com.music.foryt3.R;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

	@Override
	protected void initViews(View v) {
		settings = new AppPreferences(activity);
		colorAdapter = new ColorAdapter(activity);
		colorList = (RecyclerView) v.findViewById(R.id.recycler_view_color);
		colorList.setHasFixedSize(true);
		GridLayoutManager manager = new GridLayoutManager(activity, 6);
		colorList.setLayoutManager(manager);
		colorList.setAdapter(colorAdapter);
		colorAdapter.setOnColorClickListener(new ColorAdapter.OnColorClickListener() {

			@Override
			public void onItemClick(View v, int position) {
				// The color is saved before the broadcast goes out, and colorReceiver below
				// handles that action by calling applyColors.
				settings.setThemeColor(colorAdapter.getColor(position));
				activity.sendBroadcast(new Intent(
						"action.music.ytfor.INTENT_CHANGE_COLOR_STYLE"));
			}
		});
		shareView = v.findViewById(R.id.view_share);
		rateView = v.findViewById(R.id.view_rate);
		feedbackView = v.findViewById(R.id.view_feedback);
		playerSizeView = v.findViewById(R.id.view_playersize);
		qualityView = v.findViewById(R.id.view_quality);

		colorView1 = v.findViewById(R.id.view_color1);
		colorView2 = v.findViewById(R.id.view_color2);
		dividerView1 = v.findViewById(R.id.view_divider1);

		shareView.setOnClickListener(this);
		rateView.setOnClickListener(this);
		feedbackView.setOnClickListener(this);
		playerSizeView.setOnClickListener(this);
		qualityView.setOnClickListener(this);

		// colorView1 and its divider are shown only when overlay mode is greater than 0, and
		// hidden otherwise.
		if (settings.getOverlayMode() > 0) {
			colorView1.setVisibility(View.VISIBLE);
			dividerView1.setVisibility(View.VISIBLE);
		} else {
			colorView1.setVisibility(View.GONE);
			dividerView1.setVisibility(View.GONE);
		}
		// applyColors touches colorList, colorView1 and colorView2, so it has to run after all
		// three are assigned.
		applyColors();
		registerColorReceiver();
	}

	private void applyColors() {
		colorList.setBackgroundColor(AppUtils.getThemeColor(activity));
		colorView1.setBackgroundColor(AppUtils.getThemeColor(activity));
		colorView2.setBackgroundColor(AppUtils.getThemeColor(activity));
	}

	AppPreferences settings;
	View shareView;
	View rateView;
	View feedbackView;
	View playerSizeView;
	View qualityView;
	View colorView1;
	View colorView2;
	View dividerView1;
	private RecyclerView colorList;
	private ColorAdapter colorAdapter;

	@Override
	protected int getLayoutResId() {
		return R.layout.setting_fragment;
	}

	private void registerColorReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE");
		AppUtils.registerAppReceiver(getActivity(), colorReceiver, filter);
	}

	@Override
	public void onDestroy() {
		try {
			// An exception from unregistering is caught and printed, so super.onDestroy still
			// runs.
			getActivity().unregisterReceiver(colorReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private BroadcastReceiver colorReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This is the only action in the filter, and it repaints the tinted views.
			if (action.equals("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE")) {
				applyColors();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_share:
			// Share and rate both build the same store address from this app's package name; one
			// shares it as text, the other opens it.
			AppUtils.shareText(activity,
					"https://play.google.com/store/apps/details?id="
							+ activity.getPackageName());
			break;
		case R.id.view_rate:
			AppUtils.openUrl(activity,
					"https://play.google.com/store/apps/details?id="
							+ activity.getPackageName());
			break;
		case R.id.view_feedback:
			AppUtils.sendFeedback(activity);
			break;
		case R.id.view_playersize:
			showPlayerSizeDialog();
			break;
		case R.id.view_quality:
			showQualityDialog();
			break;
		default:
			break;
		}
	}

	private void showPlayerSizeDialog() {
		// The array index is the value that getPlayerSize returns and setPlayerSize stores, from 0
		// for Small to 3 for Large.
		String[] items = { "Small", "Normal", "Medium", "Large" };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Player Size");
		// Selection is only read when the positive button is pressed
		builder.setSingleChoiceItems(items, settings.getPlayerSize(),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		// A null listener means Cancel just closes the dialog without saving.
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The checked row's index is stored directly. For example, picking Large
						// saves 3, and then the size-change action is broadcast.
						int position = ((AlertDialog) dialog).getListView()
								.getCheckedItemPosition();
						settings.setPlayerSize(position);
						activity.sendBroadcast(new Intent(
								"action.music.ytfor.INTENT_PLAYER_SIZE_CHANGED"));
					}
				});
		AlertDialog alert = builder.create();
		// In overlay mode the window type is changed before show, so the dialog opens with that
		// type.
		if (settings.getOverlayMode() > 0)
			alert.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		alert.show();
	}

	private void showQualityDialog() {
		// Index 0 is SD and index 1 is HD, matching the preselection below.
		String[] items = { "SD", "HD" };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Video Quality");
		builder.setSingleChoiceItems(items,
				settings.isHdQuality() ? 1 : 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int position = ((AlertDialog) dialog).getListView()
								.getCheckedItemPosition();
						// Index 0 means SD and any other index means HD. This mirrors the
						// preselection, which maps isHdQuality true to 1.
						settings.setHdQuality(position != 0);
						activity.sendBroadcast(new Intent(
								"action.music.ytfor.INTENT_VIDEO_QUALITY_CHANGED"));
					}
				});
		AlertDialog alert = builder.create();
		if (settings.getOverlayMode() > 0)
			alert.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		alert.show();
	}
}
