package com.solvalor.barcelona.ads;

import com.google.android.gms.ads.AdSize;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Category;
import com.solvalor.barcelona.persistence.model.Content;

import java.util.HashMap;

/**
 * Builds the app's DFPAds: ad unit from the stored AppConfig, targeting from what the ad is shown
 * with.
 */
public final class DFPAdGenerator {
    static final String TARGETING_STORY_ID = "storyId";
    static final String TARGETING_POSITION = "pos";
    static final String TARGETING_AD_COUNT = "adCount";

    private DFPAdGenerator() {}

    /**
     * An ad placed in a story's body. The ad unit is the config's ad_unit_prefix followed by the
     * story's first category path, each component canonicalised, e.g. "/1234/paper" and
     * "/News/Local News" give "/1234/paper/news/local-news". Needs a stored AppConfig.
     */
    public static DFPAd getContentAd(final Content content, final int position, final int totalAds,
                                     final boolean manuallyRecordImpressions) {
        final AppConfig appConfig = AppConfig.readCachedAppConfig();
        // Throws IllegalStateException when no AppConfig is stored, before any ad is built.
        Preconditions.checkState(appConfig != null, "No AppConfig stored");

        // Trailing slashes are stripped so that each appended "/component" never doubles one, e.g.
        // "/1234/paper/" gives "/1234/paper".
        final StringBuilder adUnitId = new StringBuilder(appConfig.getAdConfig().getAdUnitPrefix().replaceAll("/+$", ""));
        // With no categories, or an empty list, the ad unit is just the prefix.
        final Category category = content.getCategories() == null ? null : Iterables.getFirst(content.getCategories(), null);
        if (category != null) {
            // A path's leading slash gives an empty first component; it and any component that
            // canonicalises to "" are skipped, so no "//" appears.
            for (final String component : category.getPath().split("/")) {
                final String canonical = AdLogic.sharedInstance().canonicalize(component);
                if (!canonical.isEmpty()) {
                    adUnitId.append('/').append(canonical);
                }
            }
        }

        final HashMap<String, Object> customTargetings = new HashMap<>();
        // The story id goes in as given; position and count go in as strings.
        customTargetings.put(TARGETING_STORY_ID, content.getId());
        customTargetings.put(TARGETING_POSITION, String.valueOf(position));
        customTargetings.put(TARGETING_AD_COUNT, String.valueOf(totalAds));

        // Content ads accept two sizes; F2 ads take only the medium rectangle.
        final DFPAd ad = new DFPAd(adUnitId.toString(), customTargetings, manuallyRecordImpressions,
                AdSize.MEDIUM_RECTANGLE, AdSize.BANNER);
        // The position is kept on the ad as well as in its targeting.
        ad.setAdPosition(position);
        return ad;
    }

    /**
     * An ad placed between the F2 apps of a finance page. The ad unit is the config's
     * ad_unit_prefix followed by "markets" and the page's slug, if any, e.g. "/1234/paper" and
     * "watchlist" give "/1234/paper/markets/watchlist". Needs a stored AppConfig.
     */
    public static DFPAd getF2Ad(final Optional<String> pageSlug, final int position, final int totalAds) {
        final AppConfig appConfig = AppConfig.readCachedAppConfig();
        Preconditions.checkState(appConfig != null, "No AppConfig stored");

        final StringBuilder adUnitId = new StringBuilder(appConfig.getAdConfig().getAdUnitPrefix().replaceAll("/+$", ""));
        // "markets" is always appended, so with no slug the unit is e.g. "/1234/paper/markets".
        adUnitId.append("/markets");
        if (pageSlug.isPresent()) {
            final String canonical = AdLogic.sharedInstance().canonicalize(pageSlug.get());
            if (!canonical.isEmpty()) {
                adUnitId.append('/').append(canonical);
            }
        }

        final HashMap<String, Object> customTargetings = new HashMap<>();
        // F2 ads carry no story id.
        customTargetings.put(TARGETING_POSITION, String.valueOf(position));
        customTargetings.put(TARGETING_AD_COUNT, String.valueOf(totalAds));

        // Impressions of F2 ads are never recorded manually.
        final DFPAd ad = new DFPAd(adUnitId.toString(), customTargetings, false, AdSize.MEDIUM_RECTANGLE);
        ad.setAdPosition(position);
        return ad;
    }
}
