package com.solvalor.barcelona.fragments.f2

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.mindsea.library.hybridwebview.HybridWebView
import com.mindsea.library.hybridwebview.NativeView
import com.mindsea.library.logging.Log
import com.samskivert.mustache.Mustache
import com.solvalor.barcelona.HybridWebViewClient
import com.solvalor.barcelona.NativeViewManager
import com.solvalor.barcelona.R
import com.solvalor.barcelona.SupportsFullscreenWebChromeClient
import com.solvalor.barcelona.activities.DynamicPresentationActivity
import com.solvalor.barcelona.ads.DFPAd
import com.solvalor.barcelona.ads.DFPAdGenerator
import com.solvalor.barcelona.fragments.BarcelonaFragment
import com.solvalor.barcelona.propertyManager.StringRef
import java.io.IOException

/**
 * One F2 page in a [HybridWebView]: the page is made from the raw template `f2_page` with the
 * configuration's apps, the Markit token (when a user is signed in) and ad slots between the apps
 * where the configuration's [com.solvalor.barcelona.feed.transformers.DFPAdTransformerConfig]
 * puts them. The page reports its apps' progress through the [F2WebJavascriptInterface]. The web
 * view stays invisible until [finishRendering], so the fragment's status view shows meanwhile.
 */
class F2WebViewContainer(
        private val activity: Activity,
        private val configuration: F2WebFragmentConfiguration,
        private val javascriptInterface: F2WebJavascriptInterface,
        private val delegate: F2WebViewContainerDelegate,
        webViewClient: HybridWebViewClient,
        webChromeClient: SupportsFullscreenWebChromeClient,
        val position: Position,
        private val markitToken: String?
) : HybridWebView.DomDidLoadListener {

    /** The tab whose page a container shows. */
    enum class Position {
        LEFT,
        RIGHT
    }

    interface F2WebViewContainerDelegate {
        fun updateView()
    }

    companion object {
        /**
         * Shared by every container; Jackson's ObjectMapper may be shared once configured.
         */
        private val MAPPER = ObjectMapper()

        /**
         * Index 0 is the left tab and index 1 the right one.
         */
        fun getPositionForIndex(index: Int): Position = when (index) {
            0 -> Position.LEFT
            1 -> Position.RIGHT
            else -> throw IllegalArgumentException("An F2 page is shown in one of two tabs, not at index $index")
        }

        /** JSON that can stand inside a script element. */
        private fun scriptJson(value: Any?): String = MAPPER.writeValueAsString(value).replace("</", "<\\/")
    }

    val hybridWebView: HybridWebView = HybridWebView(activity)

    var domDidLoad = false
        private set

    private var renderingFinished = false
    private val ads = ArrayList<DFPAd>()
    private val adNativeViews = ArrayList<NativeView>()

    init {
        // A unique id, so the two tabs' web views never share one.
        hybridWebView.id = View.generateViewId()
        hybridWebView.settings.javaScriptEnabled = true
        hybridWebView.settings.domStorageEnabled = true
        // Added before any load, so the page's first script can already reach the bridge.
        hybridWebView.addJavascriptInterface(javascriptInterface, F2WebJavascriptInterface.NAME)
        hybridWebView.setWebViewClient(webViewClient)
        hybridWebView.webChromeClient = webChromeClient
        hybridWebView.setDomDidLoadListener(this)
        // Stays invisible until its tab is selected and finishRendering has run.
        hybridWebView.visibility = View.INVISIBLE
    }

    /** Builds the page and starts loading it and its ads. */
    fun configure() {
        // A repeat call drops the previous ads and clears the load flags first.
        releaseAds()
        domDidLoad = false
        renderingFinished = false

        val apps = configuration.f2Apps
        // Positions in apps; an ad slot follows the app at each index.
        val adIndexes = configuration.dfpAdTransformerConfig.getAdIndexes(apps)
        val slots = ArrayList<Map<String, Any>>()
        val appsJson = MAPPER.createArrayNode()
        apps.forEachIndexed { index, app ->
            val slotId = "f2-app-${position.name.lowercase()}-$index"
            // Every slot carries the same five keys, whether it holds an app or an ad.
            slots.add(mapOf("isApp" to true, "isAd" to false, "slotId" to slotId, "appId" to app.appId, "adHtml" to ""))
            appsJson.addObject()
                    .put("appId", app.appId)
                    .put("manifestUrl", app.manifestUrl)
                    .put("slotId", slotId)
                    .set<JsonNode>("context", parseContext(app.context))
            if (adIndexes.contains(index)) {
                // ads.size before the add is this ad's 0-based position; with indexes [2, 5] the
                // ads get positions 0 and 1, both with a count of 2.
                val ad = DFPAdGenerator.getF2Ad(configuration.pageSlug, ads.size, adIndexes.size)
                val nativeView = NativeViewManager.smallAd(ad)
                // Kept hidden until setNativeViewVisibility shows it.
                nativeView.view.visibility = View.INVISIBLE
                ads.add(ad)
                adNativeViews.add(nativeView)
                slots.add(mapOf("isApp" to false, "isAd" to true, "slotId" to "", "appId" to "", "adHtml" to nativeView.html))
            }
        }

        // use closes the reader even if reading fails.
        val template = activity.resources.openRawResource(R.raw.f2_page).bufferedReader(Charsets.UTF_8).use { it.readText() }
        val html = Mustache.compiler().compile(template).execute(mapOf(
                "containerScriptUrl" to activity.getString(R.string.f2_container_script_url),
                "pageSlug" to configuration.pageSlug.or(""),
                "slots" to slots,
                "bridgeName" to F2WebJavascriptInterface.NAME,
                "markitTokenJson" to scriptJson(markitToken),
                "appsJson" to scriptJson(appsJson)
        ))
        // The page is given the paper's markets URL as its base; see pageBaseUrl.
        hybridWebView.loadDataWithBaseURL(pageBaseUrl(), html, "text/html", "utf-8", null)
        if (adNativeViews.isNotEmpty()) {
            hybridWebView.addNativeViews(adNativeViews)
        }
        // Ads are requested now but marked as displaying only in finishRendering.
        ads.forEach { it.loadAd() }

        // Only the left container refreshes the toolbar, so with two tabs it happens once.
        if (position == Position.LEFT) {
            refreshHostToolbar()
        }
    }

    override fun domDidLoadForHybridWebView(webView: HybridWebView) {
        domDidLoad = true
        // Lets the delegate re-check the containers now that this DOM has loaded.
        delegate.updateView()
    }

    /** Shows the web view when its tab is selected, once its apps have rendered. */
    fun setWebViewVisibility(leftSelected: Boolean, rightSelected: Boolean) {
        val selected = if (position == Position.LEFT) leftSelected else rightSelected
        // INVISIBLE, not GONE, so the web view keeps its place in the layout.
        hybridWebView.visibility = if (selected && renderingFinished) View.VISIBLE else View.INVISIBLE
    }

    /** Called when every app of the fragment's pages has rendered. */
    fun finishRendering() {
        renderingFinished = true
        // Ads are told they are showing only once rendering has finished.
        ads.forEach { it.setAdIsDisplaying(true) }
    }

    /** The visibility of the native views (the ads) laid over the page. */
    fun setNativeViewVisibility(visibility: Int) {
        adNativeViews.forEach { it.view.visibility = visibility }
    }

    fun cleanUp() {
        releaseAds()
        // Detached before destroy so a late DOM callback cannot reach the delegate.
        hybridWebView.setDomDidLoadListener(null)
        hybridWebView.removeJavascriptInterface(F2WebJavascriptInterface.NAME)
        (hybridWebView.parent as? ViewGroup)?.removeView(hybridWebView)
        hybridWebView.destroy()
    }

    private fun releaseAds() {
        ads.forEach { it.cleanup() }
        ads.clear()
        // Ad views are taken off whatever parent holds them, so a rebuild can add new ones.
        adNativeViews.forEach { (it.view.parent as? ViewGroup)?.removeView(it.view) }
        adNativeViews.clear()
    }

    private fun parseContext(context: String?): JsonNode = try {
        // A null or empty context gives {}; an unreadable one is logged and also gives {}, so one
        // bad app does not stop the page.
        if (context.isNullOrEmpty()) MAPPER.createObjectNode() else MAPPER.readTree(context)
    } catch (e: IOException) {
        Log.w("Unreadable F2 app context %s: %s", context, e)
        MAPPER.createObjectNode()
    }

    /** The page stands at the paper's markets path, so links in it resolve there and F2 keeps its cookies there. */
    private fun pageBaseUrl(): String {
        val slug = configuration.pageSlug
        return "https://${StringRef.PAPER_WEBSITE_HOST.get()}/markets/" + (if (slug.isPresent) slug.get() else "")
    }

    /**
     * The host styled its toolbar when the fragment arrived, before the collection (and so a
     * section's title) had loaded: the title known now is shown.
     */
    private fun refreshHostToolbar() {
        // Outside a DynamicPresentationActivity, or with a delegate that is not a
        // BarcelonaFragment, nothing is refreshed.
        val host = activity as? DynamicPresentationActivity ?: return
        val fragment = delegate as? BarcelonaFragment ?: return
        val title = fragment.toolbarTitle
        // An absent title leaves the toolbar as it was.
        if (title.isPresent) {
            host.showToolbarWithoutFragment(title, fragment.toolbarTitleAllUppercase(), fragment.shouldShowMasthead())
        }
    }
}
