/*
 * Checks that StatusView shows exactly one of its three child views for each visible status, hides
 * itself entirely on HIDDEN, and calls its reload listener when the reload button is clicked.
 */
package com.solvalor.barcelona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusViewTest {
    @Test
    public void showsTheViewOfEachStatusAndReloadsOnTheButton() {
        StatusView statusView = new StatusView(RuntimeEnvironment.getApplication());
        // The two arrays run in parallel: status i must show viewIds[i] and hide the rest, so for
        // ERROR (i = 1) the error container is VISIBLE while the progress bar and the no-content
        // text are GONE.
        int[] viewIds = {R.id.status_view_progress_bar, R.id.status_view_error_container, R.id.status_view_no_content_text_view};
        StatusView.Status[] statuses = {StatusView.Status.LOADING, StatusView.Status.ERROR, StatusView.Status.NO_CONTENT};
        for (int i = 0; i < statuses.length; i++) {
            statusView.setStatus(statuses[i]);
            assertEquals(View.VISIBLE, statusView.getVisibility());
            for (int j = 0; j < viewIds.length; j++) {
                assertEquals(statuses[i] + " view " + j, i == j ? View.VISIBLE : View.GONE, statusView.findViewById(viewIds[j]).getVisibility());
            }
        }
        statusView.setStatus(StatusView.Status.HIDDEN);
        assertEquals(View.GONE, statusView.getVisibility());

        // A one-element array lets the lambda set a flag, because a local it captures must be
        // effectively final.
        final boolean[] reloadRequested = {false};
        statusView.setReloadListener(() -> reloadRequested[0] = true);
        // The click happens while the view is still in HIDDEN.
        statusView.findViewById(R.id.no_content_view_button_reload).performClick();
        assertTrue(reloadRequested[0]);
    }
}
