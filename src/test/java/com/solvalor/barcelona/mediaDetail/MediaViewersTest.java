/*
 * Tests the paging and scrolling media viewers and the media sources against one story stored in
 * the local database before each test. The story has a lead image, an inline image and a
 * three-image gallery, all with image URLs on the test server. The sources read the story back by
 * id from COLLECTION. The paging viewer shows five items in order: lead, inline, then the three
 * gallery images. start sets up an activity and settles, so the asynchronous media load has
 * finished before the assertions.
 */
package com.solvalor.barcelona.mediaDetail;

import static com.solvalor.barcelona.TestApplication.await;
import static com.solvalor.barcelona.TestApplication.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.TestApplication;
import com.solvalor.barcelona.activities.PagingMediaActivity;
import com.solvalor.barcelona.activities.ScrollingMediaActivity;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.Story;

import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaViewersTest {
    /**
     * The collection that storeStory writes the story into and that every source in these tests
     * reads from.
     */
    private static final String COLLECTION = "single_stories";

    /**
     * Builds one image object in single-quoted JSON, which storeStory turns into double quotes
     * before parsing. The credit is always "Ann".
     */
    private static String image(String name, String caption) {
        return "{'url':'" + TestApplication.server.getBaseUrl() + "media/" + name + ".jpg','caption':'" + caption + "','credit':'Ann'}";
    }

    @Before
    public void storeStory() throws Exception {
        // The substring(1) drops the opening brace of the inline image, so its fields join the
        // element object that already declares type image.
        String json = "{'_id':'1001','type':'story','origin_url':'https://paper.test/news/1001','created_on':'2020-05-01T10:00:00.000Z',"
                + "'modified_on':'2020-05-01T10:00:00.000Z','authors':[{'name':'Ann'}],'title':'Head','categories':[],"
                + "'content_elements':[{'type':'text','html':'<p>Hi</p>'},{'type':'image'," + image("inline", "Inline").substring(1)
                + ",{'type':'gallery','title':'G','images':[" + image("g1", "G1") + "," + image("g2", "G2") + "," + image("g3", "G3")
                + "]}],'featured_media':{'image':" + image("lead", "Lead") + "}}";
        // Every single quote is replaced, so no caption or other value in this JSON can contain
        // one.
        Story story = Story.FROM_JSON_FACTORY.createFromJSON(new ObjectMapper().readTree(json.replace('\'', '"')));
        // Awaited so the write is complete before any source reads the story.
        await(DatabaseManager.sharedInstance().write(COLLECTION, "1001", story));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void pagingStartsAtTheIndexAndMovesWithinBounds() throws Exception {
        // Index 1 picks the second of five items (lead 0, inline 1, gallery 2 to 4), so the
        // position reads "2 of 5".
        PagingMediaActivity activity = start(PagingMediaActivity.class, PagingMediaActivity.Companion.createIntent(
                RuntimeEnvironment.getApplication(), 1, new ContentMediaSource("1001", COLLECTION), Optional.absent()));
        assertEquals("Inline", text(activity, R.id.media_item_caption));
        assertEquals("Ann", text(activity, R.id.media_item_credit));
        assertEquals("2 of 5", text(activity, R.id.paging_media_position));

        View next = activity.findViewById(R.id.paging_media_next);
        // One step forward reaches index 2, the first gallery image.
        next.performClick();
        assertEquals("G1", text(activity, R.id.media_item_caption));
        // Five more steps would run past the end. The position stops at the last item, "5 of 5".
        for (int i = 0; i < 5; i++) {
            next.performClick();
        }
        assertEquals("5 of 5", text(activity, R.id.paging_media_position));
        assertEquals("G3", text(activity, R.id.media_item_caption));
        // Six steps back stop at the first item, the lead image.
        for (int i = 0; i < 6; i++) {
            activity.findViewById(R.id.paging_media_previous).performClick();
        }
        assertEquals("1 of 5", text(activity, R.id.paging_media_position));
        assertEquals("Lead", text(activity, R.id.media_item_caption));
    }

    @Test
    public void scrollingListsTheGalleryAndScrollsToTheIndex() throws Exception {
        // Content position 2 picks the gallery element (text 0, inline image 1, gallery 2), and 1
        // is the gallery index to scroll to.
        ScrollingMediaActivity activity = start(ScrollingMediaActivity.class, ScrollingMediaActivity.createIntent(
                RuntimeEnvironment.getApplication(), new InlineGallerySource("1001", COLLECTION, 2), 1, Optional.absent()));
        LinearLayout list = activity.findViewById(R.id.scrolling_media_list);
        // Only the gallery's three images are listed, not the lead or the inline image.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("G" + (i + 1), text(list.getChildAt(i), R.id.media_item_caption));
        }
        ScrollView scrollView = activity.findViewById(R.id.scrolling_media_scroll_view);
        // The target row is below the top, so a scroll position of 0 cannot pass the next check by
        // chance.
        assertTrue(list.getChildAt(1).getTop() > 0);
        // The scroll view is scrolled so the second row sits at the top.
        assertEquals(list.getChildAt(1).getTop(), scrollView.getScrollY());
    }

    @Test
    public void inlineImageSourceGivesTheImageAtItsPosition() throws Exception {
        // Content position 1 is the inline image element.
        InlineImageSource source = new InlineImageSource("1001", COLLECTION, 1);
        // The result is a one-element list holding the inline image's URL, caption and credit.
        assertEquals(ImmutableList.of(new ImageContentElement(TestApplication.server.getBaseUrl() + "media/inline.jpg",
                Optional.of("Inline"), Optional.of("Ann"))), await(source.loadMedia()));
        assertTrue(source.toString().contains("contentPosition=1"));
    }

    @Test
    public void aKeyThatIsNotStoredFailsAndShowsTheError() throws Exception {
        // Id "404" was never stored. The load fails, and await reports the failure as
        // ExecutionException.
        ContentMediaSource missing = new ContentMediaSource("404", COLLECTION);
        assertThrows(ExecutionException.class, () -> await(missing.loadMedia()));
        // With the failing source, the scrolling viewer shows its status view in the error state
        // and adds no rows.
        ScrollingMediaActivity activity = start(ScrollingMediaActivity.class,
                ScrollingMediaActivity.createIntent(RuntimeEnvironment.getApplication(), missing, Optional.absent()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrolling_media_status_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.status_view_error_container).getVisibility());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.scrolling_media_list)).getChildCount());
    }
}
