/*
 * Builds the watchlist collection from the cached app config. load reads the config
 * asynchronously, picks the first page whose slug is "watchlist" and wraps it in a
 * WatchlistF2AppCollection on the main-thread executor. If no such page exists, the returned
 * future fails. The manager also supplies the toolbar title and the menu, and it handles the
 * sign-out and alerts items. The alerts item uses the presenter and navigation context stored by
 * the two setters, so those setters must run before an item is selected. The collection turns the
 * page's F2 apps and ad settings into one web fragment configuration.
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
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.activities.dynamic.F2AppPresentationSource;
import com.solvalor.barcelona.activities.dynamic.PresentationSourcePresenter;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.feed.transformers.DFPAdTransformerConfig;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.F2App;
import com.solvalor.barcelona.persistence.model.Page;
import com.solvalor.barcelona.propertyManager.BoolRef;
import com.solvalor.barcelona.user.UserManager;

import java.util.List;

/*
 * This is an F2AppCollectionSource that creates an F2AppCollection based on the configuration page
 * for the watchlist page in the cached app configuration.
 * It creates a single F2WebFragmentConfiguration.
 */
public class WatchlistF2AppCollectionSource implements F2AppCollectionSource {
    /**
     * Matched with equals, so the comparison is exact and case-sensitive.
     */
    private static final String WATCHLIST_SLUG = "watchlist";
    /**
     * Compared against MenuItem ids in onOptionsItemSelected alongside the resource ids.
     */
    private static final int DEBUG_MENU_ITEM_SIGN_OUT_ID = 1;

    @Override
    public F2AppCollectionManager newManager() {
        return new WatchlistF2AppCollectionManager();
    }

    public class WatchlistF2AppCollectionManager implements F2AppCollectionManager {
        /**
         * Both are set only through the setters near the end of the manager; onOptionsItemSelected
         * reads them for the alerts item.
         */
        private Optional<PresentationSourcePresenter> presenter;
        private NavigationContext navigationContext;

        @Override
        public ListenableFuture<F2AppCollection> load() {
            // Asynchronous read, so the page lookup happens when the config future completes, not
            // during load itself.
            ListenableFuture<AppConfig> appConfigFuture = AppConfig.readCachedAppConfigAsync();
            return Futures.transform(appConfigFuture, new Function<AppConfig, F2AppCollection>() {
                @Override
                public F2AppCollection apply(AppConfig appConfig) {
                    // firstMatch stops at the first page with the slug, so any later page with the
                    // same slug is ignored.
                    Optional<Page> pageOptional = FluentIterable.from(appConfig.getPages()).firstMatch(new Predicate<Page>() {
                        @Override
                        public boolean apply(Page page) {
                            return page.getSlug().equals(WATCHLIST_SLUG);
                        }
                    });

                    if (!pageOptional.isPresent()) {
                        // Throwing inside the transform fails the returned future with this
                        // exception instead of returning an empty collection.
                        throw new IllegalArgumentException(String.format("Unable to locate the Watchlist Page object"));
                    } else {
                        Page watchlistPage = pageOptional.get();
                        return new WatchlistF2AppCollection(watchlistPage);
                    }
                }
            }, BarcelonaApplication.getApplication().getMainThreadExecutor());

        }

        @Override
        public Optional<String> getToolbarTitle() {
            // The string resource is read on every call, so the title follows the current locale
            // resources.
            String title = BarcelonaApplication.getApplication().getResources().getString(R.string.watchlist_title);

            // Uppercasing depends on a configurable flag; toUpperCase without a Locale uses the
            // device's default locale.
            if (BoolRef.WATCHLIST_TITLE_ALL_UPPERCASE.get()) {
                title = title.toUpperCase();
            }
            return Optional.of(title);
        }

        @Override
        public Optional<String> getTitleForPage(final int pageIndex) {
            // The watchlist has no per-page titles, whatever the index.
            return Optional.absent();
        }

        @Override
        public boolean hasMenu() {
            // Reports a menu, which onCreateOptionsMenu fills from fragment_f2_web_menu.
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean consumed = false;
            switch (item.getItemId()) {
                case DEBUG_MENU_ITEM_SIGN_OUT_ID:
                    // Consumed even when there is no shared UserManager to sign out.
                    consumed = true;

                    UserManager um = UserManager.Companion.getSharedInstance();
                    if (um != null)
                        um.signOut();
                    break;

                case R.id.watchlist_alerts_menu_item:
                    // Consumed even if no presenter is present, in which case nothing is shown.
                    consumed = true;

                    if (presenter.isPresent()) {
                        // Presents the alerts collection through the stored presenter.
                        // navigationContext goes through Optional.of, so it must have been set and
                        // be non-null by this point.
                        F2AppPresentationSource f2AppPresentationSource = new F2AppPresentationSource(
                                Optional.of(navigationContext),
                                new AlertsF2AppCollectionSource(),
                                true
                        );

                        presenter.get().present(f2AppPresentationSource);
                    }

                    break;
                default:
                    break;
            }

            return consumed;

        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
            // Inflates into the supplied menu; the item ids handled above are expected to come
            // from this resource.
            menuInflater.inflate(R.menu.fragment_f2_web_menu, menu);
        }

        @Override
        public void setNavigationContext(NavigationContext navigationContext) {
            this.navigationContext = navigationContext;
        }

        @Override
        public void setPresentationSourcePresenter(Optional<PresentationSourcePresenter> presenter) {
            this.presenter = presenter;
        }

        /*
         * This F2AppCollection is generated by this class based on the watchlist page configuration
         */
        public class WatchlistF2AppCollection implements F2AppCollection {
            /**
             * Holds the watchlist page found during load; getF2WebFragmentConfigurations reads its
             * apps, ad settings and slug.
             */
            private Page page;

            public WatchlistF2AppCollection(Page watchlistPage) {
                this.page = watchlistPage;
            }

            @Override
            public List<F2WebFragmentConfiguration> getF2WebFragmentConfigurations() {
                // Raw Predicate that accepts only F2App instances; it is passed to
                // DFPAdTransformerConfig as its filter.
                Predicate filter = new Predicate() {
                    @Override
                    public boolean apply(Object input) {
                        return input instanceof F2App;
                    }
                };

                // Ad frequency and minimum come from the page, and no maximum is given, unlike the
                // section collection, which passes all three.
                DFPAdTransformerConfig dfpAdTransformerConfig =
                        new DFPAdTransformerConfig(filter, Optional.of(page.getAdFrequency()), Optional.of(page.getAdFrequencyMin()), Optional.<Integer>absent());

                // One configuration only; the page slug is passed as the third argument.
                return ImmutableList.of(new F2WebFragmentConfiguration(page.getF2Apps(), dfpAdTransformerConfig, Optional.of(page.getSlug())));
            }
        }
    }
}
