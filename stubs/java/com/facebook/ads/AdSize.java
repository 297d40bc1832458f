// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which this machine cannot
// have. Written from the app's calls; not the SDK's code. No ad ever fills: loadAd() reports onError.
package com.facebook.ads;

/** A banner size. */
public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
