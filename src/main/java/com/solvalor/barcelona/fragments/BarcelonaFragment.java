package com.solvalor.barcelona.fragments;

import android.app.Fragment;
import android.graphics.Typeface;

import com.google.common.base.Optional;

/**
 * A screen's content that a host activity shows under its toolbar; the host styles the toolbar
 * from what the fragment answers here.
 */
public abstract class BarcelonaFragment extends Fragment {
    /**
     * The host reads these when it styles its toolbar, which can be before the content has loaded.
     */
    public abstract Optional<String> getToolbarTitle();

    public abstract boolean toolbarTitleAllUppercase();

    public abstract Optional<Typeface> getTypefaceForTitle();

    public abstract Optional<Float> getFontSizeForTitle();

    public abstract boolean shouldShowMasthead();

    public abstract String getBarcelonaFragmentTag();
}
