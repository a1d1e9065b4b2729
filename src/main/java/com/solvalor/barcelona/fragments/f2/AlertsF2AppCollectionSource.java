/*
 * Supplies the F2 collection for the alerts screen. Its manager transforms the cached app
 * configuration future on the main-thread executor, finds the page with slug alerts, and wraps it
 * as a single F2 page with ads between its apps. The found page is kept in the manager, so titles
 * stay absent until a load has completed. Menu, navigation context and presenter calls are
 * accepted and ignored.
 */
package com.solvalor.barcelona.fragments.f2;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.activities.dynamic.PresentationSourcePresenter;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.feed.transformers.DFPAdTransformerConfig;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.F2App;
import com.solvalor.barcelona.persistence.model.Page;

import java.util.List;

/**
 * The alerts page of the stored app configuration (slug {@value #ALERTS_SLUG}) as one F2 page,
 * titled with the page's title; it has no menu.
 */
public class AlertsF2AppCollectionSource implements F2AppCollectionSource {
    /**
     * Fixed because sources are serialized into fragment arguments.
     */
    private static final long serialVersionUID = 1L;

    static final String ALERTS_SLUG = "alerts";

    @Override
    public F2AppCollectionManager newManager() {
        return new AlertsF2AppCollectionManager();
    }

    @Override
    public String toString() {
        return "AlertsF2AppCollectionSource";
    }

    private static class AlertsF2AppCollectionManager implements F2AppCollectionManager {
        /**
         * Set only by a successful load; it stays absent if the configuration is missing or has no
         * alerts page.
         */
        private Optional<Page> alertsPage = Optional.absent();

        @Override
        public ListenableFuture<F2AppCollection> load() {
            // The function runs on the main-thread executor, so alertsPage is written on the main
            // thread.
            return Futures.transform(AppConfig.readCachedAppConfigAsync(), new Function<AppConfig, F2AppCollection>() {
                @Override
                public F2AppCollection apply(AppConfig appConfig) {
                    // An exception thrown inside the transform fails the returned future, and the
                    // caller sees it there.
                    if (appConfig == null) {
                        throw new IllegalStateException("No AppConfig stored");
                    }
                    Optional<Page> page = FluentIterable.from(appConfig.getPages()).firstMatch(new Predicate<Page>() {
                        @Override
                        public boolean apply(Page page) {
                            // The match is exact and case-sensitive; the first matching page wins
                            // if several share the slug.
                            return page.getSlug().equals(ALERTS_SLUG);
                        }
                    });
                    if (!page.isPresent()) {
                        throw new IllegalArgumentException("Unable to locate the Alerts Page object");
                    }
                    alertsPage = page;
                    return new AlertsF2AppCollection(page.get());
                }
            }, BarcelonaApplication.getApplication().getMainThreadExecutor());
        }

        @Override
        public Optional<String> getToolbarTitle() {
            if (!alertsPage.isPresent()) {
                return Optional.absent();
            }
            return Optional.of(alertsPage.get().getTitle());
        }

        @Override
        public Optional<String> getTitleForPage(int pageIndex) {
            // Alerts has one page, so its tab shares the toolbar title whatever the index.
            return getToolbarTitle();
        }

        @Override
        public boolean hasMenu() {
            return false;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return false;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        }

        @Override
        public void setNavigationContext(NavigationContext navigationContext) {
        }

        @Override
        public void setPresentationSourcePresenter(Optional<PresentationSourcePresenter> presenter) {
        }
    }

    private static class AlertsF2AppCollection implements F2AppCollection {
        private final Page page;

        AlertsF2AppCollection(Page page) {
            this.page = page;
        }

        @Override
        public List<F2WebFragmentConfiguration> getF2WebFragmentConfigurations() {
            // Every F2 app counts toward the ad frequency.
            Predicate<Object> filter = new Predicate<Object>() {
                @Override
                public boolean apply(Object input) {
                    return input instanceof F2App;
                }
            };
            // The page's frequency and minimum place the ads, with no cap on their number: for
            // example, frequency 3 and minimum 2 put ads after the 2nd, 5th and 8th apps, as long
            // as another app follows each one.
            DFPAdTransformerConfig dfpAdTransformerConfig = new DFPAdTransformerConfig(filter,
                    Optional.of(page.getAdFrequency()), Optional.of(page.getAdFrequencyMin()), Optional.<Integer>absent());
            // One page only, tagged with its slug, which the ad generator turns into the
            // markets/alerts ad unit and the F2 container turns into its base URL.
            return ImmutableList.of(new F2WebFragmentConfiguration(page.getF2Apps(), dfpAdTransformerConfig, Optional.of(page.getSlug())));
        }
    }
}
