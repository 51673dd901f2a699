package xyz.elrolin.huixuntong.hotupdate;

/**
 * Decides whether a ready signal belongs to the selected bundle. Any
 * unidentified signal is treated as belonging to the current bundle.
 */
final class ReadySignal {
    private ReadySignal() {}

    static boolean ranSelectedBundle(String currentBundle, String signalBundle) {
        if (currentBundle == null) return true;
        return signalBundle == null || signalBundle.isEmpty() ||
            signalBundle.equals(currentBundle) ||
            signalBundle.equals("file://" + currentBundle);
    }
}
