/*
 * Base for player screens that handles a failed YouTube player start. Recoverable errors show the
 * library's error dialog, other errors a long toast with the reason, and returning from that
 * dialog re-initializes the player through the subclass's provider.
 */
package com.music.foryt3;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import unnamed.ApiKeyProvider;

public abstract class YouTubeFailureRecoveryActivity extends AppCompatActivity implements YouTubePlayer.OnInitializedListener {
	@Override public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, 1).show();
		} else {
			String errorMessage = String.format(getString(R.string.error_youtube_fragment_player), errorReason.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the dialog opened above; the result code is not checked, so any
		// return retries initialization.
		if (requestCode == 1) {
			getProvider().initialize(ApiKeyProvider.getApiKey(getApplicationContext()), this);
		}
	}

	protected abstract YouTubePlayer.Provider getProvider();
}
