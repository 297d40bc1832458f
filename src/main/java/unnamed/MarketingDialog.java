/*
 * Shows a non-cancelable alert announcing another app, with its name, description and icon, and an
 * Ok button that opens that app's store details page. The four strings come from the constructor
 * and are saved as one string array under "values", so onCreateDialog can rebuild the dialog after
 * recreation. Ok also broadcasts a force action for whichever receiver listens for it.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.music.foryt3.R;

public class MarketingDialog extends DialogFragment {

	private String imageUrl = "";
	private String packageName = "";
	private String description = "";
	private String appName = "";
	private ImageView thumbnailView;
	private TextView appNameView;
	private TextView descriptionView;

	public MarketingDialog() {
	}

	/**
	 * Values are passed through the constructor and kept in fields, and in the saved state when the
	 * activity is recreated.
	 */
	public MarketingDialog(String imageUrl, String packageName, String description, String appName) {
		this.imageUrl = imageUrl;
		this.packageName = packageName;
		this.description = description;
		this.appName = appName;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The array order fixes the indices 0 to 3 that onCreateDialog reads back, so the two
		// places must stay in step.
		outState.putStringArray("values", new String[]{imageUrl, packageName, description, appName});
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String[] values = savedInstanceState.getStringArray("values");
			imageUrl = values[0];
			packageName = values[1];
			description = values[2];
			appName = values[3];
		}
		return this.buildDialog(this.getActivity());
	}

	private Dialog buildDialog(final FragmentActivity activity) {
		// 1. Instantiate an AlertDialog.Builder with its constructor

		LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.activity_marketing, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// 2. Chain together various setter methods to set the dialog
		// characteristics
		builder.setTitle("New App");
		// The back key and taps outside do not dismiss the dialog, which leaves Ok as its only
		// control.
		builder.setCancelable(false);
		builder.setView(contentView);
		thumbnailView = (ImageView) contentView
				.findViewById(R.id.image_thumbnail);
		appNameView = (TextView) contentView.findViewById(R.id.tv_appName);
		descriptionView = (TextView) contentView
				.findViewById(R.id.tv_description);
		// Appending "" turns a null value into the text "null" instead of passing null to setText.
		appNameView.setText(appName + "");
		descriptionView.setText(description + "");
		// Any exception from the image loader is only logged. The launcher icon is used both while
		// loading and when loading fails.
		try {
			ImageLoader.with(getActivity()).load(imageUrl).placeholder(R.drawable.ic_launcher)
					.error(R.drawable.ic_launcher).into(thumbnailView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Builds a view intent from the store details address with packageName appended.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
				startActivity(intent);
				// The broadcast is sent after the store page is started.
				getActivity().sendBroadcast(new Intent("action.music.ytfor.ACTION_FORCE"));
			}
		});

		return builder.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


}
