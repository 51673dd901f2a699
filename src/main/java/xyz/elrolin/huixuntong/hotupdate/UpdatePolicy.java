/*
 * Decides whether a manifest is offered by checking, in order, runtime match, whether its sequence
 * is newer than anything installed, and whether that exact release failed before.
 */
package xyz.elrolin.huixuntong.hotupdate;

/** Pure rules for runtime compatibility and replay protection. */
final class UpdatePolicy {
    enum Outcome { AVAILABLE, UP_TO_DATE, INCOMPATIBLE, FAILED_BEFORE }

    private UpdatePolicy() {}

    static Outcome evaluate(
        BundleManifest manifest,
        String appRuntimeVersion,
        long embeddedSequence,
        HotUpdateState state
    ) {
        if (!manifest.runtimeVersion.equals(appRuntimeVersion)) {
            return Outcome.INCOMPATIBLE;
        }
        long newest = state.newestInstalledSequence(embeddedSequence);
        // Equal sequences count as up to date: with newest 9, sequence 9 is rejected and 10 is
        // accepted.
        if (manifest.sequence <= newest) return Outcome.UP_TO_DATE;
        if (state.hasFailed(manifest.sequence, manifest.packageSha256)) {
            return Outcome.FAILED_BEFORE;
        }
        return Outcome.AVAILABLE;
    }

    static boolean mandatoryFor(long installedSequence, long minimumRequired) {
        return installedSequence < minimumRequired;
    }
}
