@file:JvmName("WithAppConfig")

package com.solvalor.barcelona.requests

import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.ListenableFuture
import com.mindsea.keyvaluestore.StoreModified
import com.mindsea.keyvaluestore.StoreModifiedListener
import com.mindsea.library.logging.Log
import com.solvalor.barcelona.persistence.DatabaseManager
import com.solvalor.barcelona.persistence.model.AppConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.android.UI
import kotlinx.coroutines.guava.asListenableFuture
import kotlinx.coroutines.guava.await

//
// Run blocks of code contingent on AppConfig being available.
//

/**
 * Run the given Java AsyncFunction.  See: runBlockWithAppConfig() for more details.
 */
fun <ResultType> runAsyncFunctionWithAppConfig(forceFetch: Boolean, asyncFunction: AsyncFunction<AppConfig, ResultType>): ListenableFuture<ResultType> {
    // The block suspends until the AsyncFunction's future is done, so a retry on the UI actor
    // never blocks the main thread.
    return async {
        val deferred = runBlockWithAppConfig(forceFetch, { appConfig ->
            asyncFunction.apply(appConfig).await()
        }, null).first
        // A failure only rethrows here if the retry path completes the deferred; until then the
        // ListenableFuture stays pending.
        deferred.await()

    }.asListenableFuture()
}

/**
 * Run a block of code immediately if the App Config is available and succeeds.
 * Otherwise, if an exception or error is thrown or if the app config is unavailable
 * run the block of code once the app config becomes available.
 * If it throws an exception again then it is attempted again on the next app config update or manual retry.
 *
 * The returned pair is a deferred and a retry function. The deferred will eventually complete with
 * the result of the executed block or an error. You can await() this deferred for its value.
 * The retryFunction is an optional function that's returned if the first attempt won't succeed
 * (i.e. because app config isn't available).  You can use this retry function to trigger the
 * code to be re-run if it failed. Ideally don't do this automatically or risk spamming the server
 * with requests.
 */
suspend fun <T> runBlockWithAppConfig(forceFetch: Boolean, block: suspend (appConfig: AppConfig) -> T, statusListener: (suspend (WithAppConfigRunStatus) -> Unit)? = null): Pair<Deferred<T>, (() -> Unit)?> {
    // Try to fetch the app config.  If this succeeds immediately then run the block and fulfill the deferred.
    // Errors are handled below.
    try {
        statusListener?.invoke(WithAppConfigRunStatus.Executing)
        val appConfig = APIManager.fetchAppConfigIfNecessaryOrForced(forceFetch)
        val result = block(appConfig)
        statusListener?.invoke(WithAppConfigRunStatus.Completed)

        // Success on the first try returns an already-completed deferred and no retry function, so
        // no listener or actor is ever created on this path.
        return Pair(CompletableDeferred(result), null)

    } catch (e: Throwable) {
        // Any Throwable falls through to the lazy retry path below, including failures thrown by
        // the block itself, not only an unavailable app config.
        Log.exception(e, "Exception running app config block, will lazily wait for new App Config: $e")
        statusListener?.invoke(WithAppConfigRunStatus.FailedPendingRetry)
    }

    // Create a channel to retry running the block once the configuration becomes available.
    // Once it's available or if retry is called manually then we fulfill the deferred.
    val deferred = CompletableDeferred<T>()

    // First set up the storage change listener to watch for when app config is available.
    // Wrapped in a box so that 'retryActorChannel' below knows how to clean up resources once it's closed.
    var appConfigListener: StoreModifiedListener? = null
    // The listener is null until it is assigned below, so the cleanup does nothing if the actor
    // ends before registration.
    fun removeAppConfigListener() {
        appConfigListener?.let { listener ->
            DatabaseManager.sharedInstance().keyValueStore.removeModificationListener(listener)
        }
    }

    // The actor processes messages one at a time on UI, so a store change and a manual retry
    // arriving together never run the block concurrently.
    val retryActorChannel = actor<WithAppConfigMessage>(UI) {
        try {
            for (msg in channel) {
                try {
                    when (msg) {
                        is WithAppConfigMessageRetry -> {
                            // Try to fetch the app config.
                            // This may still fail so if it throws the app config then that error is caught.
                            statusListener?.invoke(WithAppConfigRunStatus.Executing)
                            val appConfig = APIManager.fetchAppConfigIfNecessaryOrForced(true)
                            deferred.complete(block(appConfig))
                            statusListener?.invoke(WithAppConfigRunStatus.Completed)
                            // Returning ends the actor after the first success, which runs the
                            // finally block and removes the store listener; later messages are
                            // never processed.
                            return@actor
                        }

                        is WithAppConfigMessageAppConfigUpdated -> {
                            // App config modified, a new config could be available, try running the block again.
                            // This may still fail so if it throws the app config then that error is caught.
                            statusListener?.invoke(WithAppConfigRunStatus.ExecutingAutomatically)
                            // This path reads the cached config rather than fetching, so a store
                            // change never triggers another network request.
                            val appConfig = AppConfig.readCachedAppConfigAsync().await()
                            deferred.complete(block(appConfig))
                            statusListener?.invoke(WithAppConfigRunStatus.Completed)
                            return@actor
                        }
                    }

                } catch (e: Throwable) {
                    Log.exception(e, "Exception running app config block: $e")
                    statusListener?.invoke(WithAppConfigRunStatus.FailedPendingRetry)
                }
            }


        } finally {
            // Run when the actor finishes.
            // Clean up the listener!
            removeAppConfigListener()
        }
    }

    // Create the listener for modifications to app config so that we know when to try and the run the code block.
    appConfigListener = object : StoreModifiedListener {
        override fun storeModified(changed: StoreModified) {
            // Only a change to the "appConfiguration" key in the "app_config" collection counts;
            // every other store modification is ignored.
            val appConfigChanged = changed.changes.any { c -> c.collection == "app_config" && c.key == "appConfiguration" }

            if (appConfigChanged) {
                // Sending suspends, and this callback is not a suspend function, so the send is
                // launched in its own coroutine.
                async {
                    retryActorChannel.send(WithAppConfigMessageAppConfigUpdated)
                }
            }
        }
    }

    // Listen for when a new app config has been fetched and stored.
    DatabaseManager.sharedInstance().keyValueStore.addModificationListener(appConfigListener)

    // Return a deferred and retry function so that the caller knows when the block of code has completed (or failed)
    // and can optionally ask for retries if it knows they won't succeed (i.e. following the exception).
    return Pair(deferred, fun() {
        // The manual retry forces a fetch. After the actor has finished, its channel is closed and
        // this send throws inside the launched coroutine, so a retry after success has no effect
        // on the deferred.
        async {
            retryActorChannel.send(WithAppConfigMessageRetry)
        }
    })

}
