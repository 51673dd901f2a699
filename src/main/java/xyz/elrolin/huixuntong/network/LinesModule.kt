/*
 * Exposes the line list, the start-up line test, manual line tests and line switching to
 * JavaScript, built on AppEndpoints, EndpointAutoSelector and EndpointSwitcher. Every bridge
 * method except getName and getConstants hops to the UI thread first, so the test map, the id
 * counter and the start-up field are only touched there. A manual test is registered under a
 * numeric id and streams per-line results as events. That id is later consumed by cancelLineTest,
 * chooseAutomatic or chooseLine, each of which removes it from the map. A lines listener added in
 * initialize and removed in invalidate pushes the full list to JavaScript whenever it changes.
 */
package xyz.elrolin.huixuntong.network

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import xyz.elrolin.huixuntong.AppUserAgent

/**
 * React Native bridge to the line list, the start-up line test, manual line tests and
 * line switching.
 */
class LinesModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = NAME

    /**
     * Unlike the bridge methods, this reads AppEndpoints on the calling thread rather than the UI
     * thread.
     */
    override fun getConstants(): Map<String, Any> {
        // One read, so the pair can never be a mix of two selections.
        val current = AppEndpoints.current()
        return mapOf(
            "currentId" to current.id(),
            "currentOrigin" to current.origin(),
        )
    }

    /**
     * Lazy, so the switcher is built on first use; every use sits inside a UI-thread block, and
     * invalidate only touches it when the test map is not empty.
     */
    private val switcher by lazy { EndpointSwitcher(reactApplicationContext) }

    /**
     * Maps ids handed to JavaScript to running tests; an entry leaves when it is cancelled, chosen
     * or the module is invalidated.
     */
    private val tests = mutableMapOf<Int, EndpointSwitcher.Test>()
    /**
     * Ids start at 1 and only grow, so the id of a finished test never matches a later one.
     */
    private var nextTestId = 1

    // The start-up test while it is running, null otherwise.
    private var startup: EndpointAutoSelector? = null

    /**
     * One Runnable instance, so the same reference added in initialize can be removed in
     * invalidate.
     */
    private val linesChanged = Runnable { emit(EVENT_LINES_CHANGED, linesMap()) }

    override fun initialize() {
        super.initialize()
        UiThreadUtil.runOnUiThread { AppEndpoints.addLinesListener(linesChanged) }
    }

    override fun invalidate() {
        UiThreadUtil.runOnUiThread {
            AppEndpoints.removeLinesListener(linesChanged)
            startup?.cancel()
            startup = null
            for (test in tests.values) switcher.cancel(test)
            tests.clear()
        }
        // When invalidate is called off the UI thread, the cleanup block is posted, so it can run
        // after super.invalidate has returned.
        super.invalidate()
    }

    @ReactMethod
    fun getLines(promise: Promise) {
        UiThreadUtil.runOnUiThread { promise.resolve(linesMap()) }
    }

    /**
     * Starts the start-up line test when it is due.
     *
     * Resolves with one of: `move` {lineId, reason}, `keep` {latencyMs}, `unreachable`,
     * `notDue` {arrivalLatencyMs?}. Rejects on [E_BUSY] when the test is already running.
     */
    @ReactMethod
    fun startupTest(promise: Promise) {
        // For example, a second call while the first test is still running sees startup set and
        // rejects with E_BUSY, without starting anything.
        UiThreadUtil.runOnUiThread {
            if (startup != null) {
                promise.reject(E_BUSY, "The start-up test is already running")
                return@runOnUiThread
            }
            val current = AppEndpoints.current()
            // A null result means no test was started; the notDue branch below then resolves the
            // promise instead of the callback.
            val auto = EndpointAutoSelector.startIfDue(
                reactApplicationContext,
                current,
                AppUserAgent.minimal(),
            ) { target, reason, probes ->
                startup = null
                val result = Arguments.createMap()
                // Probes are looked up by endpoint, and only the current line's probe decides
                // between keep and unreachable when there is no valid move.
                val probe = probes[current]
                when {
                    // Only a target that is still a known line counts as a move.
                    target != null && AppEndpoints.byId(target.id()) == target -> {
                        result.putString("kind", "move")
                        result.putString("lineId", target.id())
                        result.putString("reason", wire(reason!!))
                    }
                    probe != null && probe.reachable() -> {
                        result.putString("kind", "keep")
                        result.putDouble("latencyMs", probe.latencyMillis().toDouble())
                    }
                    else -> result.putString("kind", "unreachable")
                }
                promise.resolve(result)
            }
            if (auto == null) {
                // Only a non-negative arrival latency is sent, so a negative value resolves notDue
                // with no arrivalLatencyMs key.
                val arrivalLatency =
                    AppEndpoints.takeArrivalLatency(reactApplicationContext, current, System.currentTimeMillis())
                val result = Arguments.createMap()
                result.putString("kind", "notDue")
                if (arrivalLatency >= 0) result.putDouble("arrivalLatencyMs", arrivalLatency.toDouble())
                promise.resolve(result)
            } else {
                startup = auto
            }
        }
    }

    /**
     * Restricts a running start-up test to failover only.
     */
    @ReactMethod
    fun startupScreenShown() { UiThreadUtil.runOnUiThread { startup?.failoverOnly() } }

    // ------------------------------------------------------------------------- the test --

    @ReactMethod
    fun startLineTest(promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // The id is taken before the test starts so that the result callback can tag each
            // event with it.
            val id = nextTestId++
            val test = switcher.startTest { line, result ->
                val event = Arguments.createMap()
                event.putInt("testId", id)
                event.putString("lineId", line.id())
                event.putBoolean("reachable", result.reachable())
                event.putDouble("latencyMs", result.latencyMillis().toDouble())
                emit(EVENT_TEST_RESULT, event)
            }
            tests[id] = test
            val payload = Arguments.createMap()
            payload.putInt("testId", id)
            // The line ids are sent in test.lines order, which is also the set that chooseLine
            // accepts for this test.
            payload.putArray("lineIds", Arguments.fromList(test.lines.map { it.id() }))
            promise.resolve(payload)
        }
    }

    @ReactMethod
    fun cancelLineTest(testId: Double) {
        UiThreadUtil.runOnUiThread {
            // Numbers arrive from JavaScript as doubles, so the id is truncated to Int; an unknown
            // id is ignored without error.
            tests.remove(testId.toInt())?.let { switcher.cancel(it) }
        }
    }

    @ReactMethod
    fun chooseAutomatic(testId: Double, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // Removing the entry means a test can be chosen only once; a second choose call with
            // the same id rejects with E_NO_TEST.
            val test = tests.remove(testId.toInt())
            if (test == null) {
                promise.reject(E_NO_TEST, "No such line test")
                return@runOnUiThread
            }
            switcher.chooseAutomatic(test, object : EndpointSwitcher.AutomaticChoice {
                override fun moveTo(target: AppEndpoints.Endpoint, reason: EndpointRace.Reason) {
                    val result = Arguments.createMap()
                    result.putString("kind", "move")
                    result.putString("lineId", target.id())
                    result.putString("reason", wire(reason))
                    promise.resolve(result)
                }

                override fun keep(reachable: Boolean) {
                    val result = Arguments.createMap()
                    // keep(false) goes to JavaScript as unreachable rather than keep.
                    result.putString("kind", if (reachable) "keep" else "unreachable")
                    promise.resolve(result)
                }
            })
        }
    }

    @ReactMethod
    fun chooseLine(testId: Double, lineId: String, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            val test = tests.remove(testId.toInt())
            // The line must be one of this test's lines, not just any known line, or the call
            // rejects.
            val line = test?.lines?.firstOrNull { it.id() == lineId }
            if (test == null || line == null) {
                // The test was already removed from the map, so cancel it here.
                test?.let { switcher.cancel(it) }
                promise.reject(E_NO_TEST, "No such line test or line")
                return@runOnUiThread
            }
            promise.resolve(
                when (switcher.chooseLine(test, line)) {
                    EndpointSwitcher.LineChoice.FIXED -> "fixed"
                    EndpointSwitcher.LineChoice.CONFIRM -> "confirm"
                    EndpointSwitcher.LineChoice.GONE -> "gone"
                },
            )
        }
    }

    // ----------------------------------------------------------------------- the switch --

    /**
     * Moves to [lineId]. Resolves when the restart begins and rejects when the line is
     * unknown or could not be verified.
     */
    @ReactMethod
    fun switchLine(lineId: String, manual: Boolean, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // Unlike chooseLine, a switch needs no test id; any line AppEndpoints knows by id is
            // accepted.
            val line = AppEndpoints.byId(lineId)
            if (line == null) {
                promise.reject(E_SWITCH_FAILED, "No such line")
                return@runOnUiThread
            }
            switcher.move(
                line,
                manual,
                object : EndpointSwitcher.MoveResult {
                    // The promise resolves with null once the restart begins, so JavaScript gets
                    // no payload on success.
                    override fun onRestarting() = promise.resolve(null)

                    override fun onFailed() {
                        promise.reject(E_SWITCH_FAILED, "The target line could not be verified")
                    }
                },
            )
        }
    }

    /**
     * Clears the logins kept for the other lines.
     */
    @ReactMethod
    fun clearOtherLineLogins() { UiThreadUtil.runOnUiThread { EndpointSwitcher.clearOtherLineLogins() } }

    // ------------------------------------------------------------------------- wire shape --

    private fun linesMap(): WritableMap {
        // Entries follow the order of AppEndpoints.lines(), each carrying only the id and the
        // origin.
        val lines = Arguments.createArray()
        for (line in AppEndpoints.lines()) {
            val entry = Arguments.createMap()
            entry.putString("id", line.id())
            entry.putString("origin", line.origin())
            lines.pushMap(entry)
        }
        val map = Arguments.createMap()
        map.putString("currentId", AppEndpoints.current().id())
        // Reads the manual flag from the app context, so it reflects the stored selection mode
        // alongside the current id.
        map.putBoolean("manual", AppEndpoints.isManualSelection(reactApplicationContext))
        map.putArray("lines", lines)
        return map
    }

    private fun emit(event: String, payload: WritableMap) {
        // Events are dropped while there is no active React instance.
        if (!reactApplicationContext.hasActiveReactInstance()) return
        reactApplicationContext.emitDeviceEvent(event, payload)
    }

    /**
     * A when with no else covers every Reason value, so adding a Reason without a wire string
     * fails to compile.
     */
    private fun wire(reason: EndpointRace.Reason): String =
        when (reason) {
            EndpointRace.Reason.UNREACHABLE -> "unreachable"
            EndpointRace.Reason.FASTER -> "faster"
            EndpointRace.Reason.PREFERRED -> "preferred"
        }

    companion object {
        /**
         * NAME is the module name seen from JavaScript and the prefix of both event names, e.g.
         * "HxtLines.testResult".
         */
        const val NAME = "HxtLines"
        const val EVENT_TEST_RESULT = "$NAME.testResult"
        const val EVENT_LINES_CHANGED = "$NAME.linesChanged"

        /**
         * Error codes passed to promise.reject; JavaScript sees them as the error's code.
         */
        private const val E_NO_TEST = "LINE_TEST_UNKNOWN"
        private const val E_BUSY = "LINE_TEST_BUSY"
        private const val E_SWITCH_FAILED = "LINE_SWITCH_FAILED"
    }
}
