/*
 * Static helpers with no state of their own. Several reach resources, colours or package data
 * through the running BarcelonaApplication rather than a passed context, so they work only once
 * the application exists. Others style views or read resources through the context or view they
 * are given.
 */
package com.solvalor.barcelona.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.io.ByteStreams;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.propertyManager.StringRef;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

public class Util {
    /** One task that runs the given ones in order. */
    public static Runnable chainRunnables(final List<Runnable> runnables) {
        // The tasks run in list order on the calling thread, and an exception stops the rest. The
        // list is read when the task runs, not when it is chained, so later changes to the list
        // count.
        return new Runnable() {
            @Override
            public void run() {
                for (Runnable runnable : runnables) {
                    runnable.run();
                }
            }
        };
    }

    public static <K, V> V mapGetOrThrow(Map<K, V> map, K key) {
        // A key mapped to null counts as missing too, since only the lookup result is checked; the
        // message names the key.
        return Preconditions.checkNotNull(map.get(key), "Missing key %s", key);
    }

    public static boolean paperIsBroadsheet() {
        // An exact, case-sensitive comparison. An unset or unknown paper type makes all three
        // checks false.
        return "broadsheet".equals(StringRef.PAPER_TYPE.get());
    }

    public static boolean paperIsPost() {
        return "post".equals(StringRef.PAPER_TYPE.get());
    }

    public static boolean paperIsTabloid() {
        return "tabloid".equals(StringRef.PAPER_TYPE.get());
    }

    public static String getAppVersion() {
        BarcelonaApplication application = BarcelonaApplication.getApplication();
        try {
            // Any failure, including the checked lookup exception, surfaces as
            // IllegalStateException, so callers need no try.
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The alternative colour in night mode, else the colour. */
    public static int swapColoursForMode(int colour, int alternative) {
        // Masks the night bits out of uiMode. NIGHT_NO and NIGHT_UNDEFINED both keep the day
        // colour.
        int nightMode = BarcelonaApplication.getApplication().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES ? alternative : colour;
    }

    /** The display's size in pixels. */
    public static Point getDisplaySize() {
        DisplayMetrics metrics = BarcelonaApplication.getApplication().getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** Tints the menu's icons in the toolbar title's colour. */
    public static void tintMenuIcons(Menu menu) {
        int colour = BarcelonaApplication.getApplication().getColor(R.color.barcelona_toolbar_title);
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate keeps the tint off other users of the same drawable state. setIcon is
                // called again so the item shows the tinted copy.
                icon.mutate().setTint(colour);
                menu.getItem(i).setIcon(icon);
            }
        }
    }

    /** Tints the theme's up indicator in the toolbar title's colour and sets it on the action bar. */
    public static void tintToolbarBackButton(ActionBar actionBar, Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {androidx.appcompat.R.attr.homeAsUpIndicator});
        Drawable indicator = attributes.getDrawable(0);
        // Recycled as soon as the drawable is read. A theme without the attribute leaves the bar
        // unchanged.
        attributes.recycle();
        if (indicator != null) {
            indicator.mutate().setTint(context.getColor(R.color.barcelona_toolbar_title));
            actionBar.setHomeAsUpIndicator(indicator);
        }
    }

    /** Gives the button a solid background of the colour with corners rounded by radius dp. */
    public static void makeButtonRound(Button button, int radius, int colour) {
        GradientDrawable background = new GradientDrawable();
        // The radius is in dp and is scaled by density, e.g. 8 dp on a 3.0 density screen gives a
        // 24 px corner.
        background.setCornerRadius(radius * button.getResources().getDisplayMetrics().density);
        background.setColor(colour);
        button.setBackground(background);
    }

    /** The text of a res/raw resource. */
    public static String readRawResource(Context context, int rawResourceId, String charsetName) throws IOException {
        try (InputStream in = context.getResources().openRawResource(rawResourceId)) {
            // Reads the whole resource into memory, then decodes it with the named charset. An
            // unknown charset name throws UnsupportedEncodingException, which is an IOException.
            return new String(ByteStreams.toByteArray(in), charsetName);
        }
    }

    /** The story id in a story's web URL: its last path segment when that is all digits, e.g. "1001" in "/news/1001". */
    public static Optional<String> getWCMIdForUrl(HttpUrl url) {
        // Empty segments are dropped first, so a trailing slash still finds the id, e.g.
        // /news/1001/ gives "1001". /news/story gives absent, and a root URL yields "" and so
        // absent.
        String lastSegment = FluentIterable.from(url.pathSegments()).filter(segment -> !segment.isEmpty()).last().or("");
        return lastSegment.matches("[0-9]+") ? Optional.of(lastSegment) : Optional.<String>absent();
    }

    public static <T> Function<T, Optional<T>> fromNullableFunction() {
        return input -> Optional.fromNullable(input);
    }
}
