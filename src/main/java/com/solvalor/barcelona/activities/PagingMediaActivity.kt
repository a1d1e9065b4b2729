/*
 * Shows the media of a MediaSource one item at a time, with previous and next buttons stepping
 * through them. createIntent packs the source, a start index and an optional parent navigation
 * context; onCreate reads them back, prefers a saved index, and starts loadMedia. Once the list
 * arrives, show binds one element into the single item view, updates the position text and
 * buttons, and logs a page view; the index field is shared by the buttons, show and
 * onSaveInstanceState.
 */
package com.solvalor.barcelona.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.common.base.Optional
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.mindsea.library.logging.Log
import com.solvalor.barcelona.BarcelonaApplication
import com.solvalor.barcelona.BarcelonaToolbar
import com.solvalor.barcelona.BarcelonaToolbarContainer
import com.solvalor.barcelona.R
import com.solvalor.barcelona.StatusView
import com.solvalor.barcelona.analytics.AnalyticsManager
import com.solvalor.barcelona.analytics.DelegatingNavigationContext
import com.solvalor.barcelona.analytics.EventContentType
import com.solvalor.barcelona.analytics.NavigationContext
import com.solvalor.barcelona.mediaDetail.MediaItemViews
import com.solvalor.barcelona.mediaDetail.MediaSource
import com.solvalor.barcelona.persistence.model.MediaContentElement

/**
 * The media of a source one item at a time, starting at an index, with previous and next.
 */
class PagingMediaActivity : BarcelonaActivity() {
    companion object {
        /**
         * Keys are prefixed with the class name so they do not clash with other extras in the same
         * intent.
         */
        private val INTENT_KEY_SOURCE = PagingMediaActivity::class.java.name + ".source"
        private val INTENT_KEY_INDEX = PagingMediaActivity::class.java.name + ".index"
        private const val STATE_KEY_INDEX = "index"

        fun createIntent(context: Context, index: Int, source: MediaSource, parentNavigationContext: Optional<NavigationContext>): Intent {
            val intent = Intent(context, PagingMediaActivity::class.java)
            intent.putExtra(INTENT_KEY_SOURCE, source)
            intent.putExtra(INTENT_KEY_INDEX, index)
            if (parentNavigationContext.isPresent) {
                intent.putExtra(NavigationContext.INTENT_KEY_PARENT, parentNavigationContext.get())
            }
            return intent
        }
    }

    private lateinit var source: MediaSource
    private lateinit var navigationContext: NavigationContext
    private lateinit var statusView: StatusView
    private lateinit var itemView: View
    private lateinit var positionView: TextView
    private lateinit var previousButton: Button
    private lateinit var nextButton: Button
    private var media: List<MediaContentElement> = emptyList()
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paging_media)

        val toolbarContainer = view<BarcelonaToolbarContainer>(R.id.paging_media_toolbar_container)
        setSupportActionBar(toolbarContainer.findViewById<BarcelonaToolbar>(R.id.barcelona_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        statusView = view(R.id.paging_media_status_view)
        // Reloading keeps the current index, which loadMedia clamps to the new list.
        statusView.setReloadListener { loadMedia() }
        itemView = view(R.id.paging_media_item)
        positionView = view(R.id.paging_media_position)
        previousButton = view(R.id.paging_media_previous)
        nextButton = view(R.id.paging_media_next)
        previousButton.setOnClickListener { show(index - 1) }
        nextButton.setOnClickListener { show(index + 1) }

        source = intent.getSerializableExtra(INTENT_KEY_SOURCE) as MediaSource
        val parent = intent.getSerializableExtra(NavigationContext.INTENT_KEY_PARENT) as NavigationContext?
        navigationContext = DelegatingNavigationContext(Optional.fromNullable(parent))
        // A saved bundle wins over the intent, so after a rotation the item last shown stays up;
        // for example an intent index of 2, paged on to 5, comes back as 5.
        index = savedInstanceState?.getInt(STATE_KEY_INDEX) ?: intent.getIntExtra(INTENT_KEY_INDEX, 0)
        loadMedia()
    }

    /**
     * The non-null assertion makes an id missing from the layout throw here at once instead of
     * later.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_KEY_INDEX, index)
    }

    private fun loadMedia() {
        statusView.setStatus(StatusView.Status.LOADING)
        Futures.addCallback(source.loadMedia(), object : FutureCallback<List<MediaContentElement>> {
            override fun onSuccess(result: List<MediaContentElement>?) {
                // A result arriving after the activity is destroyed is dropped so no views of a
                // dead activity are touched.
                if (isDestroyed) {
                    return
                }
                // A null result is treated like an empty list.
                media = result.orEmpty()
                if (media.isEmpty()) {
                    statusView.setStatus(StatusView.Status.NO_CONTENT)
                } else {
                    statusView.setStatus(StatusView.Status.HIDDEN)
                    // The index from the intent or saved state may be out of range for the loaded
                    // list; with 4 items a start index of 9 becomes 3 and -1 becomes 0.
                    show(index.coerceIn(0, media.size - 1))
                }
            }

            override fun onFailure(t: Throwable) {
                // Logged even when the activity is already gone; only the status update is
                // skipped.
                Log.exception(t, "Unable to load media of %s", source)
                if (!isDestroyed) {
                    statusView.setStatus(StatusView.Status.ERROR)
                }
            }
        }, BarcelonaApplication.getApplication().mainThreadExecutor)
    }

    private fun show(newIndex: Int) {
        // Out-of-range steps are ignored, which also covers taps before the list has loaded, while
        // media is still empty.
        if (newIndex < 0 || newIndex >= media.size) {
            return
        }
        index = newIndex
        MediaItemViews.bind(itemView, media[index])
        // The position text is 1-based: index 0 of 5 items is formatted with 1 and 5.
        positionView.text = getString(R.string.paging_media_position, index + 1, media.size)
        previousButton.isEnabled = index > 0
        nextButton.isEnabled = index < media.size - 1
        // A page view is logged for every item shown, including the first one after each load or
        // reload.
        AnalyticsManager.getInstance().logPageView(navigationContext, EventContentType.Photo)
    }
}
