/*
 * Keeps the highest message id seen for each conversation in a LinkedHashMap ordered by last
 * update, and persists it as a comma-separated list of "conversation:message" pairs. decode
 * rebuilds the map and discards the whole set on any malformed, duplicate or out-of-range entry.
 * markIfNewest moves an updated conversation to the end and evicts from the front once more than
 * 512 are held. encode writes the pairs back in that same order.
 */
package xyz.elrolin.huixuntong.push;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Monotonic newest-message watermarks for a bounded number of conversations.
 */
final class ConversationMessageWatermarks {
    static final int MAX_CONVERSATIONS = 512;
    /**
     * 34 characters per entry: two 16-digit numbers, a colon and a comma.
     */
    private static final int MAX_ENCODED_LENGTH = MAX_CONVERSATIONS * 34;

    private final LinkedHashMap<Long, Long> messageIds = new LinkedHashMap<>();

    static ConversationMessageWatermarks decode(String encoded) {
        ConversationMessageWatermarks watermarks = new ConversationMessageWatermarks();
        // Oversized input is rejected before split, so split never runs on an unbounded string.
        if (encoded == null || encoded.isEmpty() || encoded.length() > MAX_ENCODED_LENGTH) {
            return watermarks;
        }
        // Limit -1 keeps trailing empty entries, so "1:2," fails as a whole instead of parsing
        // silently.
        String[] entries = encoded.split(",", -1);
        if (entries.length > MAX_CONVERSATIONS) {
            return new ConversationMessageWatermarks();
        }
        for (String entry : entries) {
            int separator = entry.indexOf(':');
            // Rejects a missing key, extra colons and an empty value, for example ":5", "1:2:3"
            // and "7:".
            if (separator <= 0
                    || separator != entry.lastIndexOf(':')
                    || separator == entry.length() - 1) {
                return new ConversationMessageWatermarks();
            }
            Long conversationId = parsePositiveSafeLong(entry.substring(0, separator));
            Long messageId = parsePositiveSafeLong(entry.substring(separator + 1));
            if (conversationId == null
                    || messageId == null
                    || watermarks.messageIds.containsKey(conversationId)) {
                return new ConversationMessageWatermarks();
            }
            watermarks.messageIds.put(conversationId, messageId);
        }
        return watermarks;
    }

    boolean markIfNewest(long conversationId, long messageId) {
        if (!isPositiveSafeLong(conversationId) || !isPositiveSafeLong(messageId)) {
            return false;
        }
        Long previous = messageIds.get(conversationId);
        // An equal or lower id is refused: with 10 stored, 10 returns false and 11 returns true.
        if (previous != null && messageId <= previous) {
            return false;
        }
        // Removing first moves the key to the end, because put on an existing key keeps its old
        // insertion position.
        messageIds.remove(conversationId);
        messageIds.put(conversationId, messageId);
        while (messageIds.size() > MAX_CONVERSATIONS) {
            // The first key is the conversation that was updated least recently, so it is evicted
            // first.
            Long oldestConversation = messageIds.keySet().iterator().next();
            messageIds.remove(oldestConversation);
        }
        return true;
    }

    String encode() {
        StringBuilder encoded = new StringBuilder(messageIds.size() * 24);
        for (Map.Entry<Long, Long> item : messageIds.entrySet()) {
            if (encoded.length() > 0) {
                encoded.append(',');
            }
            encoded.append(item.getKey()).append(':').append(item.getValue());
        }
        return encoded.toString();
    }

    void clear() {
        messageIds.clear();
    }

    int size() {
        return messageIds.size();
    }

    private static Long parsePositiveSafeLong(String value) {
        // The regex allows no sign, no leading zero and at most 16 digits, so parseLong cannot
        // overflow; the range check then caps the value at 2^53 - 1.
        if (value == null || !value.matches("^[1-9][0-9]{0,15}$")) {
            return null;
        }
        try {
            long parsed = Long.parseLong(value);
            return isPositiveSafeLong(parsed) ? parsed : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isPositiveSafeLong(long value) {
        // 2^53 - 1, the largest integer a double holds exactly.
        return value > 0L && value <= PushContract.MAX_JAVASCRIPT_SAFE_INTEGER;
    }
}
