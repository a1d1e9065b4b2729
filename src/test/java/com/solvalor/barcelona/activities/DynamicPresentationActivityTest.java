/*
 * Checks that DynamicPresentationActivity, started for a URLPresentationSource, loads that URL
 * into its HybridWebView and shows the host as the toolbar title. It also checks that a link
 * intercepted by the web view's client starts another DynamicPresentationActivity, which then
 * loads the new URL. Both tests go through start, which runs the full activity setup and then
 * idles the main looper, so that posted work is done before any assertion.
 */
package com.solvalor.barcelona.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.mindsea.library.hybridwebview.HybridWebView;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.activities.dynamic.URLPresentationSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamicPresentationActivityTest {
    private static DynamicPresentationActivity start(Intent intent) {
        DynamicPresentationActivity activity = Robolectric.buildActivity(DynamicPresentationActivity.class, intent).setup().get();
        // Without this idle, work the activity posts during setup would not have run yet when the
        // test inspects the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static DynamicPresentationActivity startWithUrl(String url) {
        return start(DynamicPresentationActivity.newIntent(RuntimeEnvironment.getApplication(),
                new URLPresentationSource(url, Optional.absent())));
    }

    @Test
    public void showsTheWebPageOfTheUrlUnderItsTitle() {
        DynamicPresentationActivity activity = startWithUrl("https://markets.example.org/quotes");

        HybridWebView webView = activity.findViewById(R.id.fragment_web_page_hybrid_web_view);
        assertEquals("https://markets.example.org/quotes", shadowOf(webView).getLastLoadedUrl());
        TextView title = activity.findViewById(R.id.barcelona_toolbar_container_title_text_view);
        assertEquals("markets.example.org", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
    }

    @Test
    public void aTappedLinkOpensInANewPresentation() {
        DynamicPresentationActivity activity = startWithUrl("https://markets.example.org/quotes");
        HybridWebView webView = activity.findViewById(R.id.fragment_web_page_hybrid_web_view);

        // The client's method is called directly because no page really navigates here; only the
        // intent it starts is checked, not its return value.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example.org/story");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DynamicPresentationActivity.class.getName(), next.getComponent().getClassName());
        // The captured intent is started as well, which proves the new URL travels inside it.
        HybridWebView nextWebView = start(next).findViewById(R.id.fragment_web_page_hybrid_web_view);
        assertEquals("https://other.example.org/story", shadowOf(nextWebView).getLastLoadedUrl());
    }
}
