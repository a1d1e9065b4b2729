/*
 * Lets a presentation manager show a fragment that arrives later through a future. Configuration
 * setters come first; attach applies the toolbar settings to the activity and, like
 * setFragmentLoader, calls loadFragment, which starts only once both an activity and a loader are
 * set. Each load is numbered so that only the newest one's fragment is shown.
 */
package com.solvalor.barcelona.activities.dynamic;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.activities.DynamicPresentationActivity;
import com.solvalor.barcelona.fragments.BarcelonaFragment;

/**
 * Shows the fragment that its {@link FragmentLoader} gives; each new loader loads again and
 * replaces the fragment shown. Until the first fragment arrives, the toolbar shows the "when no
 * fragment" settings.
 */
public abstract class AbstractBarcelonaFragmentPresentationManager implements PresentationManager {
    private Optional<String> toolbarTitleWhenNoFragment = Optional.absent();
    private boolean shouldShowMastheadWhenNoFragment;
    private boolean shouldUppercaseToolbarTitleWhenNoFragment;
    private FragmentLoader fragmentLoader;
    /**
     * Null until attach; loadFragment does nothing while it is.
     */
    private DynamicPresentationActivity activity;
    // Only the result of the latest load is shown.
    private int loadCount;

    public void setToolbarTitleWhenNoFragment(Optional<String> toolbarTitle) {
        toolbarTitleWhenNoFragment = toolbarTitle;
    }

    public void setShouldShowMastheadWhenNoFragment(boolean showMasthead) {
        shouldShowMastheadWhenNoFragment = showMasthead;
    }

    public void setShouldUppercaseToolbarTitleWhenNoFragment(boolean uppercase) {
        shouldUppercaseToolbarTitleWhenNoFragment = uppercase;
    }

    public void setFragmentLoader(FragmentLoader fragmentLoader) {
        this.fragmentLoader = fragmentLoader;
        loadFragment();
    }

    @Override
    public void attach(DynamicPresentationActivity activity) {
        this.activity = activity;
        // The no-fragment settings are read here, so setters called after attach do not change the
        // toolbar.
        activity.showToolbarWithoutFragment(toolbarTitleWhenNoFragment, shouldUppercaseToolbarTitleWhenNoFragment,
                shouldShowMastheadWhenNoFragment);
        loadFragment();
    }

    @Override
    public void cleanUp() {
    }

    private void loadFragment() {
        // Whichever of attach and setFragmentLoader runs second starts the first load.
        if (activity == null || fragmentLoader == null) {
            return;
        }
        final int load = ++loadCount;
        Futures.addCallback(fragmentLoader.loadFragment(), new FutureCallback<BarcelonaFragment>() {
            @Override
            public void onSuccess(BarcelonaFragment fragment) {
                // With loads 1 and 2 in flight, a late result of load 1 finds loadCount at 2 and
                // is dropped.
                if (load == loadCount && !activity.isDestroyed()) {
                    activity.showFragment(fragment);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failure is only logged; nothing shown changes.
                Log.exception(t, "Unable to load the fragment to present");
            }
        }, BarcelonaApplication.getApplication().getMainThreadExecutor());
    }
}
