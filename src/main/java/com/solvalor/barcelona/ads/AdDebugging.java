package com.solvalor.barcelona.ads;

import android.app.Activity;
import android.widget.Toast;

/**
 * On-screen ad debugging. DFPAd decides, from the BarcelonaTweaks flags, which events reach the
 * listener.
 */
public final class AdDebugging {

    public enum AdDebugType {
        REQUEST,
        MANUAL_IMPRESSION,
        FAILURE,
        RESPONSE
    }

    private AdDebugging() {}

    /** A listener that shows each event it is given as a Toast on the activity. */
    public static DFPAd.DFPAdDebugListener buildAdDebugListener(final Activity activity) {
        return new DFPAd.DFPAdDebugListener() {
            @Override
            public void showAdDebugInfo(final DFPAd dfpAd, final AdDebugType type) {
                // Events that arrive once the activity is finishing are dropped, so no Toast is
                // made from an activity that is going away.
                if (activity.isFinishing()) {
                    return;
                }
                // The text is the enum constant's name and the ad unit, e.g. "REQUEST:
                // /1234/paper/news".
                Toast.makeText(activity, String.format("%s: %s", type, dfpAd.getAdUnitId()), Toast.LENGTH_SHORT).show();
            }
        };
    }
}
