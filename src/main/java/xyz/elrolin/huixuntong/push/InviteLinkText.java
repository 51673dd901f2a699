/*
 * Replaces each http or https link whose path reaches /join-group and that ends in a non-empty #
 * fragment with a fixed label, leaving the rest of the text unchanged.
 */
package xyz.elrolin.huixuntong.push;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces group invite links in message text with a label.
 */
final class InviteLinkText {
    static final String LABEL = "[群聊邀请]";
    /**
     * Whitespace, quotes, and ASCII and Chinese punctuation that end a link.
     */
    private static final String STOP = "\\s<>\"'“”‘’，。！？；、（）【】《》";
    private static final Pattern INVITE_LINK = Pattern.compile(
            "https?://[^" + STOP + "]*/join-group(?:\\?[^#" + STOP + "]*)?#[^" + STOP + "]+",
            Pattern.CASE_INSENSITIVE);

    private InviteLinkText() {
    }

    static String hide(String body) {
        // A cheap substring check skips the regex for most bodies.
        if (body == null || body.isEmpty() || !body.toLowerCase(Locale.ROOT).contains("/join-group")) {
            return body;
        }
        // quoteReplacement keeps any $ or \ in the label literal.
        return INVITE_LINK.matcher(body).replaceAll(Matcher.quoteReplacement(LABEL));
    }
}
