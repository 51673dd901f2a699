/*
 * Bridges invites held by InviteLaunch to JavaScript. While the module is initialized it registers
 * emit as InviteLaunch's listener, and invalidate removes it by passing null. The waiting event
 * carries no payload, so JavaScript answers it by calling take or peek; both resolve with a map of
 * kind, token and qr, or with null when InviteLaunch has none.
 */
package xyz.elrolin.huixuntong.scan

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

/**
 * Hands the invite a launch carried over to the JS side and tells it when one is waiting.
 */
class InviteLinksModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    override fun getName(): String = NAME

    override fun initialize() {
        super.initialize()
        InviteLaunch.listen { emit() }
    }

    override fun invalidate() {
        InviteLaunch.listen(null)
        super.invalidate()
    }

    @ReactMethod
    fun take(promise: Promise) {
        promise.resolve(InviteLaunch.take()?.toMap())
    }

    /** Returns the pending invite without taking it. */
    @ReactMethod
    fun peek(promise: Promise) {
        promise.resolve(InviteLaunch.peek()?.toMap())
    }

    private fun InviteLinks.Invite.toMap(): WritableMap = Arguments.createMap().apply {
        // Any kind other than GROUP is reported as contact.
        putString("kind", if (kind == InviteLinks.Kind.GROUP) "group" else "contact")
        putString("token", token)
        putBoolean("qr", fromQr)
    }

    private fun emit() {
        // Without an active React instance there is no JavaScript side to receive the event, so
        // nothing is sent.
        if (!reactApplicationContext.hasActiveReactInstance()) return
        reactApplicationContext.emitDeviceEvent(EVENT_WAITING, null)
    }

    companion object {
        const val NAME = "HxtInviteLinks"
        const val EVENT_WAITING = "$NAME.waiting"
    }
}
