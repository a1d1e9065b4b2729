/*
 * Builds a watchlist-style collection from one Section. The source holds an optional database key,
 * title and parent title, and each newManager call gives a manager that reads them. load hands
 * them to a SectionLoader, then turns the loaded Section into a SectionF2AppCollection on the
 * main-thread executor and keeps the section's title for the toolbar. Until that transform has
 * run, the title getters fall back to the title given to the constructor. The collection yields
 * one web fragment configuration, with ad spacing taken from the cached app config's ad settings.
 */
package com.solvalor.barcelona.fragments.f2;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.activities.dynamic.PresentationSourcePresenter;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.feed.transformers.DFPAdTransformerConfig;
import com.solvalor.barcelona.persistence.model.AdConfig;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.F2App;
import com.solvalor.barcelona.persistence.model.Section;
import com.solvalor.barcelona.user.UserManager;
import com.solvalor.barcelona.util.SectionLoader;

import java.util.List;

/**
 * This collection source is capable of constructing a singular section
 */
public class SectionF2AppCollectionSource implements F2AppCollectionSource {

    /**
     * All three are fixed at construction and read by the inner manager on each load, so one
     * source can back several managers.
     */
    private final Optional<String> databaseKey, title, parentTitle;

    public SectionF2AppCollectionSource(Optional<String> databaseKey, Optional<String> title, Optional<String> parentTitle) {
        // At least one way to find the section is required: with both key and title absent,
        // Preconditions throws IllegalArgumentException. A parent title alone is not enough.
        Preconditions.checkArgument(databaseKey.isPresent() || title.isPresent(), "Must provide either databaseKey or title");
        this.databaseKey = databaseKey;
        this.title = title;
        this.parentTitle = parentTitle;
    }

    /**
     * Both strings go through Optional.of, so passing null for either throws NullPointerException
     * rather than being treated as absent.
     */
    public SectionF2AppCollectionSource(final String databaseKey, final String title, final Optional<String> parentTitle) {
        this(Optional.of(databaseKey), Optional.of(title), parentTitle);
    }

    public SectionF2AppCollectionSource(final String title, final Optional<String> parentTitle) {
        this(Optional.<String>absent(), Optional.of(title), parentTitle);
    }

    /**
     * With only a key, title is absent, so getToolbarTitle returns absent until load has finished
     * and set toolbarTitle.
     */
    public SectionF2AppCollectionSource(final String databaseKey) {
       this(Optional.of(databaseKey), Optional.<String>absent(), Optional.<String>absent());
    }

    @Override
    public F2AppCollectionManager newManager() {
        // Each call makes a fresh manager with its own toolbarTitle, so titles loaded by one
        // manager are not seen by another.
        return new SectionF2AppCollectionManager();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("databaseKey", databaseKey)
                .add("title", title)
                .add("parentTitle", parentTitle)
                .toString();
    }

    /**
     * This F2AppCollectionManager requests a single Section
     */
    public class SectionF2AppCollectionManager implements F2AppCollectionManager {

        /**
         * Starts absent and is set only when the load transform runs, which means the getters
         * below depend on whether load has completed.
         */
        private Optional<String> toolbarTitle = Optional.absent();

        @Override
        public ListenableFuture<F2AppCollection> load() {
            // A new SectionLoader is built on every load call, so repeated loads query again
            // instead of reusing an earlier result.
            final SectionLoader sectionLoader = new SectionLoader(databaseKey, title, parentTitle);
            ListenableFuture<Section> future = sectionLoader.loadSection();
            // The transform runs on the main-thread executor, so toolbarTitle is written on that
            // thread. If the loader's future fails, apply is skipped and the failure passes to the
            // returned future.
            return Futures.transform(future, new Function<Section, F2AppCollection>() {
                @Override
                public F2AppCollection apply(Section section) {
                    toolbarTitle = Optional.of(section.getTitle());
                    return new SectionF2AppCollection(section);
                }
            }, BarcelonaApplication.getApplication().getMainThreadExecutor());
        }

        @Override
        public Optional<String> getToolbarTitle() {
            // Prefers the loaded section's title. For example, a source built with title "Markets"
            // shows "Markets" until load completes, then whatever the loaded Section reports.
            if (toolbarTitle.isPresent()) {
                return toolbarTitle;
            } else {
                return title;
            }
        }

        @Override
        public Optional<String> getTitleForPage(int pageIndex) {
            if (toolbarTitle.isPresent()) {
                return toolbarTitle;
            } else {
                return title;
            }
        }

        @Override
        public boolean hasMenu() {
            // Reports no menu, yet the sign-out item below is still handled if it arrives here.
            return false;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean consumed = false;
            switch (item.getItemId()) {
                // The item counts as consumed even when there is no shared UserManager and nothing
                // is signed out.
                case R.id.fragment_f2_debug_menu_sign_out_menu_item:
                    consumed = true;

                    UserManager um = UserManager.Companion.getSharedInstance();
                    if (um != null)
                        um.signOut();

                    break;
                default:
                    break;
            }

            return consumed;
        }

        /**
         * Logs an IllegalStateException instead of throwing it, so a stray call leaves the menu
         * unchanged and the app keeps running.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
            //This should never be called
            Log.exception(new IllegalStateException("Only debug builds should be attempting to inflate a menu for the Section F2 App page"),
                    "Only debug builds should be attempting to inflate a menu for the Section F2 App page");
        }

        @Override
        public void setNavigationContext(NavigationContext navigationContext) {
            //Nothing to do with the provided navigation context
        }

        @Override
        public void setPresentationSourcePresenter(Optional<PresentationSourcePresenter> presenter) {
            //Nothing to do with the supplied presentation source presenter
        }
    }

    /**
     * This collection is constructed of a single Section
     */
    public class SectionF2AppCollection implements F2AppCollection {

        private final Section section;

        public SectionF2AppCollection(Section section) {
            this.section = section;
        }

        @Override
        public List<F2WebFragmentConfiguration> getF2WebFragmentConfigurations() {
            // Reads the cached app config synchronously on every call, so the ad settings reflect
            // the cache at the time of the call.
            AdConfig adConfig = AppConfig.readCachedAppConfig().getAdConfig();

            // Raw Predicate that accepts only F2App instances; DFPAdTransformerConfig receives it
            // as its filter.
            Predicate filter = new Predicate<Object>() {
                @Override
                public boolean apply(Object input) {
                    return input instanceof F2App;
                }
            };

            // Frequency, minimum and maximum all come from the section part of the ad config and
            // are always passed as present.
            DFPAdTransformerConfig dfpAdTransformerConfig =
                    new DFPAdTransformerConfig(filter, Optional.of(adConfig.getSectionFrequency()), Optional.of(adConfig.getSectionFrequencyMin()), Optional.of(adConfig.getSectionFrequencyMax()));

            // Returns exactly one configuration holding the section's F2 apps. The third argument
            // is absent here, whereas the watchlist collection passes its page slug.
            return ImmutableList.of(new F2WebFragmentConfiguration(section.getF2Apps(), dfpAdTransformerConfig, Optional.<String>absent()));
        }
    }
}
