/*
 * Gives the fragment to present as a future; each call is one load.
 */
package com.solvalor.barcelona.activities.dynamic;

import com.google.common.util.concurrent.ListenableFuture;
import com.solvalor.barcelona.fragments.BarcelonaFragment;

public interface FragmentLoader {
    ListenableFuture<BarcelonaFragment> loadFragment();
}
