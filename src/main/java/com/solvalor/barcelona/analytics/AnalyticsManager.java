/*
 * Sends app analytics to two back ends: Firebase Analytics, whose collection is switched on in
 * initialize and which receives the internal timing events, and mParticle, which receives screen
 * views, article and category views and simple actions. The shared instance needs initialize
 * called once. That call registers a key-value store listener, so a later change to the stored app
 * configuration retries mParticle startup on the main-thread executor, since the mParticle key and
 * secret come from that configuration. Each mParticle logging method catches its own exceptions
 * and writes them to the log instead of throwing to the caller.
 */
package com.solvalor.barcelona.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mindsea.keyvaluestore.ObjectChange;
import com.mindsea.keyvaluestore.StoreModified;
import com.mindsea.keyvaluestore.StoreModifiedListener;
import com.mindsea.library.logging.Log;
import com.mparticle.MPEvent;
import com.mparticle.MParticle;
import com.mparticle.MParticleOptions;
import com.mparticle.identity.MParticleUser;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.ads.AdLogic;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.util.FontSizeChanger;
import com.solvalor.barcelona.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AnalyticsManager {
    private static final String OMNITURE_CONTEXT_EVENT_NAME = "eventName";

    /**
     * Created eagerly, and the private constructor leaves getInstance as the only way to reach it.
     */
    private static AnalyticsManager instance = new AnalyticsManager();

    /**
     * Maps content types to the names used for page names and page types.
     */
    private static final Map<EventContentType, String> EVENT_NAME_FOR_CONTENT_TYPE =
            ImmutableMap.<EventContentType, String>builder()
                    .put(EventContentType.Index, "index")
                    .put(EventContentType.Story, "story")
                    .put(EventContentType.ScrollingMedia, "gallery")
                    .put(EventContentType.Photo, "photo")
                    .put(EventContentType.Video, "video")
                    .build();

    /**
     * Guards initialize against a second call; it is set before any setup work, so even a first
     * call that throws counts as done.
     */
    private boolean initialized = false;
    private int resumeCount = 0;
    /**
     * As an inner class with a private constructor, this tracker can be created only from here, so
     * every caller shares this one.
     */
    private MindSeaInternalAnalytics mindSeaInternalAnalytics = new MindSeaInternalAnalytics();

    public static AnalyticsManager getInstance() {
        return instance;
    }

    private AnalyticsManager() {
    }

    public MindSeaInternalAnalytics getMindSeaInternalAnalytics() {
        return mindSeaInternalAnalytics;
    }


    /**
     * Set only after MParticle.start and every user attribute call succeed, so a failed attempt is
     * retried on the next configuration change.
     */
    private boolean mParticleStarted = false;

    /**
     * Called each time the current AppConfig is changed.
     */
    private void appConfigDidChange() {
        // Safe to run on every change: the fetch callback returns early once mParticleStarted is
        // true, so mParticle is never started twice.
        initializeMParticle();
    }


    /**
     * Initialises Firebase Analytics and mParticle.
     */
    public void initialize(Context context) {
        // checkState throws IllegalStateException on a second call, which would otherwise register
        // a second store listener.
        Preconditions.checkState(!initialized, "initialize() called more than once");
        initialized = true;

        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);

        // Watching the store lets mParticle start later, once an app configuration is first
        // written, if none was stored at launch.
        DatabaseManager.sharedInstance().getKeyValueStore()
                .addModificationListener(new StoreModifiedListener() {
                    @Override
                    public void storeModified(final StoreModified storeModified) {
                        boolean appConfigChanged = false;
                        // One matching change in the batch is enough; the loop stops at the first
                        // change in collection "app_config" with key "appConfiguration".
                        for (ObjectChange change : storeModified.getChanges()) {
                            if (Objects.equal(change.getCollection(), "app_config")) {
                                if (Objects.equal(change.getKey(), "appConfiguration")) {
                                    appConfigChanged = true;
                                    break;
                                }
                            }
                        }
                        if (appConfigChanged) {
                            // The retry runs on the main-thread executor, the same executor the
                            // fetch callback uses, so reads and writes of mParticleStarted happen
                            // there.
                            BarcelonaApplication.getApplication().getMainThreadExecutor()
                                    .execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            appConfigDidChange();
                                        }
                                    });
                        }
                    }
                });
        // First startup attempt; if no configuration is stored yet, the callback returns early and
        // the store listener above triggers the retry.
        initializeMParticle();
    }

    private void initializeMParticle() {
        // This outer catch covers exceptions thrown while building the fetch future or registering
        // the callback; errors inside the callback are caught there.
        try {
            Futures.addCallback(
                    AppConfig.asyncFunctionForFetchAppConfig().apply(null),
                    new FutureCallback<Optional<AppConfig>>() {
                @Override
                public void onSuccess(Optional<AppConfig> result) {
                    // An absent result means no configuration is stored yet; returning without
                    // setting mParticleStarted leaves the next change free to retry.
                    if (!result.isPresent()) {
                        // Not ready yet.
                        return;
                    }
                    if (mParticleStarted) {
                        // Already set up.
                        return;
                    }

                    // Any exception from reading the credentials, starting mParticle or setting
                    // attributes lands in the catch below and leaves mParticleStarted false.
                    try {
                        Map<String, String> keys = result.get().getKeys();
                        String mParticleKey = Util.mapGetOrThrow(keys, "mparticle_key");
                        String mParticleSecret = Util.mapGetOrThrow(keys,
                                "mparticle_secret");

                        MParticle.start(MParticleOptions.builder(BarcelonaApplication
                                .getApplication()
                                .getApplicationContext())
                                .credentials(mParticleKey, mParticleSecret)
                                .logLevel(MParticle.LogLevel.VERBOSE)
                                .build());

                        final Resources resources = BarcelonaApplication.
                                getApplication().getResources();
                        MParticleUser user = MParticle.getInstance().Identity().getCurrentUser();
                        user.getId();
                        // Lower-cases two string resources and joins them with "-", so a prefix
                        // "A" and an app key "B" give "a-b".
                        user.setUserAttribute("server", resources.getString(R.string.mParticle_server_key_prefix).toLowerCase() + "-" + resources.getString(R.string.app_key).toLowerCase());
                        // The division comes from getDivision, lower-cased, and is the empty
                        // string when the paper matches none of its checks.
                        user.setUserAttribute("postmedia Division", AnalyticsManager.getDivision().toLowerCase());
                        user.setUserAttribute("postmedia Brand", resources.getString(R.string.app_brand).toLowerCase());
                        user.setUserAttribute("vendor", resources.getString(R.string.mParticle_vendor).toLowerCase());

                        // Set last, so a throw from any call above leaves startup to be tried
                        // again.
                        mParticleStarted = true;
                    } catch (Throwable t) {
                        Log.exception(t, "Exception trying to start mParticle");
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.exception(t, "Exception trying to start mParticle");
                }
            },
                    BarcelonaApplication.getApplication().getMainThreadExecutor());
        }
        catch (Exception ex) {
            Log.exception(ex, "Exception trying to start mParticle");
        }

    }

    /**
     * Logs a screen view to mParticle using fields from the NavigationContext.
     */
    public void logPageView(NavigationContext navigationContext, EventContentType eventContentType, Optional<Map<String, String>> articleLabels) {
        
        try {
            // Returning here also skips the article and category events that follow the screen
            // view.
            if (!navigationContext.hasIndexContext()) {
                // No index context set yet, don't track pageViews until we have one.
                return;
            }


            Joiner joiner = Joiner.on("/");
            // Keeps at most the first three section names, each passed through AdLogic's
            // canonicalize; every field below and both follow-up events use this trimmed list.
            ImmutableList<String> sectionPathComponents = FluentIterable.from(navigationContext.getSectionPathComponents())
                    .limit(3)
                    .transform(new Function<String, String>() {
                        @Override
                        public String apply(String input) {
                            return AdLogic.sharedInstance().canonicalize(input);
                        }
                    })
                    .toList();

            ImmutableList.Builder subSectionsRootBuilder = ImmutableList.builder();
            subSectionsRootBuilder.addAll(sectionPathComponents);
            if (navigationContext.hasStoryContext()) {
                // A story displays inside an index. When we log that an index is visible we
                // always add "story" to the end of the name.
                subSectionsRootBuilder.add(EVENT_NAME_FOR_CONTENT_TYPE.get(EventContentType.Story));
            }
            if (eventContentType != EventContentType.Story) {
                // We already said above that a story displays inside an index, don't add
                // story again if this event is a story.
                subSectionsRootBuilder.add(EVENT_NAME_FOR_CONTENT_TYPE.get(eventContentType));
            }
            ImmutableList<String> subSectionsRoot = subSectionsRootBuilder.build();
            // With sections "news" and "local": a Story event in story context gives
            // "news/local/story", a Photo event in story context gives "news/local/story/photo",
            // and an Index event outside a story gives "news/local/index".
            String eventName = joiner.join(subSectionsRoot);

            ImmutableMap.Builder<String, String> contextBuilder = ImmutableMap.builder();

            String brand = BarcelonaApplication.
                    getApplication().getResources().getString(R.string.app_brand);
            String vendor = BarcelonaApplication.getApplication().getResources().getString(R.string.mParticle_vendor);
            String distributor = BarcelonaApplication.getApplication().getResources().getString(R.string.mParticle_distributor);
            Date currentDate = new Date();
            // The pattern "hh:mma" gives a 12-hour time with a marker, such as "02:05PM". Day names
            // are English whatever the device's locale, so the weekend check below matches them.
            SimpleDateFormat hourOfDayFormat = new SimpleDateFormat("hh:mma");
            String hourOfTheDay = hourOfDayFormat.format(currentDate);
            SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
            String dayOfTheWeek = dayOfWeekFormat.format(currentDate);
            // Stays "WeekDay" unless the English day name is Saturday or Sunday.
            String weekDayOrWeekend = "WeekDay";

            if (dayOfTheWeek.equals("Saturday") || dayOfTheWeek.equals("Sunday")) {
                weekDayOrWeekend = "Weekend";
            }

            // Labels go in first. ImmutableMap.Builder.build throws on duplicate keys, so a label
            // with the same name as a fixed field such as "Brand" makes build fail, and the catch
            // then drops the whole page view.
            contextBuilder.putAll(articleLabels.or(ImmutableMap.<String,String>of()));
            // In a story this is the story's origin URL path; otherwise it is the joined section
            // path, such as "news/local".
            contextBuilder.put("Page Name", navigationContext.hasStoryContext() ? navigationContext.getStoryOriginUrlPath() : joiner.join(sectionPathComponents));
            contextBuilder.put("Domain", "com.indusblue.leaderpost");
            contextBuilder.put("Division", AnalyticsManager.getDivision().toLowerCase());
            contextBuilder.put("Brand", brand);
            // Category and Sub Section both hold only the first section; with no sections the
            // helper returns an empty list and the joined value is "".
            contextBuilder.put("Category", joiner.join(firstNComponentsOrEmptyList(sectionPathComponents, 1)));
            contextBuilder.put("All Sub Sections", joiner.join(sectionPathComponents));
            contextBuilder.put("Sub Section", joiner.join(firstNComponentsOrEmptyList(sectionPathComponents, 1)));
            // Sub Section 2 and 3 are cumulative paths, such as "news/local" and
            // "news/local/crime", and are left out when the path is too short.
            if (sectionPathComponents.size() > 1) {
                contextBuilder.put("Sub Section 2", joiner.join(firstNComponentsOrEmptyList(sectionPathComponents, 2)));
            }
            if (sectionPathComponents.size() > 2) {
                contextBuilder.put("Sub Section 3", joiner.join(firstNComponentsOrEmptyList(sectionPathComponents, 3)));
            }
            contextBuilder.put("Vendor", vendor);
            // Content ID and Content Title are blank outside a story.
            contextBuilder.put("Content ID", navigationContext.hasStoryContext() ? navigationContext.getStoryID() : "");
            contextBuilder.put("Content Title", navigationContext.hasStoryContext() ? navigationContext.getStoryTitle() : "");
            // The lookup map has an entry for all five content types, so any non-null
            // eventContentType yields a page type.
            contextBuilder.put("Page Type", EVENT_NAME_FOR_CONTENT_TYPE.get(eventContentType));
            contextBuilder.put("Time Hour Of Day", hourOfTheDay);
            contextBuilder.put("Time Day Of Week", dayOfTheWeek);
            contextBuilder.put("Time WeekDay Or Weekend", weekDayOrWeekend);

            // If this throws, the catch below also skips the article or category event that would
            // follow.
            MParticle.getInstance().logScreen("Screen View", contextBuilder.build());

            // Story and Index each add one navigation event after the screen view, built from the
            // same trimmed section list; the other types log only the screen view.
            if (eventContentType == EventContentType.Story) {
                logArticleView(navigationContext, sectionPathComponents, articleLabels);
            }
            if (eventContentType == EventContentType.Index) {
                logCategoryView(navigationContext, sectionPathComponents, articleLabels);
            }
        }
        catch (Exception ex) {
            Log.e("Exception thrown while logging page view", ex);
        }
    }

    /**
     * Builds a "View Article" navigation event from the story title, cumulative section paths and
     * chosen article labels, flagged as non-interactive; it is reached only from logPageView for
     * Story events.
     */
    private void logArticleView(NavigationContext navigationContext, ImmutableList<String> sectionPathComponents, Optional<Map<String, String>> articleLabels) {

        try {

            Joiner joiner = Joiner.on("/");
            ImmutableMap.Builder<String, String> contextBuilder = ImmutableMap.builder();

            // add available locations as sub sections
            contextBuilder.put("Article Format", "Android");
            contextBuilder.put("Article Name", navigationContext.getStoryTitle());
            // The keys differ from the screen view's: here "Article Sub Section" holds the
            // two-section path and "Sub Section 2" the three-section path.
            contextBuilder.put("Article Category", joiner.join(firstNComponentsOrEmptyList(sectionPathComponents, 1)));
            if (sectionPathComponents.size() > 1) {
                contextBuilder.put("Article Sub Section", joiner.join(firstNComponentsOrEmptyList(sectionPathComponents, 2)));
            }
            if (sectionPathComponents.size() > 2) {
                contextBuilder.put("Sub Section 2", joiner.join(firstNComponentsOrEmptyList(sectionPathComponents, 3)));
            }
            if (sectionPathComponents.size() > 3) {
                contextBuilder.put("Sub Section 3", joiner.join(firstNComponentsOrEmptyList(sectionPathComponents, 4)));
            }

            // Flag labels only need to be present with a non-null value: any value, even "false",
            // sets "Video Included" to "true".
            if (articleLabels.isPresent()) {
                if (articleLabels.get().get("hasVideo") != null) {
                    contextBuilder.put("Video Included", "true");
                }
                if (articleLabels.get().get("videoID") != null) {
                    contextBuilder.put("Video ID", articleLabels.get().get("videoID"));
                }
                // "Video Placement Type" is put once; a featured video wins over an inline one.
                if (articleLabels.get().get("hasFeaturedVideo") != null) {
                    contextBuilder.put("Video Placement Type", "Featured");
                } else if (articleLabels.get().get("hasInlineVideo") != null) {
                    contextBuilder.put("Video Placement Type", "Inline");
                }
                if (articleLabels.get().get("writerByline") != null) {
                    contextBuilder.put("Writer Byline", articleLabels.get().get("writerByline"));
                }
                if (articleLabels.get().get("wcmID") != null) {
                    contextBuilder.put("Global Post ID", articleLabels.get().get("wcmID"));
                }
                if (articleLabels.get().get("featuredMedia") != null) {
                    contextBuilder.put("featuredMedia", articleLabels.get().get("featuredMedia"));
                }
                // As with hasVideo, any non-null value marks the article as opened from a push
                // notification.
                if (articleLabels.get().get("isPushNotification") != null) {
                    contextBuilder.put("Push Notifications", "True");
                }
                if (articleLabels.get().get("storyDate") != null) {
                    contextBuilder.put("Publish Date", articleLabels.get().get("storyDate"));
                }
            }

            MPEvent event = new MPEvent.Builder("View Article", MParticle.EventType.Navigation)
                    .info(contextBuilder.build())
                    .addCustomFlag("Google.NonInteraction", "true")
                    .build();

            MParticle.getInstance().logEvent(event);
        }
        catch (Exception ex) {
            Log.e("Exception thrown while logging article view", ex);
        }


    }

    /**
     * Builds a "View Category" navigation event from cumulative section paths alone and marks it
     * non-interactive; it is reached only from logPageView for Index events, and it ignores
     * articleLabels.
     */
    private void logCategoryView(NavigationContext navigationContext, ImmutableList<String> sectionPathComponents, Optional<Map<String, String>> articleLabels) {

        try {
            Joiner joiner = Joiner.on("/");
            ImmutableMap.Builder<String, String> contextBuilder = ImmutableMap.builder();

            // add available locations as sub sections
            contextBuilder.put("Category", joiner.join(firstNComponentsOrEmptyList(sectionPathComponents, 1)));
            // Here "Sub Section" holds the two-section path, one step deeper than the screen
            // view's field of the same name.
            if (sectionPathComponents.size() > 1) {
                contextBuilder.put("Sub Section", joiner.join(firstNComponentsOrEmptyList(sectionPathComponents, 2)));
            }
            if (sectionPathComponents.size() > 2) {
                contextBuilder.put("Sub Section 2", joiner.join(firstNComponentsOrEmptyList(sectionPathComponents, 3)));
            }
            if (sectionPathComponents.size() > 3) {
                contextBuilder.put("Sub Section 3", joiner.join(firstNComponentsOrEmptyList(sectionPathComponents, 4)));
            }

            MPEvent event = new MPEvent.Builder("View Category", MParticle.EventType.Navigation)
                    .info(contextBuilder.build())
                    .addCustomFlag("Google.NonInteraction", "true")
                    .build();

            MParticle.getInstance().logEvent(event);
        }
        catch (Exception ex) {
            Log.e("Exception thrown while logging article view", ex);
        }


    }

    /**
     * Returns a view of the first n elements, or an empty list when the list is shorter than n;
     * for example, size 2 with n 3 gives an empty list, which joins to "".
     */
    private static Iterable<String> firstNComponentsOrEmptyList(List<String> componentList, int n) {
        if (componentList.size() < n) {
            // This is the opposite of "if the list is shorter than it should be, return the
            // entire list" since this data point is optional we won't add it at all rather
            // then return something that might be confusing in the reports.
            return ImmutableList.of();
        }
        else {
            return Iterables.limit(componentList, n);
        }
    }


    /**
     * Logs a screen view to mParticle using fields from the NavigationContext.
     */
    public void logPageView(NavigationContext navigationContext, EventContentType eventContentType) {
        // Same as the three-argument form with no article labels, so the screen view carries only
        // the fixed fields.
        logPageView(navigationContext, eventContentType, Optional.<Map<String, String>>absent());
    }

    /**
     * Track a share event
     */
    public void logShare(String service) {
        // The service name is stored as an object and turned into text by logAction.
        logAction("SocialMediaShare", ImmutableMap.<String, Object>of("shareService", service));
    }

    /**
     * Track if an advertisement is opened
     */
    public void logAdvertisementOpened() {
        logAction("Advertisement opened", ImmutableMap.<String, Object>of());
    }

    /**
     * Track if an content area is clicked for index
     */
    public void logContentClicked() {
        logAction("Content Click", ImmutableMap.<String, Object>of());
    }

    /**
     * Track a change of font
     */
    public void logChangeFont(FontSizeChanger.FontSize fontSize) {
        // The integer size becomes text in logAction, so 18 is sent as "18".
        logAction("Font size changed", ImmutableMap.<String, Object>of("fontSize",
                fontSize.getIntegerSize()));
    }


    /**
     * Logs an action to mParticle, with its values as strings.
     */
    private void logAction(String actionName, Map<String, Object> stringObjectMap) {
        try {
            // Each value becomes text through toString in a transformed view of the map, since the
            // event info takes only string values.
            MPEvent event = new MPEvent.Builder(actionName, MParticle.EventType.Other)
                    .info(Maps.transformValues(stringObjectMap, Functions.toStringFunction()))
                    .build();

            MParticle.getInstance().logEvent(event);
        }
        catch (Exception ex) {
            Log.e("Exception thrown while logging action", ex);
        }
    }

    /**
     * The broadsheet and post checks come first, so a paper that also matches tabloid reports
     * "broadsheet"; a paper matching none gives the empty string.
     */
    public static String getDivision() {
        if (Util.paperIsBroadsheet() || Util.paperIsPost()) {
            return "broadsheet";
        } else if (Util.paperIsTabloid()) {
            return "tabloid";
        }

        return "";
    }

    public static void create() {
    }

    /**
     * These events go straight to Firebase Analytics, not mParticle, so they are sent whether or
     * not mParticle has started.
     */
    public class MindSeaInternalAnalytics {

        private MindSeaInternalAnalytics() {

        }

        /**
         * Gets FirebaseAnalytics from the application context on each call, so callers need no
         * Context.
         */
        public void trackPresentation(boolean completedSynchronously, String presentationSourceType) {

            Bundle b = new Bundle();
            b.putBoolean("completedSynchronously", completedSynchronously);
            b.putString("presentationSourceType", presentationSourceType);
            FirebaseAnalytics.getInstance(BarcelonaApplication.getApplication().getApplicationContext()).logEvent("msd_loadedPresentation", b);
        }

        /**
         * The target version and duration are sent as int and long parameters, so they keep their
         * number types instead of becoming text.
         */
        public void trackUpgradeDuration(int toVersion, long durationMilliseconds) {

            Bundle b = new Bundle();
            b.putInt("toVersion", toVersion);
            b.putLong("durationMilliseconds", durationMilliseconds);

            FirebaseAnalytics.getInstance(BarcelonaApplication.getApplication().getApplicationContext()).logEvent("upgradeDuration", b);
        }

    }

}
