/*
 * Picks which installed bundle, if any, to load at startup and keeps the shared HotUpdateState
 * consistent. select drops records built for another runtime or not newer than the built-in
 * sequence. It then promotes a waiting pending record and rolls back any current record that is
 * damaged or has used up its launches without a ready signal, adding a report for each rollback.
 * markReady confirms the loaded record, and markNotLoaded gives back one counted launch; both act
 * only when the record is the same release as state.current.
 */
package xyz.elrolin.huixuntong.hotupdate;

/** Chooses the installed bundle to launch and rolls back bundles that are damaged or never became ready. */
final class BootSelector {
    /**
     * A current record may be handed out at most this many times without markReady, because select
     * counts each launch. With 2, launch 1 sets the counter to 1 and launch 2 sets it to 2, so
     * launch 3 sees 2 and rolls back.
     */
    static final int MAX_LAUNCHES_WITHOUT_READY = 2;

    interface Environment {
        String runtimeVersion();
        long builtInSequence();
        boolean intact(BundleRecord record);
        long now();
        String newReportId();
    }

    /**
     * load is null when no installed record survives selection; changed is true whenever select
     * modified state.
     */
    static final class Selection {
        final BundleRecord load;
        final boolean changed;
        Selection(BundleRecord load, boolean changed) { this.load = load; this.changed = changed; }
    }

    private BootSelector() { }

    static Selection select(HotUpdateState state, Environment environment) {
        boolean changed = false;
        String runtime = environment.runtimeVersion();
        long builtInSequence = environment.builtInSequence();

        if (!runnable(state.pending, runtime, builtInSequence)) {
            changed = state.pending != null;
            state.pending = null;
        }
        if (!runnable(state.previous, runtime, builtInSequence)) {
            changed |= state.previous != null;
            state.previous = null;
        }
        if (!runnable(state.current, runtime, builtInSequence) && state.current != null) {
            state.current = null;
            state.currentConfirmed = false;
            state.launchesWithoutReady = 0;
            changed = true;
        }

        BundleRecord pending = state.pending;
        if (pending != null) {
            state.pending = null;
            // A pending record wins only if it is newer than what would run now: the current
            // record's sequence, or the built-in sequence when there is none. It is cleared either
            // way, so it is tried only once.
            long active = state.current == null ? builtInSequence : state.current.sequence;
            if (pending.sequence > active && environment.intact(pending)) {
                // Only a confirmed current becomes the fallback; an unconfirmed one is discarded
                // and the existing previous is kept.
                if (state.current != null && state.currentConfirmed) state.previous = state.current;
                state.current = pending;
                state.currentConfirmed = false;
                state.launchesWithoutReady = 0;
            }
            changed = true;
        }

        // There are at most two passes: a rollback clears previous, so a second pass can only fall
        // back to no record.
        while (state.current != null) {
            BundleRecord current = state.current;
            boolean damaged = !environment.intact(current);
            if (!damaged && state.launchesWithoutReady < MAX_LAUNCHES_WITHOUT_READY) break;
            HotUpdateState.Reason reason = damaged ? HotUpdateState.Reason.DAMAGED
                    : HotUpdateState.Reason.LAUNCH_FAILED;
            if (reason == HotUpdateState.Reason.LAUNCH_FAILED) state.addFailed(current);
            BundleRecord previous = state.previous;
            state.previous = null;
            state.current = previous;
            // The fallback was confirmed when it was saved as previous, so it resumes as confirmed
            // with a fresh counter.
            state.currentConfirmed = previous != null;
            state.launchesWithoutReady = 0;
            state.addReport(new HotUpdateState.RollbackReport(
                    environment.newReportId(), environment.now(), reason,
                    current.sequence, current.bundleId,
                    previous == null ? builtInSequence : previous.sequence,
                    previous == null ? null : previous.bundleId,
                    reason == HotUpdateState.Reason.LAUNCH_FAILED ? MAX_LAUNCHES_WITHOUT_READY : 0));
            changed = true;
        }

        // The launch is counted before the bundle is started, so a crash before markReady still
        // uses up one of the allowed launches.
        if (state.current != null) {
            state.launchesWithoutReady++;
            changed = true;
        }
        return new Selection(state.current, changed);
    }

    static boolean markReady(HotUpdateState state, BundleRecord loaded) {
        if (loaded == null || !loaded.sameRelease(state.current)) return false;
        // When the record is already confirmed and no launch is outstanding, nothing changes and
        // false reports that state was left untouched.
        if (state.currentConfirmed && state.launchesWithoutReady == 0) return false;
        state.currentConfirmed = true;
        state.launchesWithoutReady = 0;
        return true;
    }

    static boolean markNotLoaded(HotUpdateState state, BundleRecord loaded) {
        if (loaded == null || !loaded.sameRelease(state.current)) return false;
        // The counter never goes below zero; the decrement undoes the count select added when the
        // chosen record did not end up loaded.
        if (state.launchesWithoutReady == 0) return false;
        state.launchesWithoutReady--;
        return true;
    }

    private static boolean runnable(BundleRecord record, String runtime, long builtInSequence) {
        // The runtime must match exactly and the sequence must be strictly newer than the built-in
        // one, so an equal sequence is dropped.
        return record != null && record.runtimeVersion.equals(runtime)
                && record.sequence > builtInSequence;
    }
}
