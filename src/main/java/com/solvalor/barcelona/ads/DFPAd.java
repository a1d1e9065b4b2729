/*
 * Wraps one PublisherAdView. The constructor configures the view once, loadAd sends a request
 * carrying the stored custom targeting, and this object receives the view's callbacks itself. The
 * isLoading and isLoaded flags are set by loadAd and cleared by the AdListener overrides; they
 * decide whether loadAd may run and what recordImpression does. A manual impression asked for
 * during a load is queued and then recorded in onAdLoaded. Outcomes go to an optional
 * DFPAdListener, and debug info goes to an optional DFPAdDebugListener when the matching tweak is
 * on.
 */
package com.solvalor.barcelona.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.analytics.AnalyticsManager;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.PropertyManager;
import com.solvalor.barcelona.tweaks.BarcelonaTweaks;

import java.util.HashMap;
import java.util.List;

/**
 * Base class that encapsulates one Dfp view and Dfp ad.
 */
public class DFPAd extends AdListener {

    /**
     * Receives the outcomes forwarded from the AdListener overrides below: adDidLoad from
     * onAdLoaded, adDidFailToLoad from onAdFailedToLoad and adDidClose from onAdClosed.
     */
    public interface DFPAdListener {
        void adDidLoad();
        void adDidFailToLoad();
        void adDidClose();
    }

    /**
     * Called with this ad and the stage reached (REQUEST, RESPONSE, FAILURE or MANUAL_IMPRESSION),
     * and only when the debug tweak for that stage is on.
     */
    public interface DFPAdDebugListener {
        void showAdDebugInfo(DFPAd dfpAd, AdDebugging.AdDebugType type);
    }

    private String adUnitId;
    /**
     * Each value is expected to be a String or a List of Strings; loadAd skips keys with any other
     * value type, and a null map sends no targeting at all.
     */
    private HashMap<String, Object> customTargetings;
    private AdSize[] adSizes;
    /**
     * Fixed at construction and passed to the view; recordImpression refuses to work unless this
     * is true.
     */
    private boolean manuallyRecordImpressions;
    /**
     * Only stored and returned here; no logic in this class reads it.
     */
    private int adPosition;
    private PublisherAdView publisherAdView;
    private DFPAdListener dfpAdListener;
    private DFPAdDebugListener dfpAdDebugListener;

    /**
     * True from the start of loadAd until the view reports success or failure.
     */
    private boolean isLoading;
    private boolean isLoaded;
    /**
     * Set by the caller while the view is on screen, so that onAdLoaded records an impression
     * straight away for an ad already being shown.
     */
    private boolean adIsDisplaying;
    /**
     * Queued impression, set when recordImpression is called during a load and consumed or cleared
     * by either load callback.
     */
    private boolean adNeedsRecordImpression;

    public DFPAd(final String adUnitId, final HashMap<String, Object> customTargetings,
                 final boolean manuallyRecordImpressions, final AdSize... adSizes) {
        this.adUnitId = adUnitId;
        this.customTargetings = customTargetings;
        this.manuallyRecordImpressions = manuallyRecordImpressions;
        this.adSizes = adSizes;

        // Created with the application context rather than an Activity.
        publisherAdView = new PublisherAdView(BarcelonaApplication.getApplication());
        publisherAdView.setBackgroundColor(PropertyManager.sharedInstance().lookUpKey(ColorRef.AD_BACKGROUND).intValue());
        publisherAdView.setAdUnitId(this.adUnitId);
        // With an empty varargs array, setAdSizes is not called and the view keeps whatever sizes
        // it had.
        if (adSizes.length > 0) {
            publisherAdView.setAdSizes(adSizes);
        }

        // Registering this object makes the overrides at the end of the class the view's
        // callbacks; they keep the flags up to date.
        publisherAdView.setAdListener(this);
        publisherAdView.setManualImpressionsEnabled(manuallyRecordImpressions);
    }

    public void setDfpAdDebugListener(final DFPAdDebugListener dfpAdDebugListener) {
        this.dfpAdDebugListener = dfpAdDebugListener;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdSize[] getAdSizes() {
        return adSizes;
    }

    public HashMap<String, Object> getCustomTargetings() {
        return customTargetings;
    }

    public void setAdPosition(final int adPosition) {
        this.adPosition = adPosition;
    }

    public void setDFPAdListener(final DFPAdListener dfpAdListener) {
        this.dfpAdListener = dfpAdListener;
    }

    /**
     * Ads that are displayed in a scrollable view should call this to ensure correct
     * impression time logging for the specified adview.
     *
     */
    public void setAdIsDisplaying(final boolean adIsDisplaying) { this.adIsDisplaying = adIsDisplaying; }

    public boolean getAdIsDisplaying() { return adIsDisplaying; }

    public void removeDFPAdListener() {
        dfpAdListener = null;
    }

    public void removeDFPAdDebugListener() {
        dfpAdDebugListener = null;
    }

    public void loadAd() {
        // Loading a second time must go through reloadIfNecessary, which clears isLoaded first.
        if (isLoaded) {
            throw new RuntimeException("Ad already loaded.");
        }

        Log.i("Loading ad with unit id: " + adUnitId + " and parameters: " + customTargetings);

        // Set before the request is sent, so a recordImpression call made from now on is queued
        // rather than dropped.
        isLoading = true;

        final PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();

        if (customTargetings != null) {
            for (final String key : customTargetings.keySet()) {
                if (customTargetings.get(key) instanceof String) {
                    adRequestBuilder.addCustomTargeting(key, (String) customTargetings.get(key));
                } else if (customTargetings.get(key) instanceof List<?>) {
                    adRequestBuilder.addCustomTargeting(key, (List<String>) customTargetings.get(key));
                } else {
                    // The bad key is logged and skipped; the request is still built and sent with
                    // the remaining keys.
                    Log.exception(new RuntimeException("Invalid custom targeting type"), "Invalid custom targeting type");
                }
            }
        }

        final PublisherAdRequest adRequest = adRequestBuilder.build();
        publisherAdView.loadAd(adRequest);

        if (dfpAdDebugListener != null && BarcelonaTweaks.getDebugAdRequests()) {
            dfpAdDebugListener.showAdDebugInfo(this, AdDebugging.AdDebugType.REQUEST);
        }
    }

    public void reloadIfNecessary() {
        // A reload during an in-flight request is ignored. Otherwise, for example after a failure
        // or a completed load, clearing isLoaded lets loadAd's guard pass.
        if (isLoading) {
            return;
        }
        isLoaded = false;
        loadAd();
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public PublisherAdView getAdView() {
        return publisherAdView;
    }

    public void recordImpression() {
        // The view only accepts recordManualImpression when manual impressions were enabled in the
        // constructor.
        if (!manuallyRecordImpressions) {
            Log.exception(new IllegalStateException(), "This ad is not configured for manual impression recording");
            return;
        }
        // If the ad isn't loaded, queue up a manual record to occur once the ad is loaded
        if (!isLoading && isLoaded) {
            Log.d("DFPAd", String.format("Manual ad impression recorded for ad: %s", adUnitId));
            publisherAdView.recordManualImpression();
            if (dfpAdDebugListener != null && BarcelonaTweaks.getDebugAdManualImpressions()) {
                dfpAdDebugListener.showAdDebugInfo(this, AdDebugging.AdDebugType.MANUAL_IMPRESSION);
            }
        } else if (isLoading && !isLoaded) {
            Log.d("DFPAd", String.format("Queuing manual ad impression record for loading ad: %s", adUnitId));
            adNeedsRecordImpression = true;
        }
    }

    /**
     * The listeners are cleared first, so any callbacks that arrive after cleanup have no one to
     * notify.
     */
    public void cleanup() {
        removeDFPAdListener();
        removeDFPAdDebugListener();
        destroyAd();
    }

    public void destroyAd() {
        if (publisherAdView != null) {
            Log.d("DFPAd", String.format("Destroying ad: %s", adUnitId));
            // The flags are left untouched, and the view is not recreated, so this object is not
            // meant to be loaded again afterwards.
            publisherAdView.pause();
            publisherAdView.destroy();
        }
    }

    // - (AdListener)

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // isLoaded keeps its previous value, and a queued impression is dropped because there is
        // no ad to record it against.
        isLoading = false;
        adNeedsRecordImpression = false;

        if (dfpAdListener != null) {
            dfpAdListener.adDidFailToLoad();
        }

        if (dfpAdDebugListener != null && BarcelonaTweaks.getDebugAdFailures()) {
            dfpAdDebugListener.showAdDebugInfo(this, AdDebugging.AdDebugType.FAILURE);
        }
    }

    @Override
    public void onAdLoaded() {
        isLoaded = true;
        isLoading = false;
        // Record a queued impression, or one for an ad that is already being displayed
        if (manuallyRecordImpressions && (adNeedsRecordImpression || adIsDisplaying)) {
            Log.d("DFPAd", String.format("A queued manual ad impression was recorded for ad: %s", adUnitId));
            publisherAdView.recordManualImpression();
            if (dfpAdDebugListener != null && BarcelonaTweaks.getDebugAdManualImpressions()) {
                dfpAdDebugListener.showAdDebugInfo(this, AdDebugging.AdDebugType.MANUAL_IMPRESSION);
            }
        }
        // Cleared even when nothing was recorded, so that a stale request cannot carry over into
        // the next load.
        adNeedsRecordImpression = false;

        if (dfpAdListener != null) {
            dfpAdListener.adDidLoad();
        }

        if (dfpAdDebugListener != null && BarcelonaTweaks.getDebugAdResponses()) {
            dfpAdDebugListener.showAdDebugInfo(this, AdDebugging.AdDebugType.RESPONSE);
        }
    }

    @Override
    public void onAdOpened() {
        // log analytics
        AnalyticsManager.getInstance().logAdvertisementOpened();
    }

    @Override
    public void onAdClosed() {
        // The listener is the only place where a close is reported; the flags are unchanged.
        if (dfpAdListener != null) {
            dfpAdListener.adDidClose();
        }
    }
}
