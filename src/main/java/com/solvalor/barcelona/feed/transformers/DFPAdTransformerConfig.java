package com.solvalor.barcelona.feed.transformers;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Where ads go in a list of items. Only items that pass the filter count: the first ad follows
 * the frequencyMin-th counted item (the frequency-th without a minimum), each next one follows
 * another frequency counted items, at most frequencyMax ads in all. Ads go only between items,
 * never after the last one. Without a frequency (or with one below 1) there are no ads.
 */
public class DFPAdTransformerConfig {
    private final Predicate filter;
    private final Optional<Integer> frequency;
    private final Optional<Integer> frequencyMin;
    private final Optional<Integer> frequencyMax;

    public DFPAdTransformerConfig(Predicate filter, Optional<Integer> frequency, Optional<Integer> frequencyMin, Optional<Integer> frequencyMax) {
        this.filter = Preconditions.checkNotNull(filter);
        this.frequency = Preconditions.checkNotNull(frequency);
        this.frequencyMin = Preconditions.checkNotNull(frequencyMin);
        this.frequencyMax = Preconditions.checkNotNull(frequencyMax);
    }

    /**
     * The indexes of the items that an ad follows, in order.
     */
    @SuppressWarnings("unchecked")
    public List<Integer> getAdIndexes(List<?> items) {
        ImmutableList.Builder<Integer> adIndexes = ImmutableList.builder();
        // An absent frequency, or one below 1, means no ads at all.
        if (!frequency.isPresent() || frequency.get() < 1) {
            return adIndexes.build();
        }
        // Frequency 3 with no minimum puts ads after counted items 3, 6, 9; a minimum of 2 gives
        // 2, 5, 8. A minimum below 1 counts as 1.
        int nextAdAfter = Math.max(1, frequencyMin.or(frequency.get()));
        // No maximum means no limit.
        int maxAds = frequencyMax.or(Integer.MAX_VALUE);
        int counted = 0;
        int ads = 0;
        // The last item is left out: an ad after it would not be between items.
        for (int i = 0; i < items.size() - 1 && ads < maxAds; i++) {
            // Items that fail the filter are not counted and never get an ad after them.
            if (!filter.apply(items.get(i))) {
                continue;
            }
            counted++;
            if (counted == nextAdAfter) {
                // The index is in the full list, not among counted items.
                adIndexes.add(i);
                ads++;
                nextAdAfter += frequency.get();
            }
        }
        return adIndexes.build();
    }
}
