package com.solvalor.barcelona.requests

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.mindsea.library.logging.Log
import com.solvalor.barcelona.BarcelonaApplication
import com.solvalor.barcelona.R
import com.solvalor.barcelona.persistence.model.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * The app's content API. Its base URL is the `barcelona.api.baseUrl` system property when set,
 * else the `api_base_url` string; both are read when a request is made.
 */
object APIManager {
    const val BASE_URL_PROPERTY = "barcelona.api.baseUrl"

    private val client = OkHttpClient()
    private val mapper = ObjectMapper()

    @JvmStatic
    fun baseUrl(): HttpUrl = HttpUrl.get(System.getProperty(BASE_URL_PROPERTY)
            ?: BarcelonaApplication.getApplication().getString(R.string.api_base_url))

    /** Sends the request and parses the answer as JSON; a failed request or error status throws. */
    @JvmStatic
    @Throws(IOException::class)
    fun fetchJson(request: Request): JsonNode {
        // use closes the response on every path, including the error status thrown below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("${request.method()} ${request.url()} answered ${response.code()}")
            }
            // The whole body is read into memory as one string before it is parsed.
            return mapper.readTree(response.body()!!.string())
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getJson(url: HttpUrl): JsonNode = fetchJson(Request.Builder().url(url).build())

    /** The stored config unless forced or none is stored; else GET /config, stored and returned. */
    suspend fun fetchAppConfigIfNecessaryOrForced(force: Boolean): AppConfig = withContext(Dispatchers.Default) {
        // With force set, the stored config is not read at all.
        val cached = if (force) null else AppConfig.readCachedAppConfig()
        // resolve follows URL rules: a base path of /api/ gives /api/config, but /api gives
        // /config. The config is stored before it is returned.
        cached ?: AppConfig.store(AppConfig.fromJSON(getJson(baseUrl().resolve("config")!!))).get()
                .also { Log.d("Fetched and stored the AppConfig from %s", baseUrl()) }
    }
}
