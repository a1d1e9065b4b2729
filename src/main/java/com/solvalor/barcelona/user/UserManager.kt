package com.solvalor.barcelona.user

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.google.common.base.Optional
import com.google.common.util.concurrent.ListenableFuture
import com.janrain.android.Jump
import com.mindsea.library.logging.Log
import com.solvalor.barcelona.BarcelonaApplication
import com.solvalor.barcelona.persistence.model.AppConfig
import com.solvalor.barcelona.requests.WithAppConfigRunStatus
import com.solvalor.barcelona.requests.runBlockWithAppConfig
import kotlinx.coroutines.android.UI
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The signed-in user and the sign-in SDK: prepares the SDK from the AppConfig's keys, signs in, registers
 * and signs out. Listeners hear every status change on the main thread.
 */
class UserManager private constructor(private val context: Context) {
    enum class Status {
        READY,
        PREPARING,
        SIGNING_IN,
        SENDING_FORGOT_PASSWORD,
        RECONFIGURING,
        REGISTERING,
        PREPARE_FAILED_FATAL,
        PREPARE_FAILED_RECOVERABLE
    }

    interface EventListener {
        fun statusChanged(status: Status)
    }

    /** Thrown by the preparation when the AppConfig has no sign-in keys: no retry can mend that config. */
    private class MissingSignInKeysException(missing: List<String>) : Exception("AppConfig lacks $missing")

    companion object {
        const val KEY_APP_ID = "janrain_app_id"
        const val KEY_CAPTURE_DOMAIN = "janrain_capture_domain"
        const val KEY_CLIENT_ID = "janrain_client_id"

        /** Made by the application at each start. */
        var sharedInstance: UserManager? = null
            private set

        /** Makes the shared UserManager, which starts preparing the sign-in SDK. */
        @JvmStatic
        fun start(context: Context): UserManager {
            val userManager = UserManager(context.applicationContext)
            sharedInstance = userManager
            userManager.prepare()
            return userManager
        }
    }

    /**
     * The list is copy-on-write, so a listener may remove itself while being notified. addIfAbsent
     * keeps a listener from hearing each change twice.
     */
    private val listeners = CopyOnWriteArrayList<EventListener>()
    private var prepared = false
    private var missingSignInKeys = false
    private var retryFunction: (() -> Unit)? = null
    private var retryRequested = false

    var status = Status.PREPARING
        private set

    fun addEventListener(listener: EventListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeEventListener(listener: EventListener) {
        listeners.remove(listener)
    }

    /** Whether the SDK is prepared, so who is signed in can be told. */
    fun canGetUserInfo(): Boolean = prepared

    val isSignedIn: Boolean
        get() = signedInUser.isPresent

    val signedInUser: Optional<SignedInUser>
        get() = Optional.fromNullable(if (prepared) Jump.getSignedInUser()?.let { SignedInUser(it) } else null)

    /** The signed-in user's access token for the app's services. */
    val accessToken: Optional<String>
        get() = Optional.fromNullable(signedInUser.orNull()?.captureRecord?.accessToken)

    /** Runs the preparation again after a failure. */
    fun retry() {
        val retry = retryFunction
        // A retry asked for before prepare() has its retry function is remembered and run once
        // that function exists.
        when {
            prepared -> Log.d("UserManager is prepared; nothing to retry")
            retry != null -> retry()
            else -> retryRequested = true
        }
    }

    fun signOut() {
        Jump.signOutCaptureUser(context)
        // The status stays, but listeners follow the signed-in state through its events.
        onMainThread { notifyListeners() }
    }

    fun signIn(email: String, password: String, handler: Jump.SignInResultHandler) {
        Jump.performTraditionalSignIn(email, password, trackSignIn(handler))
    }

    /** Sign-in with a provider through the SDK's own dialog. */
    fun signInWithProvider(activity: Activity, provider: String, handler: Jump.SignInResultHandler) {
        Jump.showSignInDialog(activity, provider, trackSignIn(handler))
    }

    /** Registers a new account, which is signed in when the registration succeeds. */
    fun register(displayName: String, email: String, password: String): ListenableFuture<RegistrationResult> {
        val registrationHandler = UserRegistrationHandler(UserRegistrationHandler.RegistrationType.TRADITIONAL)
        Jump.registerNewUser(email, password, displayName, track(Status.REGISTERING, registrationHandler))
        return registrationHandler.registrationResultFuture
    }

    /** SIGNING_IN until the returned handler hears the SDK's answer, which it passes on to handler. */
    fun trackSignIn(handler: Jump.SignInResultHandler): Jump.SignInResultHandler = track(Status.SIGNING_IN, handler)

    private fun track(busy: Status, handler: Jump.SignInResultHandler): Jump.SignInResultHandler {
        // The busy status is shown only when starting from READY. Starting during preparation or
        // another operation leaves that status alone.
        val started = status == Status.READY
        if (started) {
            setStatus(busy)
        }
        return object : Jump.SignInResultHandler {
            override fun onSuccess() {
                done()
                handler.onSuccess()
            }

            override fun onFailure(error: Jump.SignInResultHandler.SignInError) {
                done()
                handler.onFailure(error)
            }

            private fun done() {
                // The status is reset only if this call set it and nothing has changed it since,
                // such as a reconfiguration.
                if (started && status == busy) {
                    setStatus(Status.READY)
                }
            }
        }
    }

    private fun prepare() {
        launch(UI) {
            val (_, retry) = runBlockWithAppConfig(false, { appConfig -> configureSdk(appConfig) }, { runStatus ->
                when (runStatus) {
                    WithAppConfigRunStatus.Executing, WithAppConfigRunStatus.ExecutingAutomatically -> {
                        // Reset on every run, so a fixed AppConfig is judged afresh rather than
                        // kept FATAL.
                        missingSignInKeys = false
                        setStatus(if (runStatus == WithAppConfigRunStatus.Executing) Status.PREPARING else Status.RECONFIGURING)
                    }
                    WithAppConfigRunStatus.Completed -> setStatus(Status.READY)
                    WithAppConfigRunStatus.FailedPendingRetry ->
                        setStatus(if (missingSignInKeys) Status.PREPARE_FAILED_FATAL else Status.PREPARE_FAILED_RECOVERABLE)
                }
            })
            retryFunction = retry
            // Runs a retry that was requested before the retry function was available.
            if (retryRequested && retry != null) {
                retryRequested = false
                retry()
            }
        }
    }

    private fun configureSdk(appConfig: AppConfig) {
        val keys = appConfig.keys
        // A key that is absent, empty or only whitespace counts as missing.
        val missing = listOf(KEY_APP_ID, KEY_CAPTURE_DOMAIN, KEY_CLIENT_ID).filter { keys[it].isNullOrBlank() }
        if (missing.isNotEmpty()) {
            // Set before throwing, so the failure status can tell a config that lacks its keys
            // (FATAL) from other failures (RECOVERABLE).
            missingSignInKeys = true
            throw MissingSignInKeysException(missing)
        }
        Jump.init(context, keys[KEY_APP_ID], keys[KEY_CAPTURE_DOMAIN], keys[KEY_CLIENT_ID])
        prepared = true
    }

    private fun setStatus(newStatus: Status) {
        // Both the comparison and the change happen on the main thread, so listeners only ever
        // hear changes there and in order.
        onMainThread {
            if (status != newStatus) {
                Log.d("UserManager status %s -> %s", status, newStatus)
                status = newStatus
                notifyListeners()
            }
        }
    }

    private fun notifyListeners() {
        for (listener in listeners) {
            listener.statusChanged(status)
        }
    }

    private fun onMainThread(action: () -> Unit) {
        // Runs inline on the main thread; from any other thread it is posted to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            BarcelonaApplication.getApplication().mainThreadExecutor.execute(action)
        }
    }
}
