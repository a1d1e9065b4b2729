package com.solvalor.barcelona.sharing;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.analytics.AnalyticsManager;

/**
 * ShareChooserReceiver will receive all intents for which the destination of sharing
 * was chosen. This is only available for Android 5.1 and above.
 */
public class ShareChooserReceiver extends BroadcastReceiver{

    /**
     * Invoked through the PendingIntent built in MediaSharingManager once the user picks a share
     * target.
     */
    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
        // if running lollipop mr1 then log share destination
        try {
            // EXTRA_CHOSEN_COMPONENT is only supplied from API 22, matching the condition under
            // which the PendingIntent is registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Missing extras or a missing component throw a NullPointerException. The catch
                // below logs it, so a failed analytics report never crashes the receiver.
                final ComponentName componentName =
                        (ComponentName )intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);
                // report the package chosen as the share destination
                AnalyticsManager.getInstance().logShare(componentName.getPackageName());
            }
        } catch (final Exception e) {
            // All failures are swallowed after logging. The share has already been dispatched, and
            // only its analytics record is lost.
            Log.exception(e,
                          "Failed to report share destination");
        }
    }
}
