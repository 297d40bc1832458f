// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which this machine cannot
// have. Written from the app's calls; not the SDK's code. No ad ever fills: loadAd() reports onError.
package com.facebook.ads;

/** Why an ad did not load. The stand-in has one reason: no fill. */
public class AdError {

    AdError() {
    }
}
