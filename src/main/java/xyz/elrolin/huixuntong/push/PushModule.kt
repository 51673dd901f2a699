package xyz.elrolin.huixuntong.push

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.PermissionAwareActivity
import xyz.elrolin.huixuntong.push.BackgroundDelivery.VendorScreen
import xyz.elrolin.huixuntong.push.NotificationPermission.ChannelState
import xyz.elrolin.huixuntong.push.NotificationPermission.Route

class PushModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    companion object {
        const val NAME = "HxtPush"
        const val EVENT_LAUNCH = "$NAME.launch"
        private const val GRANTED = "granted"
        private const val DENIED = "denied"
        private const val SETTINGS = "settings"
        /**
         * The permission callback matches on this code to ignore results of other requests.
         */
        private const val PERMISSION_REQUEST = 2403

        /** Error code used when the delivery check fails. */
        private const val CHECK_FAILED = "E_DELIVERY_CHECK"
    }

    override fun getName(): String = NAME

    override fun initialize() {
        super.initialize()
        // The event carries no payload; JS fetches the target with takeLaunch.
        NotificationLaunch.listen { emit(EVENT_LAUNCH) }
    }

    override fun invalidate() {
        // The listener must not outlive the bridge: a new one is installed on
        // the next initialize.
        NotificationLaunch.listen(null)
        super.invalidate()
    }

    @ReactMethod
    fun signedIn() {
        coordinator().onAuthenticated()
    }

    @ReactMethod
    fun signedOut() {
        coordinator().onUnauthenticated()
    }

    @ReactMethod
    fun setNotificationPreferences(enabled: Boolean, messagePreview: Boolean) {
        coordinator().onNotificationPreferences(enabled, messagePreview)
    }

    /**
     * Tell the coordinator whether the Receiver settings screen is visible.
     */
    @ReactMethod
    fun setReceiverSettingsVisible(visible: Boolean) {
        coordinator().onReceiverSettingsVisibilityChanged(visible)
    }

    /**
     * Dismiss the notification we showed for a conversation the user has now
     * opened.
     */
    @ReactMethod
    fun clearConversationNotification(conversationId: Double) {
        // JS numbers arrive as Double; toLong drops any fractional part.
        coordinator().onConversationSeen(conversationId.toLong())
    }

    /**
     * Return the notification launch target, if any, and let it go.
     */
    @ReactMethod
    fun takeLaunch(promise: Promise) {
        // take hands the target over once, so a second call resolves null.
        val target = NotificationLaunch.take()
        if (target == null) {
            promise.resolve(null)
            return
        }
        val args = Arguments.createMap().apply {
            putString("kind", target.kind)
            // Zero or a negative id means there is no conversation, so the key is left out and JS
            // reads it as undefined.
            if (target.conversationId > 0) {
                putDouble("conversationId", target.conversationId.toDouble())
            }
        }
        promise.resolve(args)
    }

    @ReactMethod
    fun getNotificationPermission(promise: Promise) {
        // currentActivity and the permission route are read on the UI thread; the promise resolves
        // from there.
        UiThreadUtil.runOnUiThread {
            val activity = reactApplicationContext.currentActivity
            // Without an activity there is no way to prompt, so a missing
            // permission means settings.
            val route = if (activity != null) {
                NotificationPermission.route(activity)
            } else if (NotificationPermission.allowed(reactApplicationContext)) {
                Route.NONE
            } else {
                Route.SETTINGS
            }
            val result = Arguments.createMap().apply {
                putBoolean("allowed", route == Route.NONE)
                putString("route", route.wire())
            }
            promise.resolve(result)
        }
    }

    @ReactMethod
    fun requestNotificationPermission(promise: Promise) {
        UiThreadUtil.runOnUiThread {
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                // No activity to host the prompt: report the current state.
                val allowed = NotificationPermission.allowed(reactApplicationContext)
                promise.resolve(if (allowed) GRANTED else DENIED)
                return@runOnUiThread
            }

            when (NotificationPermission.route(activity)) {
                Route.NONE -> promise.resolve(GRANTED)
                Route.PROMPT -> prompt(activity, promise)
                Route.SETTINGS -> {
                    openFirst(
                        activity,
                        listOf(NotificationPermission.settingsIntent(activity)),
                    )
                    // Resolves "settings" whether or not a settings screen actually opened.
                    promise.resolve(SETTINGS)
                }
            }
        }
    }

    @ReactMethod
    fun openNotificationSettings(promise: Promise) {
        UiThreadUtil.runOnUiThread {
            val context = starter()
            // Resolves false only when neither the settings intent nor the app's detail page could
            // be started.
            promise.resolve(openFirst(context, listOf(NotificationPermission.settingsIntent(context))))
        }
    }

    /** Snapshot of the background delivery state. */
    @ReactMethod
    fun getBackgroundDelivery(promise: Promise) {
        // Unlike the other queries, this runs on the bridge thread, not the UI thread.
        val snapshot = BackgroundDelivery.snapshot(reactApplicationContext)
        promise.resolve(
            Arguments.createMap().apply {
                putString("receiverStatus", snapshot.receiverStatus)
                putBoolean("serviceRunning", snapshot.serviceRunning)
                putBoolean("connected", snapshot.connected)
                putBoolean("notificationsAllowed", snapshot.notificationsAllowed)
                putBoolean("ignoringBatteryOptimizations", snapshot.ignoringBatteryOptimizations)
                putBoolean("vivo", snapshot.vivo)
                putString("diagnostics", snapshot.diagnostics)
            },
        )
    }

    @ReactMethod
    fun requestIgnoreBatteryOptimizations(promise: Promise) {
        UiThreadUtil.runOnUiThread {
            val context = starter()
            val request = BackgroundDelivery.batteryOptimizationRequest(context)
            if (request == null) {
                promise.resolve("alreadyAllowed")
                return@runOnUiThread
            }
            // With the default fallback, a refused request still opens the app's detail page and
            // reports "opened".
            promise.resolve(if (openFirst(context, listOf(request))) "opened" else "unavailable")
        }
    }

    /**
     * Gather the delivery checkup for the JS side. Runs on the UI thread; a
     * failure rejects with [CHECK_FAILED].
     */
    @ReactMethod
    fun getDeliveryCheck(promise: Promise) {
        UiThreadUtil.runOnUiThread {
            try {
                val activity = reactApplicationContext.currentActivity
                val checkup = BackgroundDelivery.checkup(reactApplicationContext)
                // Same fallback as getNotificationPermission: without an activity, a missing
                // permission is reported as the settings route.
                val route = if (activity != null) {
                    NotificationPermission.route(activity)
                } else if (NotificationPermission.allowed(reactApplicationContext)) {
                    Route.NONE
                } else {
                    Route.SETTINGS
                }
                promise.resolve(
                    Arguments.createMap().apply {
                        putBoolean("notificationsAllowed", checkup.notificationsAllowed)
                        putString("notificationRoute", route.wire())
                        putString("messageChannel", checkup.messageChannel.wire())
                        putBoolean("ignoringBatteryOptimizations", checkup.ignoringBatteryOptimizations)
                        putBoolean("backgroundRestricted", checkup.backgroundRestricted)
                        putString("brand", checkup.brand.wire())
                        putString("installMarker", checkup.installMarker)
                        // Bridge maps have no long type, so the value travels as a Double; values
                        // above 2^53 lose precision.
                        putDouble("receiverStuckAt", checkup.receiverStuckAt.toDouble())
                    },
                )
            } catch (error: RuntimeException) {
                promise.reject(CHECK_FAILED, error.message, error)
            }
        }
    }

    /**
     * Open a manufacturer's own screen. If none of the vendor candidates can
     * be started, fall back to the app's detail page, then to the system
     * settings.
     */
    @ReactMethod
    fun openVendorScreen(screen: String, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            val context = starter()
            val intents = BackgroundDelivery.vendorScreens(
                context,
                VendorScreen.fromWire(screen),
            )
            //  1. "opened"     — a vendor screen took the intent.
            //  2. "appDetails" — the app's own detail page was opened instead.
            //  3. "system"     — only the system settings could be opened.
            val status = when {
                // The fallback is off so that "opened" is reported only when a vendor screen
                // itself started, not the detail page.
                openFirst(context, intents, fallback = false) -> "opened"
                // An empty list with the default fallback tries only the app's detail page.
                openFirst(context, emptyList()) -> "appDetails"
                openFirst(
                    context,
                    listOf(Intent(android.provider.Settings.ACTION_SETTINGS)),
                    fallback = false,
                ) -> "system"
                else -> "unavailable"
            }
            promise.resolve(status)
        }
    }

    /**
     * Ask BackgroundDelivery to reconnect and resolve with its result.
     */
    @ReactMethod
    fun reconnect(promise: Promise) {
        promise.resolve(BackgroundDelivery.reconnect(reactApplicationContext))
    }

    /**
     * Resolve with the setup offer taken from BackgroundDelivery.
     */
    @ReactMethod
    fun takeSetupOffer(promise: Promise) {
        promise.resolve(BackgroundDelivery.takeSetupOffer(reactApplicationContext))
    }

    private fun prompt(activity: Activity, promise: Promise) {
        // Only a PermissionAwareActivity can deliver the result back, so any other activity
        // reports denied without asking.
        if (activity !is PermissionAwareActivity) {
            promise.resolve(DENIED)
            return
        }
        // Recorded before the system dialog is requested.
        NotificationPermission.promptShown(activity)
        activity.requestPermissions(
            arrayOf("android.permission.POST_NOTIFICATIONS"),
            PERMISSION_REQUEST,
        ) { requestCode, _, _ ->
            if (requestCode != PERMISSION_REQUEST) {
                return@requestPermissions false
            }
            // The coordinator is told before JS sees the outcome. The outcome is re-read from the
            // current state, not from the grant results.
            coordinator().onPermissionResult()
            promise.resolve(if (NotificationPermission.allowed(activity)) GRANTED else DENIED)
            true
        }
    }

    /**
     * Open the first target that can be started. A missing or refused one is
     * skipped rather than propagating an exception.
     */
    private fun openFirst(
        context: Context,
        intents: List<Intent>,
        fallback: Boolean = true,
    ): Boolean {
        // Every real candidate first; the app's own detail page last, and only
        // when the caller asked for it.
        val candidates = if (fallback) {
            intents + NotificationPermission.appDetailsIntent(context)
        } else {
            intents
        }
        for (intent in candidates) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. The
            // flag is added to the caller's Intent objects themselves.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(intent)
                return true
            } catch (_: ActivityNotFoundException) {
                continue
            } catch (_: SecurityException) {
                continue
            }
        }
        return false
    }

    /**
     * The current activity if there is one, otherwise the application context.
     */
    private fun starter(): Context =
        reactApplicationContext.currentActivity ?: reactApplicationContext

    /**
     * These strings are the values JS receives for the route.
     */
    private fun Route.wire(): String = when (this) {
        Route.NONE -> "none"
        Route.PROMPT -> "prompt"
        Route.SETTINGS -> "settings"
    }

    private fun coordinator(): PushCoordinator =
        PushCoordinator.get(reactApplicationContext)

    private fun emit(event: String) {
        // Without an active instance the event is dropped, and the target waits for takeLaunch.
        if (reactApplicationContext.hasActiveReactInstance()) {
            reactApplicationContext.emitDeviceEvent(event, null)
        }
    }

    /**
     * These strings are the values JS receives for the message channel state.
     */
    private fun ChannelState.wire(): String = when (this) {
        ChannelState.ON -> "on"
        ChannelState.OFF -> "off"
        ChannelState.SILENT -> "silent"
    }
}
