/*
 * Loads and shows one prestitial interstitial each time displayInterstitial is called. The call
 * records a start time. In debug builds it first fetches the advertising ID on a background task
 * so the device can be registered as a test device; in other builds it builds the request
 * immediately. buildInterstitial takes the ad unit id and custom targeting from a DFPAd and loads
 * an InterstitialAd. The shared adListener shows the ad only if it loaded within five seconds of
 * the start time. Every ending path (closed, failed, too slow, or no ID in a debug build) calls
 * the optional listener's onFinishAd.
 */
package com.solvalor.barcelona.ads;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.common.base.Optional;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.tweaks.BarcelonaTweaks;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class InterstitialAdHelper {

    /**
     * Load budget in milliseconds, measured from interstitialLoadStart.
     */
    private static final long AD_LOAD_TIMEOUT_DURATION = 5000l;

    private Activity activity;
    private InterstitialAd interstitialAd;
    private DFPAd dfpAd;
    /**
     * Taken from SystemClock.elapsedRealtime, so it is not affected by wall-clock changes.
     */
    private long interstitialLoadStart;
    private OnAdStateListener adStateListener;
    private DFPAd.DFPAdDebugListener adDebugListener;

    /**
     * A single listener shared by every load; it reads interstitialLoadStart and interstitialAd
     * from whichever call ran last.
     */
    private AdListener adListener = new AdListener() {

        @Override
        public void onAdClosed() {
            super.onAdClosed();

            Log.d("Interstital ad closed");

            if (adStateListener != null) {
                adStateListener.onFinishAd();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);

            Log.d("Interstitial ad failed to load with error: %s", errorCode);

            if (adStateListener != null) {
                adStateListener.onFinishAd();
            }

        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            Log.d("Interstital ad opened");
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

            final long currentTime = SystemClock.elapsedRealtime();
            // For example, with a start at 10000 ms, a load at 14000 is shown because 14000 <=
            // 15000, but a load at 16000 is dropped and reported as finished.
            if (currentTime <= interstitialLoadStart + AD_LOAD_TIMEOUT_DURATION)
            {
                Log.d("Interstitial ad loaded, about to show interstitial");
                interstitialAd.show();
            }
            else
            {
                Log.d("Interstitial took too long to load, aborting display");
                if (adStateListener != null) {
                    adStateListener.onFinishAd();
                }
            }
        }
    };

    public InterstitialAdHelper(final Activity activity) {
        this.activity = activity;
    }

    public void displayInterstitial() {

        Log.d("Building interstitial ad");

        // Built again on each call, then attached to the new DFPAd in buildInterstitial.
        adDebugListener = AdDebugging.buildAdDebugListener(activity);

        // Stamped before the advertising-ID lookup, so time spent on that lookup in debug builds
        // counts against the five-second budget.
        interstitialLoadStart = SystemClock.elapsedRealtime();

        if (BarcelonaApplication.getApplication().isDebugBuild()) {
            // Get the Advertising ID for this
            new GetGAIDTask().execute();
        } else {
            // Just build and display it
            buildInterstitial(Optional.<AdvertisingIdClient.Info>absent());
        }
    }

    private void buildInterstitial(final Optional<Info> gaidInfo) {
        final AdPathParams interstitialParams =
                new AdPathParams(Optional.of(Arrays.asList("prestitial")), Optional.of("prestitial"), AdPathParams.Type.PRESTITIAL);
        // Used only as a source of the unit id, targeting and debug info; this helper never calls
        // loadAd on it, and the request goes through InterstitialAd instead.
        dfpAd = DFPAdGenerator.getPrestitialAd(interstitialParams, 0);

        interstitialAd = new InterstitialAd(BarcelonaApplication.getApplication().getApplicationContext());
        interstitialAd.setAdUnitId(dfpAd.getAdUnitId());
        final AdRequest.Builder requestBuilder = new AdRequest.Builder();
        if (BarcelonaApplication.getApplication().isDebugBuild()) {
            // With no ID, the helper returns without loading and tells the listener the ad flow ended.
            if (!gaidInfo.isPresent()) {
                Log.d("Debug builds require a valid AdvertisitingIdClient Info.Id, aborting displaying of interstitial");
                if (adStateListener != null) {
                    adStateListener.onFinishAd();
                }
                return;
            }
            // Marks this device as a test device, so debug builds receive test ads.
            requestBuilder.addTestDevice(gaidInfo.get().getId());
            requestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        }

        Bundle bundle = new Bundle();
        // Each targeting value is cast to String, so on this path the prestitial targeting must
        // hold only String values.
        for (Map.Entry<String, Object> customTargetEntry : dfpAd.getCustomTargetings().entrySet()) {
            bundle.putString(customTargetEntry.getKey(), (String) customTargetEntry.getValue());
        }
        // The targeting reaches the request as AdMob network extras rather than as DFP custom
        // targeting.
        requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

        final AdRequest adRequest = requestBuilder.build();
        dfpAd.setDfpAdDebugListener(adDebugListener);

        // Set before loadAd so that every outcome of this request reaches the shared listener.
        interstitialAd.setAdListener(adListener);

        loadInterstitial(adRequest);
    }

    private void loadInterstitial(final AdRequest adRequest) {
        if(adDebugListener != null && BarcelonaTweaks.getDebugAdRequests()){
            adDebugListener.showAdDebugInfo(dfpAd, AdDebugging.AdDebugType.REQUEST);
        }
        interstitialAd.loadAd(adRequest);

    }

    /**
     * Runs the blocking advertising-ID lookup off the main thread, then continues with
     * buildInterstitial in onPostExecute.
     */
    private class GetGAIDTask extends AsyncTask<String, Integer, Optional<Info>> {

        @Override
        protected Optional<Info> doInBackground(String... params) {
            try {
                // fromNullable turns a null result into absent, which buildInterstitial treats the
                // same as a failed lookup.
                return Optional.fromNullable(AdvertisingIdClient.getAdvertisingIdInfo(activity));
            } catch (final IOException e) {
                Log.exception(e, "IOException showing interstitial ad");
            } catch (final GooglePlayServicesNotAvailableException e) {
                Log.exception(e, "Google Play Services not available on device to display interstitial ad");
            } catch (final GooglePlayServicesRepairableException e) {
                Log.exception(e, "Error connecting to Google Play Services during interstital ad display");
            }
            // Any of the three caught failures also yields absent, so buildInterstitial aborts and
            // calls onFinishAd.
            return Optional.absent();
        }

        @Override
        protected void onPostExecute(Optional<Info> gaidInfo) {
            // Runs on the UI thread once the background lookup finishes, whatever its result.
            buildInterstitial(gaidInfo);
        }
    }

    /**
     * If no listener is set, the ending paths complete silently and no caller is told the
     * interstitial flow is over.
     */
    public void setAdStateListener(final OnAdStateListener adStateListener) {
        this.adStateListener = adStateListener;
    }

}
