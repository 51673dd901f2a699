/*
 * Exposes the hot-update engine to JavaScript as a native module. Constants describe whether
 * updates are enabled and which bundle is running. Promise methods turn engine results into plain
 * maps, and every state change is pushed to JS as a device event. The engine comes lazily from
 * HotUpdateBoot on first use. The callback-based calls (check, download, restart, and registering
 * or clearing the listener) are posted to the UI thread, while getState, markAppReady and the
 * report methods run on whatever thread the bridge calls them on.
 */
package xyz.elrolin.huixuntong.hotupdate

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap

/** HxtHotUpdate：把 HotUpdates 引擎暴露给 JS 的薄封装。 */
class HotUpdateModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * EVENT_STATE is built from NAME, so JS listens for "HxtHotUpdate.state" to receive the maps
     * produced by snapshotMap.
     */
    companion object {
        const val NAME = "HxtHotUpdate"
        const val EVENT_STATE = "$NAME.state"
    }

    // 延迟拿引擎：第一次真正用到时才创建。
    private val updates by lazy { HotUpdateBoot.updates(reactApplicationContext) }

    override fun getName(): String = NAME

    /**
     * Reading the constants forces the lazy engine to be created. Numeric values go out as Double
     * because the bridge maps have no long type. A null bundle id becomes an empty string because
     * the map's value type is non-null Any.
     */
    override fun getConstants(): Map<String, Any> = mapOf(
        "enabled" to updates.enabled(),
        "runtimeVersion" to HotUpdateBuild.RUNTIME_VERSION,
        // 包自带 bundle 的序号。
        "builtInSequence" to HotUpdateBuild.BUILT_IN_SEQUENCE.toDouble(),
        // 当前加载的 bundle 来源：devServer / hot / builtIn。
        "runningSource" to runningSource(),
        "runningSequence" to HotUpdateBoot.runningSequence().toDouble(),
        "runningBundleId" to (HotUpdateBoot.runningBundleId() ?: ""),
    )

    override fun initialize() {
        super.initialize()
        // 在 UI 线程上注册状态监听，每次状态变化都作为事件发给 JS。
        UiThreadUtil.runOnUiThread {
            // Registered once per module instance; invalidate clears it on the same UI thread.
            updates.setListener { snapshot -> emit(snapshotMap(snapshot)) }
        }
    }

    override fun invalidate() {
        // The listener is detached before super.invalidate, so the engine does not keep calling
        // emit for a torn-down context.
        UiThreadUtil.runOnUiThread { updates.setListener(null) }
        super.invalidate()
    }

    @ReactMethod
    fun getState(promise: Promise) {
        // Reads the snapshot synchronously on the bridge thread, unlike check and download.
        promise.resolve(snapshotMap(updates.snapshot()))
    }

    @ReactMethod
    fun check(promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // The promise is only ever resolved, never rejected, so a failed check reaches JS as
            // outcome "failed". The "offer" key is present only when result.offer is non-null.
            updates.check { result ->
                promise.resolve(Arguments.createMap().apply {
                    putString("outcome", result.outcome.wire())
                    putString("network", result.network.wire)
                    result.offer?.let { offer ->
                        putMap("offer", Arguments.createMap().apply {
                            putDouble("sequence", offer.sequence.toDouble())
                            putString("bundleId", offer.bundleId)
                            putDouble("bytes", offer.bytes.toDouble())
                            putBoolean("mandatory", offer.mandatory)
                            putString("notes", offer.notes)
                            putDouble("firstSeenAt", offer.firstSeenAt)
                        })
                    }
                })
            }
        }
    }

    @ReactMethod
    fun download(allowMetered: Boolean, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // Resolves with a single string from DownloadOutcome.wire, for example "paused" or
            // "busy", rather than a map.
            updates.download(allowMetered) { outcome -> promise.resolve(outcome.wire()) }
        }
    }

    @ReactMethod
    fun markAppReady() {
        // 必须传 RN 实际加载的那个 bundle URL，由引擎据此区分包自带与热更 bundle。
        updates.markAppReady(reactApplicationContext.sourceURL)
    }

    @ReactMethod
    fun restart() {
        UiThreadUtil.runOnUiThread {
            // With no current activity the call silently does nothing, and JS gets no signal
            // because restart returns no promise. A false result from prepareRestart also skips
            // the restart.
            val activity = reactApplicationContext.currentActivity ?: return@runOnUiThread
            // prepareRestart 与重启在同一条（主）线程上完成。
            if (updates.prepareRestart()) HotUpdateBoot.restart(activity)
        }
    }

    @ReactMethod
    fun getRollbackReports(promise: Promise) {
        // Each report becomes one map in engine order. "toBundleId" is left out when it is null
        // rather than sent as null.
        val array = Arguments.createArray()
        for (report in updates.reports()) {
            array.pushMap(Arguments.createMap().apply {
                putString("id", report.id)
                putDouble("at", report.at.toDouble())
                putString("reason", report.reason.wire)
                putDouble("fromSequence", report.fromSequence.toDouble())
                putString("fromBundleId", report.fromBundleId)
                putDouble("toSequence", report.toSequence.toDouble())
                report.toBundleId?.let { putString("toBundleId", it) }
                putInt("launches", report.launches)
            })
        }
        promise.resolve(array)
    }

    @ReactMethod
    fun acknowledgeRollbackReports(ids: ReadableArray) {
        // Null entries in the JS array are dropped by mapNotNull; an empty array passes an empty
        // list.
        updates.acknowledgeReports(
            (0 until ids.size()).mapNotNull { ids.getString(it) },
        )
    }

    private fun runningSource(): String {
        val url = reactApplicationContext.sourceURL.orEmpty()
        if (url.startsWith("http://") || url.startsWith("https://")) return "devServer"
        return when (HotUpdateBoot.runningBundleId()) {
            null -> "builtIn"
            else -> "hot"
        }
    }

    /**
     * "pending" is added only when the snapshot has one, so JS must treat a missing key as none
     * pending.
     */
    private fun snapshotMap(snapshot: HotUpdates.Snapshot): WritableMap =
        Arguments.createMap().apply {
            putString("phase", snapshot.phase.wire())
            putInt("progress", snapshot.progress)
            putDouble("lastCheckAt", snapshot.lastCheckAt)
            snapshot.pending?.let { pending ->
                putMap("pending", Arguments.createMap().apply {
                    putDouble("sequence", pending.sequence.toDouble())
                    putString("bundleId", pending.bundleId)
                    putBoolean("mandatory", pending.mandatory)
                    putString("notes", pending.notes)
                    putBoolean("restartRepeated", pending.restartRepeated)
                })
            }
        }

    private fun emit(payload: WritableMap) {
        // Events raised while no React instance is active are dropped, not queued.
        if (reactApplicationContext.hasActiveReactInstance()) {
            reactApplicationContext.emitDeviceEvent(EVENT_STATE, payload)
        }
    }

    /**
     * These when expressions are exhaustive over each enum, so adding an enum constant fails
     * compilation until a wire string is chosen here.
     */
    private fun HotUpdates.Phase.wire(): String = when (this) {
        HotUpdates.Phase.IDLE -> "idle"
        HotUpdates.Phase.CHECKING -> "checking"
        HotUpdates.Phase.DOWNLOADING -> "downloading"
        HotUpdates.Phase.INSTALLING -> "installing"
        HotUpdates.Phase.FAILED -> "failed"
    }

    private fun HotUpdates.CheckOutcome.wire(): String = when (this) {
        HotUpdates.CheckOutcome.AVAILABLE -> "available"
        HotUpdates.CheckOutcome.UP_TO_DATE -> "upToDate"
        HotUpdates.CheckOutcome.FAILED -> "failed"
        HotUpdates.CheckOutcome.DISABLED -> "disabled"
    }

    private fun HotUpdates.DownloadOutcome.wire(): String = when (this) {
        HotUpdates.DownloadOutcome.INSTALLED -> "installed"
        HotUpdates.DownloadOutcome.PAUSED -> "paused"
        HotUpdates.DownloadOutcome.FAILED -> "failed"
        HotUpdates.DownloadOutcome.NONE -> "none"
        HotUpdates.DownloadOutcome.BUSY -> "busy"
    }
}
