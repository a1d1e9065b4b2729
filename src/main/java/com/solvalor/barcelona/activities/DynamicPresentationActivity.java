/*
 * Hosts a presentation built from the PresentationSource passed in its intent. The source creates
 * a PresentationManager, which is attached to this activity in onCreate and cleaned up in
 * onDestroy. showFragment swaps the fragment under the toolbar and styles the title and masthead
 * from it. showToolbarWithoutFragment styles them from the values given. Presenting another source
 * starts a new instance of this activity instead of changing this one.
 */
package com.solvalor.barcelona.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.google.common.base.Optional;
import com.solvalor.barcelona.BarcelonaToolbar;
import com.solvalor.barcelona.BarcelonaToolbarContainer;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.activities.dynamic.PresentationManager;
import com.solvalor.barcelona.activities.dynamic.PresentationSource;
import com.solvalor.barcelona.activities.dynamic.PresentationSourcePresenter;
import com.solvalor.barcelona.fragments.BarcelonaFragment;

/**
 * Shows what a {@link PresentationSource} presents: its manager's fragment under the toolbar.
 */
public class DynamicPresentationActivity extends BarcelonaActivity implements PresentationSourcePresenter {
    /**
     * The source travels as a Serializable extra under a key prefixed with the class name.
     */
    private static final String INTENT_KEY_PRESENTATION_SOURCE = DynamicPresentationActivity.class.getName() + ".presentationSource";

    private BarcelonaToolbarContainer toolbarContainer;
    private PresentationManager presentationManager;

    public static Intent newIntent(Context context, PresentationSource source) {
        Intent intent = new Intent(context, DynamicPresentationActivity.class);
        intent.putExtra(INTENT_KEY_PRESENTATION_SOURCE, source);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_presentation);

        toolbarContainer = findViewById(R.id.activity_dynamic_presentation_toolbar_wrapper);
        BarcelonaToolbar toolbar = toolbarContainer.findViewById(R.id.barcelona_toolbar);
        // The BarcelonaToolbar inside the container becomes the action bar. Its own title is
        // switched off below, because the container's title text view shows the title instead.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Used without a null check right after setSupportActionBar. The up button is handled in
        // BarcelonaActivity, which finishes the screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Expects the extra set by newIntent. Without it, source is null and the next line throws
        // a NullPointerException.
        PresentationSource source = (PresentationSource) getIntent().getSerializableExtra(INTENT_KEY_PRESENTATION_SOURCE);
        presentationManager = source.newPresentationManager(this);
        presentationManager.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presentationManager.cleanUp();
    }

    @Override
    public void present(PresentationSource source) {
        // Each call pushes a new activity onto the back stack, so Back returns to this
        // presentation.
        startActivity(newIntent(this, source));
    }

    /**
     * Shows the fragment in place of the one shown, and styles the toolbar from it.
     */
    public void showFragment(BarcelonaFragment fragment) {
        // commitAllowingStateLoss lets the swap happen even after the activity's state has been
        // saved. If the activity is later restored from that state, this change is lost.
        getFragmentManager().beginTransaction()
                .replace(R.id.activity_dynamic_presentation_fragment_container, fragment, fragment.getBarcelonaFragmentTag())
                .commitAllowingStateLoss();
        // The fragment answers the toolbar questions only once it is created.
        getFragmentManager().executePendingTransactions();
        applyToolbar(fragment.getToolbarTitle(), fragment.toolbarTitleAllUppercase(), fragment.getTypefaceForTitle(),
                fragment.getFontSizeForTitle(), fragment.shouldShowMasthead());
    }

    public void showToolbarWithoutFragment(Optional<String> title, boolean uppercase, boolean showMasthead) {
        applyToolbar(title, uppercase, Optional.<Typeface>absent(), Optional.<Float>absent(), showMasthead);
    }

    private void applyToolbar(Optional<String> title, boolean uppercase, Optional<Typeface> typeface, Optional<Float> size, boolean showMasthead) {
        toolbarContainer.setMastheadVisible(showMasthead);
        // An absent title sets empty text and hides the title view. Uppercasing uses toUpperCase()
        // with the default locale.
        String text = title.or("");
        // The colour is always null, so the title keeps its current colour. An absent typeface or
        // size likewise leaves the current one in place.
        toolbarContainer.applyTitleTextAttributes(uppercase ? text.toUpperCase() : text, typeface.orNull(), size.orNull(), null,
                title.isPresent());
    }
}
