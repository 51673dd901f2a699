/*
 * Keeps the newest messages of a conversation, at most 25, in a versioned bundle inside the
 * notification's extras. read rebuilds them from a posted notification and rejects the whole
 * history if any part is malformed. append returns a new instance that includes the incoming
 * message, and extras serializes it for the next post. Instances are never modified after
 * construction.
 */
package xyz.elrolin.huixuntong.push;

import android.app.Notification;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Carries the newest messages of a conversation, bounded in number and length, in the
 * notification's extras bundle.
 */
final class NotificationHistory {
    /**
     * Once appending exceeds this limit, the oldest entry is dropped.
     */
    static final int MAX_MESSAGES = 25;

    private static final String EXTRA_HISTORY = "xyz.elrolin.huixuntong.MESSAGE_HISTORY_V1";

    final List<Entry> messages;
    /**
     * Total messages appended, which stops rising at Integer.MAX_VALUE and can exceed the retained
     * entries; read rejects a count smaller than the list.
     */
    final int count;

    private NotificationHistory(List<Entry> messages, int count) {
        this.messages = Collections.unmodifiableList(messages);
        this.count = count;
    }

    static NotificationHistory empty() {
        return new NotificationHistory(new ArrayList<>(), 0);
    }

    static NotificationHistory read(Notification notification) {
        if (notification == null || notification.extras == null) return empty();
        try {
        Bundle history = notification.extras.getBundle(EXTRA_HISTORY);
        if (history == null) return empty();
        ArrayList<Bundle> raw = history.getParcelableArrayList("messages");
        int count = history.getInt("count");
        // A history is rejected if it is empty, holds more than 25 entries, or claims fewer
        // messages than it holds.
        if (raw == null || raw.isEmpty() || raw.size() > MAX_MESSAGES || count < raw.size()) {
            return empty();
        }

        List<Entry> messages = new ArrayList<>();
        long previous = 0;
        for (Bundle item : raw) {
            long id = item.getLong("id");
            long timestamp = item.getLong("time");
            String sender = item.getString("sender");
            String displayText = item.getString("text");
            // IDs must strictly increase: 5, 7, 9 passes, but 5, 5 fails. A single bad entry
            // discards the whole history rather than being skipped.
            if (id <= previous || id > PushContract.MAX_JAVASCRIPT_SAFE_INTEGER || timestamp <= 0 ||
                    sender == null || sender.isEmpty() || displayText == null ||
                    displayText.isEmpty() || sender.length() > 256 ||
                    displayText.length() > 1024) {
                return empty();
            }
            messages.add(new Entry(id, timestamp, sender, displayText));
            previous = id;
        }
        return new NotificationHistory(messages, count);
        } catch (RuntimeException ignored) {
            return empty();
        }
    }

    /**
     * Because IDs ascend, any ID at or below the newest counts as contained; for example, with
     * newest 10, ID 8 returns true.
     */
    boolean alreadyContains(long messageId) {
        return !messages.isEmpty() && messageId <= newestMessageId();
    }

    long newestMessageId() {
        return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).messageId;
    }

    long newestTimestamp() {
        return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).timestamp;
    }

    NotificationHistory append(PushPayload payload, boolean detailed, long arrivedAtMillis,
            String fallbackSender, String fallbackText) {
        List<Entry> next = new ArrayList<>();
        for (Entry entry : messages) {
            // Without previews, earlier lines are hidden behind the fallback wording too.
            next.add(!detailed ? new Entry(entry.messageId, entry.timestamp,
                    fallbackSender, fallbackText) : entry);
        }
        // The timestamp is at least 1, because read rejects 0, and never earlier than the last
        // entry: with a last entry of 5000 and an arrival of 4000, it becomes 5000.
        long timestamp = Math.max(1, arrivedAtMillis);
        if (!next.isEmpty()) timestamp = Math.max(timestamp, next.get(next.size() - 1).timestamp);
        next.add(new Entry(payload.getMessageId(), timestamp,
                detailed ? payload.getSenderName() : fallbackSender,
                detailed ? payload.getPreviewText() : fallbackText));
        // Only one entry is added per call, so removing one restores the limit.
        if (next.size() > MAX_MESSAGES) next.remove(0);
        // The count stops at Integer.MAX_VALUE instead of overflowing to a negative value.
        return new NotificationHistory(next, count == Integer.MAX_VALUE ? count : count + 1);
    }

    /**
     * Writes the same keys and nested layout that read expects, under the single history key.
     */
    Bundle extras() {
        ArrayList<Bundle> raw = new ArrayList<>();
        for (Entry entry : messages) {
            Bundle item = new Bundle();
            item.putLong("id", entry.messageId);
            item.putLong("time", entry.timestamp);
            item.putString("sender", entry.sender);
            item.putString("text", entry.text);
            raw.add(item);
        }
        Bundle history = new Bundle();
        history.putParcelableArrayList("messages", raw);
        history.putInt("count", count);
        Bundle extras = new Bundle();
        extras.putBundle(EXTRA_HISTORY, history);
        return extras;
    }

    static final class Entry {
        final long messageId;
        final long timestamp;
        final String sender;
        final String text;

        Entry(long messageId, long timestamp, String sender, String text) {
            this.messageId = messageId;
            this.timestamp = timestamp;
            this.sender = sender;
            this.text = text;
        }
    }
}
