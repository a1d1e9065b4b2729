package com.solvalor.barcelona.fragments.f2;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.feed.transformers.DFPAdTransformerConfig;
import com.solvalor.barcelona.persistence.model.F2App;

import java.util.List;

/**
 * One F2 page: its apps in order, where ads go between them, and the slug of the page it comes
 * from, if any.
 */
public class F2WebFragmentConfiguration {
    private final ImmutableList<F2App> f2Apps;
    private final DFPAdTransformerConfig dfpAdTransformerConfig;
    private final Optional<String> pageSlug;

    public F2WebFragmentConfiguration(List<F2App> f2Apps, DFPAdTransformerConfig dfpAdTransformerConfig, Optional<String> pageSlug) {
        // Copied so later changes to the caller's list do not reach it; copyOf rejects a null list
        // or a null app.
        this.f2Apps = ImmutableList.copyOf(f2Apps);
        // Null is rejected here; a missing slug is Optional.absent().
        this.dfpAdTransformerConfig = Preconditions.checkNotNull(dfpAdTransformerConfig);
        this.pageSlug = Preconditions.checkNotNull(pageSlug);
    }

    public List<F2App> getF2Apps() {
        return f2Apps;
    }

    public DFPAdTransformerConfig getDfpAdTransformerConfig() {
        return dfpAdTransformerConfig;
    }

    public Optional<String> getPageSlug() {
        return pageSlug;
    }
}
