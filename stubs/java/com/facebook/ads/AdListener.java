// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which this machine cannot
// have. Written from the app's calls; not the SDK's code. No ad ever fills: loadAd() reports onError.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
