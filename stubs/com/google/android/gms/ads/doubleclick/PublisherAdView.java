// Stand-in for the Google Ad Manager banner view: a grey placeholder marked "Ad" that reports each load as loaded.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends TextView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize[] adSizes = new AdSize[0];
    private AdListener adListener;
    private boolean manualImpressionsEnabled;
    private PublisherAdRequest lastAdRequest;
    private int manualImpressionCount;
    private boolean destroyed;

    public PublisherAdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes.clone();
    }

    public AdSize[] getAdSizes() {
        return adSizes.clone();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setManualImpressionsEnabled(boolean enabled) {
        manualImpressionsEnabled = enabled;
    }

    /** Keeps the request and reports onAdLoaded in a later main-looper message, unless destroyed by then. */
    public void loadAd(PublisherAdRequest request) {
        // Always succeeds here; the real view requests an ad and may report onAdFailedToLoad
        // instead.
        lastAdRequest = request;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /** The request given to the latest loadAd, or null before the first. */
    public PublisherAdRequest getLastAdRequest() {
        return lastAdRequest;
    }

    public void recordManualImpression() {
        // Only counted here; the real view sends the impression.
        manualImpressionCount++;
    }

    public int getManualImpressionCount() {
        return manualImpressionCount;
    }

    /** No ad plays here, so there is nothing to pause. */
    public void pause() {}

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
