package com.solvalor.barcelona.fragments.f2;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.solvalor.barcelona.activities.dynamic.PresentationSourcePresenter;
import com.solvalor.barcelona.analytics.NavigationContext;

/**
 * Loads the F2 pages of one {@link F2AppCollectionSource} for an {@link F2WebFragment}, and gives
 * its titles and options menu.
 */
public interface F2AppCollectionManager {
    /**
     * Failure comes through the future, as when the alerts manager finds no config or page.
     */
    ListenableFuture<F2AppCollection> load();

    /**
     * May be absent until load has completed.
     */
    Optional<String> getToolbarTitle();

    /** The title of the tab that shows the page at pageIndex. */
    Optional<String> getTitleForPage(int pageIndex);

    boolean hasMenu();

    boolean onOptionsItemSelected(MenuItem item);

    void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater);

    /**
     * Implementations may ignore the navigation context and presenter.
     */
    void setNavigationContext(NavigationContext navigationContext);

    void setPresentationSourcePresenter(Optional<PresentationSourcePresenter> presenter);
}
