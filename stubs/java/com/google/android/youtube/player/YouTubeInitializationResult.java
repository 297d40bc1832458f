// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which this
// machine cannot have (it needs the YouTube app). Written from the app's calls; not the
// library's code.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Why the player could not be initialised. The stand-in fails only for a missing API key. */
public enum YouTubeInitializationResult {
    DEVELOPER_KEY_INVALID;

    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(toString()).create();
    }
}
