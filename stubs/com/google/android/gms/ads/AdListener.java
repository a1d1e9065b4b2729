// Stand-in for the Google Mobile Ads listener: empty callbacks an ad view reports to.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdFailedToLoad(int errorCode) {}

    public void onAdLoaded() {}

    public void onAdOpened() {}

    public void onAdClosed() {}
}
