/*
 * Builds, for each call to newPresentationManager, a manager that shows an F2WebFragment for the
 * stored collection source and parent navigation context. The manager's toolbar shows no title and
 * no masthead until the fragment is shown, with upper-casing as configured.
 */
package com.solvalor.barcelona.activities.dynamic;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.fragments.BarcelonaFragment;
import com.solvalor.barcelona.fragments.f2.F2AppCollectionSource;
import com.solvalor.barcelona.fragments.f2.F2WebFragment;

/**
 * Presents the F2 pages of a collection source in an {@link F2WebFragment}.
 */
public class F2AppPresentationSource implements PresentationSource {
    private static final long serialVersionUID = 1L;

    private final Optional<NavigationContext> parentNavigationContext;
    private final F2AppCollectionSource collectionSource;
    private final boolean uppercaseToolbarTitle;

    /**
     * @param uppercaseToolbarTitle whether the toolbar title shown before the fragment is there is
     *                              upper-cased, as the fragment's own title is.
     */
    public F2AppPresentationSource(Optional<NavigationContext> parentNavigationContext, F2AppCollectionSource collectionSource,
                                   boolean uppercaseToolbarTitle) {
        // Stored as given, without null checks.
        this.parentNavigationContext = parentNavigationContext;
        this.collectionSource = collectionSource;
        this.uppercaseToolbarTitle = uppercaseToolbarTitle;
    }

    @Override
    public PresentationManager newPresentationManager(Context context) {
        // The context is unused; a new manager is returned on each call.
        return new F2AppPresentationManager();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("collectionSource", collectionSource).toString();
    }

    /**
     * An inner class, so it reads the enclosing source's fields.
     */
    private class F2AppPresentationManager extends AbstractBarcelonaFragmentPresentationManager {
        F2AppPresentationManager() {
            setToolbarTitleWhenNoFragment(Optional.<String>absent());
            setShouldShowMastheadWhenNoFragment(false);
            setShouldUppercaseToolbarTitleWhenNoFragment(uppercaseToolbarTitle);
            // This calls loadFragment, which returns at once because no activity is attached yet,
            // so the fragment is built only on attach.
            setFragmentLoader(new FragmentLoader() {
                @Override
                public ListenableFuture<BarcelonaFragment> loadFragment() {
                    // Completes at once with a new fragment made on each call.
                    return Futures.<BarcelonaFragment>immediateFuture(F2WebFragment.newFragment(collectionSource, parentNavigationContext));
                }
            });
        }
    }
}
