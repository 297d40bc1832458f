// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which this machine cannot
// have. Written from the app's calls; not the SDK's code. No ad ever fills: loadAd() reports onError.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A full-screen ad. It never loads, so show() has nothing to show. */
public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** Answers "no fill" later on the main looper, unless destroyed first. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(InterstitialAd.this, new AdError());
                }
            }
        });
    }

    public void show() {
    }

    public void destroy() {
        listener = null;
    }
}
