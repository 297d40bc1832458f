/*
 * Static helpers for the user's playlists and library: dialogs that create or rename a playlist,
 * plus adding and removing videos in a playlist or in the library. One dialog pair works on
 * PlaylistEntity through PlaylistRepository and takes ids from the next-playlist-id preference.
 * The privacy pair works on Playlist2 through ContentRepository and adds an Is Private checkbox.
 * PlaylistEntity and library changes are followed by a refresh-playlist or remove-favorites
 * broadcast so that screens reload. Every dialog forces the soft keyboard open when built and
 * becomes an overlay window when overlay mode is on.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.music.foryt3.object.VideoObject;

import java.util.List;

public class PlaylistHelper {
	@SuppressWarnings("deprecation")
	public static void showNewPlaylistDialog(final Context context, final PlaylistRepository playlistStore) {
		final AppPreferences preferences = new AppPreferences(context);
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard at once, and it closes again only through the explicit
		// hideSoftInputFromWindow calls below, so any new exit path needs one.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("New Playlist");

		// Set up the input
		final LinearLayout info = new LinearLayout(context);
		LayoutParams infoLp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		info.setLayoutParams(infoLp);
		info.setPadding(50, 50, 50, 0);

		final EditText inputPlistName = new EditText(context);
		inputPlistName.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		inputPlistName.setHint("Enter playlist name here");
		inputPlistName.setTextColor(Color.BLACK);
		inputPlistName.setHintTextColor(Color.GRAY);
		inputPlistName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		inputPlistName.setSingleLine();

		info.addView(inputPlistName);

		builder.setView(info);

		// Set up the buttons
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = inputPlistName.getText().toString().trim();

				if (TextUtils.isEmpty(name)) {
					Toast.makeText(context, "Invalid playlist name", Toast.LENGTH_SHORT).show();
					// The button has already dismissed this dialog, so retrying means building a
					// whole new one.
					showNewPlaylistDialog(context, playlistStore);

				} else if (!playlistStore.playlistExists(name)) {
					playlistStore.savePlaylist(new PlaylistEntity(preferences.getNextPlaylistId(), name, "", 0));
					imm.hideSoftInputFromWindow(inputPlistName.getWindowToken(), 0);

					Intent intent = new Intent("action.music.ytfor.refesh.my.playlist");
					context.sendBroadcast(intent);

					// The increment comes after the save, so the id just stored is the one
					// consumed.
					int playlistId = preferences.getNextPlaylistId();
					playlistId++;
					preferences.setNextPlaylistId(playlistId);
				} else {
					Toast.makeText(context, "Playlist " + name + " already existed. Please try again",
							Toast.LENGTH_SHORT).show();
					showNewPlaylistDialog(context, playlistStore);
				}

			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				imm.hideSoftInputFromWindow(inputPlistName.getWindowToken(), 0);
			}
		});

		AlertDialog alertDialogShow = builder.create();

		// With overlay mode on, the window takes the type from AppUtils.overlayType so it can show
		// above other apps. On non-tablets it is also centred and shifted up by 150 pixels.
		if (preferences.getOverlayMode() > 0) {
			if (!AppUtils.isTablet(context)) {
				WindowManager.LayoutParams params = alertDialogShow.getWindow().getAttributes();
				params.gravity = Gravity.CENTER;
				params.y = -150;
			}

			alertDialogShow.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		}

		alertDialogShow.show();
	}

	/**
	 * Unlike the new-playlist dialog, the name is not trimmed, and an empty or taken name only
	 * shows a toast without reopening. On success, the passed entity's name changes in memory
	 * before updatePlaylist stores it, so the caller's object shows the new name.
	 */
	public static void showRenamePlaylistDialog(final Context context, final PlaylistEntity entity) {
		// custom dialog
		final PlaylistRepository playlistStore = new PlaylistRepository(context);
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AppPreferences preferences = new AppPreferences(context);
		builder.setTitle("Rename playlist");

		// Set up the input
		LinearLayout info = new LinearLayout(context);
		LayoutParams infoLp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		info.setLayoutParams(infoLp);
		info.setPadding(50, 50, 50, 0);

		final EditText inputPlistName = new EditText(context);
		inputPlistName.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		inputPlistName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		inputPlistName.setSingleLine();
		inputPlistName.setText(entity.getName() + "");
		inputPlistName.setTextColor(Color.BLACK);
		inputPlistName.setHintTextColor(Color.GRAY);
		// Puts the cursor after the prefilled name.
		inputPlistName.setSelection(inputPlistName.getText().length());
		info.addView(inputPlistName);

		builder.setView(info);

		// Set up the buttons
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = inputPlistName.getText().toString();

				if (TextUtils.isEmpty(name)) {
					Toast.makeText(context, "Invalid playlist name", Toast.LENGTH_SHORT).show();
				} else if (!playlistStore.playlistExists(name)) {
					entity.setName(name);
					playlistStore.updatePlaylist(entity);
					imm.hideSoftInputFromWindow(inputPlistName.getWindowToken(), 0);

					Intent intent = new Intent("action.music.ytfor.refesh.my.playlist");
					context.sendBroadcast(intent);

				} else {
					Toast.makeText(context, "Playlist " + name + " already existed. Please try again",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				imm.hideSoftInputFromWindow(inputPlistName.getWindowToken(), 0);
			}
		});

		AlertDialog alertDialogShow = builder.create();

		if (preferences.getOverlayMode() > 0) {
			if (!AppUtils.isTablet(context)) {
				WindowManager.LayoutParams params = alertDialogShow.getWindow().getAttributes();
				params.gravity = Gravity.CENTER;
				params.y = -150;
			}
			alertDialogShow.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		}

		alertDialogShow.show();
	}

	/**
	 * Adds a video at most once per playlist; the duplicate check is by playlist id and video id.
	 * The playlist image becomes the added video's thumbnail URL, so the latest addition sets it.
	 */
	public static void addVideoToPlaylist(Context context, VideoObject video, PlaylistEntity playlist) {
		// The playlist row gets the new image and count first, then the playlist-video link is
		// added, then the video row is stored through saveVideo. A playlist with count 4 ends at
		// 5.
		PlaylistRepository playlistStore = new PlaylistRepository(context);
		PlaylistSongRepository playlistVideoStore = new PlaylistSongRepository(context);
		VideoRepository videoStore = new VideoRepository(context);

		// The duplicate test looks only at the link rows, not at the count or image.
		if (!playlistVideoStore.containsSong(playlist.getPlaylistId(), video.getId())) {
			playlist.setImage(video.getThumbnailUrl());
			playlist.setCount(playlist.getCount() + 1);
			playlistStore.updateImageAndCount(playlist);
			playlistVideoStore.addSong(new PlaylistVideo(playlist.getPlaylistId(), video.getId()));
			videoStore.saveVideo(video);

			Toast.makeText(context, "Add " + video.getTitle() + " to Playlist " + playlist.getName() + " successed",
					Toast.LENGTH_SHORT).show();

			Intent intent = new Intent("action.music.ytfor.refesh.my.playlist");
			context.sendBroadcast(intent);
		} else {
			Toast.makeText(context, "Video already exists in Playlist " + playlist.getName(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Here video.getLocalPlaylistId() holds the id of the playlist the video is removed from.
	 */
	public static void removeVideoFromPlaylist(Context context, VideoObject video) {
		// Removes the link and lowers the stored count by one without going below 0; count 3
		// becomes 2, and count 0 stays 0. The playlist image then becomes the thumbnail of the
		// first video from getPlaylistVideosReversed, or an empty string when none remain.
		PlaylistRepository playlistStore = new PlaylistRepository(context);
		PlaylistSongRepository playlistVideoStore = new PlaylistSongRepository(context);
		VideoRepository videoStore = new VideoRepository(context);
		// The playlist for getLocalPlaylistId() is expected to exist, since its result is
		// dereferenced below.
		PlaylistEntity myPlayList = playlistStore.getPlaylist(video.getLocalPlaylistId());

		PlaylistVideo pv = new PlaylistVideo(video.getLocalPlaylistId(), video.getId());
		playlistVideoStore.removeSong(pv);
		if (myPlayList.getCount() > 0) {
			myPlayList.setCount(myPlayList.getCount() - 1);
		} else {
			myPlayList.setCount(0);
		}

		playlistStore.updateCount(myPlayList);

		List<VideoObject> videos = videoStore.getPlaylistVideosReversed(video.getLocalPlaylistId());
		if (videos.size() <= 0) {
			// A new entity with this playlist id carries the image to updateImage; the loaded
			// myPlayList is not reused for it.
			playlistStore.updateImage(new PlaylistEntity(video.getLocalPlaylistId(), "", "", 0));
		} else {
			playlistStore.updateImage(new PlaylistEntity(video.getLocalPlaylistId(), "", videos.get(0).getThumbnailUrl(), 0));
		}
		Intent intent = new Intent("action.music.ytfor.refesh.my.playlist");
		context.sendBroadcast(intent);
	}

	/**
	 * The library order doubles as the library marker: it takes a value from the next-library-order
	 * counter on add, and 0 on removal. With a counter of 12, the video gets library order 12 and the
	 * counter becomes 13.
	 */
	public static void addVideoToLibrary(Context context, VideoObject video) {
		VideoRepository videoStore = new VideoRepository(context);
		AppPreferences preferences = new AppPreferences(context);
		// isFavorite decides membership. A video already stored, for example through a playlist,
		// is updated with updateFavorite; otherwise the whole video is saved.
		if (!videoStore.isFavorite(video.getId())) {
			video.setLibraryOrder(preferences.getNextLibraryOrder());

			if (videoStore.containsVideo(video.getId())) {
				videoStore.updateFavorite(video);
			} else {
				videoStore.saveVideo(video);
			}

			// The counter is read again and advanced only after the video is stored.
			preferences.setNextLibraryOrder((preferences.getNextLibraryOrder()) + 1);
			Intent intent = new Intent("action.music.ytfor.remove.favorites");
			context.sendBroadcast(intent);
			AppUtils.showToast(context, "This video added to library");
		} else {
			AppUtils.showToast(context, "This video already exists in library");
		}
	}

	/**
	 * There is no membership check, so removing a video that is not in the library still writes
	 * order 0 and reports success.
	 */
	public static void removeVideoFromLibrary(Context context, VideoObject video) {
		VideoRepository videoStore = new VideoRepository(context);
		// Library order 0 takes the video out of the library; the row itself stays.
		video.setLibraryOrder(0);
		videoStore.updateFavorite(video);
		Intent intent = new Intent("action.music.ytfor.remove.favorites");
		context.sendBroadcast(intent);
		AppUtils.showToast(context, "Remove video success!");
	}

	@SuppressWarnings("deprecation")
	public static void showNewPlaylistWithPrivacyDialog(final Context context, final ContentRepository repository) {
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		final AppPreferences preferences = new AppPreferences(context);

		// Only the dialog frame uses the Holo theme; the fields are created with the plain context
		// and get explicit text colours.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
				android.R.style.Theme_Holo_Dialog));
		builder.setTitle("New Playlist");

		// Set up the input
		LinearLayout info = new LinearLayout(context);
		LayoutParams infoLp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		info.setLayoutParams(infoLp);
		info.setOrientation(LinearLayout.VERTICAL);
		info.setPadding(50, 50, 50, 0);

		final EditText inputPlistName = new EditText(context);
		inputPlistName.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		inputPlistName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		inputPlistName.setHint("Enter playlist name here");
		inputPlistName.setTextColor(Color.BLACK);
		inputPlistName.setHintTextColor(Color.GRAY);
		inputPlistName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		inputPlistName.setSingleLine();
		info.addView(inputPlistName);

		final CheckBox cbPrivate = new CheckBox(context);
		cbPrivate.setTextColor(Color.BLACK);
		cbPrivate.setText("Is Private");
		info.addView(cbPrivate);

		builder.setView(info);

		// Set up the buttons
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = inputPlistName.getText().toString().trim();

				if (TextUtils.isEmpty(name)) {
					Toast.makeText(context, "Invalid playlist name", Toast.LENGTH_SHORT).show();
					showNewPlaylistWithPrivacyDialog(context, repository);
				} else {
					Playlist2 playlist = new Playlist2();
					playlist.setName(name);
					if (cbPrivate.isChecked()) {
						playlist.setPrivate(true);
					} else {
						playlist.setPrivate(false);
					}
					repository.savePlaylist(playlist);
				}
				imm.hideSoftInputFromWindow(inputPlistName.getWindowToken(), 0);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				imm.hideSoftInputFromWindow(inputPlistName.getWindowToken(), 0);
			}
		});

		AlertDialog alertDialogShow = builder.create();

		if (preferences.getOverlayMode() > 0) {
			if (!AppUtils.isTablet(context)) {
				WindowManager.LayoutParams params = alertDialogShow.getWindow().getAttributes();
				params.gravity = Gravity.CENTER;
				// The privacy dialogs are taller, so they are shifted up by 200 pixels instead of
				// 150.
				params.y = -200;
			}

			alertDialogShow.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		}

		alertDialogShow.show();
	}

	@SuppressWarnings("deprecation")
	public static void showRenamePlaylistWithPrivacyDialog(final Activity context, final Playlist2 playlist) {
		final AppPreferences preferences = new AppPreferences(context);
		final ContentRepository playlistStore = new ContentRepository(context);
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
				android.R.style.Theme_Holo_Dialog));
		builder.setTitle("Rename playlist");

		// Set up the input
		LinearLayout info = new LinearLayout(context);
		LayoutParams infoLp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		info.setLayoutParams(infoLp);
		info.setOrientation(LinearLayout.VERTICAL);
		info.setPadding(50, 50, 50, 0);

		final EditText inputPlistName = new EditText(context);
		inputPlistName.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		inputPlistName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		inputPlistName.setText(playlist.getName());
		inputPlistName.setSelection(inputPlistName.getText().length());
		inputPlistName.setTextColor(Color.BLACK);
		inputPlistName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		inputPlistName.setSingleLine();
		info.addView(inputPlistName);

		final CheckBox cbPrivate = new CheckBox(context);
		cbPrivate.setText("Is Private");
		cbPrivate.setTextColor(Color.WHITE);
		// The checkbox starts from the playlist's current privacy flag.
		if (playlist.isPrivate()) {
			cbPrivate.setChecked(true);
		} else {
			cbPrivate.setChecked(false);
		}
		info.addView(cbPrivate);

		builder.setView(info);

		// Set up the buttons
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = inputPlistName.getText().toString().trim();

				if (TextUtils.isEmpty(name)) {
					Toast.makeText(context, "Invalid playlist name", Toast.LENGTH_SHORT).show();
					showRenamePlaylistWithPrivacyDialog(context, playlist);
				} else {
					playlist.setName(name);
					if (cbPrivate.isChecked()) {
						playlist.setPrivate(true);
					} else {
						playlist.setPrivate(false);
					}
					playlistStore.updatePlaylist(playlist);
				}
				imm.hideSoftInputFromWindow(inputPlistName.getWindowToken(), 0);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				imm.hideSoftInputFromWindow(inputPlistName.getWindowToken(), 0);
			}
		});

		AlertDialog alertDialogShow = builder.create();

		if (preferences.getOverlayMode() > 0) {
			if (!AppUtils.isTablet(context)) {
				WindowManager.LayoutParams params = alertDialogShow.getWindow().getAttributes();
				params.gravity = Gravity.CENTER;
				params.y = -200;
			}
			alertDialogShow.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		}

		alertDialogShow.show();
	}
}
