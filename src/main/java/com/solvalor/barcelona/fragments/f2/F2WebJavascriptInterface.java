package com.solvalor.barcelona.fragments.f2;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.mindsea.library.logging.Log;

/**
 * The bridge the F2 page calls (as {@link #NAME}) while its apps load: each app registers, then
 * renders or fails. The page calls in on the web view's own thread; the calls are handed on to the
 * main thread in order.
 */
public class F2WebJavascriptInterface {

    public interface F2LoadingDelegate {
        void incrementF2AppCount();

        /** Called each time an app finishes; all have when the counts match. */
        void finishF2LoadingIfReady(int totalF2AppCount, int renderedF2AppCount);

        void setErrorOccurred(boolean value);
    }

    /** The name of the bridge object in the page. */
    public static final String NAME = "F2Android";

    private final F2AppRenderTally tally;
    private final F2LoadingDelegate delegate;
    /**
     * Calls from the page arrive on a web view thread; posting to the main looper keeps them in
     * order and on the tally's thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public F2WebJavascriptInterface(F2AppRenderTally tally, F2LoadingDelegate delegate) {
        this.tally = tally;
        this.delegate = delegate;
    }

    /**
     * Only methods with this annotation can be called from the page's script.
     */
    @JavascriptInterface
    public void appRegistered(final String appId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("F2 app registered: %s", appId);
                tally.appRegistered();
                delegate.incrementF2AppCount();
            }
        });
    }

    @JavascriptInterface
    public void appRendered(final String appId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("F2 app rendered: %s", appId);
                appFinished();
            }
        });
    }

    @JavascriptInterface
    public void appFailed(final String appId, final String reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.w("F2 app failed: %s (%s)", appId, reason);
                // Set before the finish check, so a failure that completes the load is already
                // flagged.
                delegate.setErrorOccurred(true);
                // A failed app is finished too, so the page still settles and shows the error.
                appFinished();
            }
        });
    }

    /**
     * With three registered, two rendered and one failed, this passes (3, 3). Counts can match
     * before later apps have registered.
     */
    private void appFinished() {
        tally.appFinished();
        // Failed apps are included in the second count.
        delegate.finishF2LoadingIfReady(tally.getRegisteredF2AppCount(), tally.getFinishedF2AppCount());
    }
}
