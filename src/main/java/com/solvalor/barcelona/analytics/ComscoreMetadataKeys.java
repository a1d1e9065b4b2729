/*
 * Declares twelve fixed metadata key constants with no behaviour or data attached to them.
 */
package com.solvalor.barcelona.analytics;

public enum ComscoreMetadataKeys {
    CUSTOM_3,
    CUSTOM_4,
    CUSTOM_6,
    DURATION,
    PUBLISHER_BRAND_NAME,
    UNIQUE_CONTENT_ID,
    CONTENT_GENRE,
    GRACENOTE_ID,
    AD_LOAD_FLAG,
    COMPLETE_EPISODE_FLAG,
    DIGITAL_AIR_DATE,
    TV_AIR_DATE;
}
