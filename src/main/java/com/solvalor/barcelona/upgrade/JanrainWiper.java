package com.solvalor.barcelona.upgrade;

import android.content.Context;

/**
 * Removes what the Janrain sign-in SDK stored, so an upgraded app starts signed out.
 */
public class JanrainWiper {
    /** The preferences file the sign-in SDK keeps its accounts and signed-in record in. */
    public static final String JANRAIN_PREFERENCES_NAME = "janrain_jump";

    public static void deleteJanrainResource(Context context) {
        // commit() writes synchronously, so the emptied file is on disk before it is deleted.
        // Clearing first also empties the instance cached for this name.
        context.getSharedPreferences(JANRAIN_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        context.deleteSharedPreferences(JANRAIN_PREFERENCES_NAME);
    }
}
