/*
 * Decides whether the watchlist screen shows the F2 web watchlist or the login fragment. Each
 * presentation manager registers with the shared UserManager when it is constructed and removes
 * itself in cleanUp. When the status becomes READY or PREPARE_FAILED_FATAL, it sets a fresh
 * WatchlistLoginFragmentLoader so the choice is made again. The loader picks the watchlist only
 * for a signed-in user whose info can be read, falls back to the login fragment otherwise or on
 * any error, and returns an already completed future.
 */
package com.solvalor.barcelona.fragments.f2;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.activities.dynamic.AbstractBarcelonaFragmentPresentationManager;
import com.solvalor.barcelona.activities.dynamic.FragmentLoader;
import com.solvalor.barcelona.activities.dynamic.PresentationManager;
import com.solvalor.barcelona.activities.dynamic.PresentationSource;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.fragments.BarcelonaFragment;
import com.solvalor.barcelona.user.UserManager;

public class WatchlistLoginPresentationSource implements PresentationSource {
    /**
     * Passed on to whichever fragment the loader creates.
     */
    private final Optional<NavigationContext> parentNavigationContext;

    public WatchlistLoginPresentationSource(Optional<NavigationContext> parentNavigationContext) {
        this.parentNavigationContext = parentNavigationContext;
    }

    @Override
    public PresentationManager newPresentationManager(Context context) {
        return new WatchlistLoginPresentationManager();
    }

    private class WatchlistLoginPresentationManager extends AbstractBarcelonaFragmentPresentationManager implements UserManager.EventListener {

        public WatchlistLoginPresentationManager() {

            // No toolbar title, no masthead and no uppercasing are set for the time before a
            // fragment is loaded.
            setToolbarTitleWhenNoFragment(Optional.<String>absent());
            setShouldShowMastheadWhenNoFragment(false);
            setFragmentLoader(new WatchlistLoginFragmentLoader());
            setShouldUppercaseToolbarTitleWhenNoFragment(false);

            // Registration happens in the constructor, so cleanUp must be called to remove this
            // listener from the UserManager.
            observeUserManager();
        }

        private void observeUserManager() {
            UserManager um = UserManager.Companion.getSharedInstance();
            if (um != null)
                um.addEventListener(this);
        }

        @Override
        public void statusChanged(UserManager.Status status) {
            // Only these two statuses replace the loader; every other status is ignored here.
            switch (status) {
                case READY:
                    Log.d("UserManager ready, reconfiguring watchlist fragment loader");
                    updateFragmentLoader();
                    break;
                // Replacing the loader here makes the next load choose the login fragment, because
                // canGetUserInfo and isSignedIn are checked again.
                case PREPARE_FAILED_FATAL:
                    Log.d("UserManager failed prepare, unable to dynamically load watchlist fragments, so simply displaying the login fragment");
                    updateFragmentLoader();
                    break;
            }
        }

        @Override
        public void cleanUp() {
            UserManager um = UserManager.Companion.getSharedInstance();
            if (um != null)
                um.removeEventListener(this);
        }

        private void updateFragmentLoader() {
            // A new loader instance is set, so the signed-in check runs again when this loader is
            // next used.
            setFragmentLoader(new WatchlistLoginFragmentLoader());
        }
    }

    private class WatchlistLoginFragmentLoader implements FragmentLoader {


        @Override
        public ListenableFuture<BarcelonaFragment> loadFragment() {
            BarcelonaFragment fragment;

            UserManager um = UserManager.Companion.getSharedInstance();
            try {
                // All three checks must pass, and a missing UserManager short-circuits before
                // either call.
                if (um != null && um.canGetUserInfo() && um.isSignedIn()) {
                    fragment = F2WebFragment.newFragment(new WatchlistF2AppCollectionSource(), parentNavigationContext);
                } else {
                    fragment = WatchlistLoginFragment.newFragment(parentNavigationContext);
                }
            } catch (Throwable t) {
                fragment = WatchlistLoginFragment.newFragment(parentNavigationContext);
            }

            // The fragment is chosen synchronously, so the future is already complete when it is
            // returned.
            return Futures.<BarcelonaFragment>immediateFuture(fragment);
        }
    }
}
