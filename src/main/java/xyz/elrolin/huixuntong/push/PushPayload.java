/*
 * Validates a push data map, or a JSON string turned into one, into an immutable new-message
 * payload. Parsing is strict: exactly the version 1 or version 2 key set, type NEW_MESSAGE,
 * positive decimal ids within MAX_JAVASCRIPT_SAFE_INTEGER and a UUID-shaped event id, with null
 * returned on any failure. Version 2 preview fields that fail their checks downgrade to a generic
 * preview instead of rejecting the payload. Display strings are bounded by code point count and
 * rejected when they contain control, format, separator, surrogate or replacement characters.
 */
package xyz.elrolin.huixuntong.push;

import java.util.Map;

public final class PushPayload {
    public enum ConversationType { DIRECT, GROUP }

    private final long conversationId;
    private final long messageId;
    private final String eventId;
    private final ConversationType conversationType;
    private final String senderName;
    private final String conversationName;
    private final String previewText;
    private final boolean previewAvailable;

    private PushPayload(long conversationId, long messageId, String eventId,
                        ConversationType conversationType, String senderName,
                        String conversationName, String previewText,
                        boolean previewAvailable) {
        this.conversationId = conversationId;
        this.messageId = messageId;
        this.eventId = eventId;
        this.conversationType = conversationType;
        this.senderName = senderName;
        this.conversationName = conversationName;
        this.previewText = previewText;
        this.previewAvailable = previewAvailable;
    }

    public static PushPayload parse(Map<String, String> data) {
        // Example: version "1" with an extra previewEnabled key fails both checks, because
        // hasExactKeys compares the key count too.
        boolean version1 = data != null
                && "1".equals(data.get("version"))
                && hasExactKeys(
                data,
                "eventId",
                "version",
                "type",
                "conversationId",
                "messageId");
        boolean version2 = data != null
                && "2".equals(data.get("version"))
                && hasExactKeys(
                data,
                "eventId",
                "version",
                "type",
                "conversationId",
                "messageId",
                "previewEnabled",
                "conversationType",
                "senderName",
                "conversationName",
                "previewText");
        // Short-circuiting here keeps data.get from running when data is null, since both flags
        // are then false.
        if ((!version1 && !version2)
                || !"NEW_MESSAGE".equals(data.get("type"))) {
            return null;
        }

        Long conversationId = positiveSafeLong(data.get("conversationId"));
        Long messageId = positiveSafeLong(data.get("messageId"));
        String eventId = data.get("eventId");
        // The event id must be 8-4-4-4-12 hex with a version digit of 1 to 5 and a variant digit
        // of 8, 9, a or b.
        if (conversationId == null || messageId == null || eventId == null
                || !eventId.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-"
                + "[1-5][0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")) {
            return null;
        }

        // Version 1 carries no preview fields, so it yields empty strings, a null conversation
        // type and no preview.
        PreviewFields preview = version1
                ? PreviewFields.generic(null)
                : validatePreview(data);
        return new PushPayload(conversationId, messageId, eventId,
                preview.type, preview.senderName, preview.conversationName,
                preview.previewText, preview.available);
    }

    public static PushPayload parseJson(String payload) {
        // Length is checked before JSON parsing; a null map from StrictJson is rejected inside
        // parse.
        if (payload == null || payload.isEmpty()
                || payload.length() > PushContract.MAX_PUSH_MESSAGE_LENGTH) {
            return null;
        }
        return parse(StrictJson.parseStringObject(payload));
    }

    private static PreviewFields validatePreview(Map<String, String> data) {
        String enabledText = data.get("previewEnabled");
        ConversationType type = parseConversationType(
                data.get("conversationType"));
        String sender = data.get("senderName");
        String conversation = data.get("conversationName");
        String text = data.get("previewText");

        // With previews off, the type is kept only when all three text fields are empty strings;
        // example: "false", GROUP, "", "", "" gives generic(GROUP).
        if ("false".equals(enabledText)) {
            return type != null && isEmpty(sender) && isEmpty(conversation) && isEmpty(text)
                    ? PreviewFields.generic(type)
                    : PreviewFields.generic(null);
        }
        // Any other enabled value, an unknown type, or unsafe sender or text gives a generic
        // preview that keeps whatever type was parsed.
        if (!"true".equals(enabledText)
                || type == null
                || !isSafeDisplayText(sender, PushContract.MAX_SENDER_NAME_CODE_POINTS)
                || !isSafeDisplayText(text, PushContract.MAX_PREVIEW_TEXT_CODE_POINTS)) {
            return PreviewFields.generic(type);
        }
        // Direct chats must send an empty conversation name, groups a valid one; example: DIRECT
        // with conversation name "x" becomes generic(DIRECT).
        if (type == ConversationType.DIRECT) {
            if (!isEmpty(conversation)) return PreviewFields.generic(type);
        } else if (!isSafeDisplayText(
                conversation, PushContract.MAX_CONVERSATION_NAME_CODE_POINTS)) {
            return PreviewFields.generic(type);
        }
        // Only preview text passes through InviteLinkText.hide; sender and conversation names are
        // stored as validated.
        return new PreviewFields(type, sender, conversation,
                InviteLinkText.hide(text), true);
    }

    private static boolean hasExactKeys(Map<String, String> data, String... keys) {
        // Because map keys are unique, equal size plus every listed key present means exactly
        // these keys.
        if (data.size() != keys.length) return false;
        for (String key : keys) {
            if (!data.containsKey(key)) return false;
        }
        return true;
    }

    private static ConversationType parseConversationType(String value) {
        if ("DIRECT".equals(value)) return ConversationType.DIRECT;
        if ("GROUP".equals(value)) return ConversationType.GROUP;
        return null;
    }

    private static boolean isSafeDisplayText(String value, int maxCodePoints) {
        if (value == null || value.isEmpty()
                || value.length() > maxCodePoints * 2
                || value.codePointCount(0, value.length()) > maxCodePoints
                || hasBoundaryWhitespace(value)) {
            return false;
        }
        for (int i = 0; i < value.length(); ) {
            int codePoint = value.codePointAt(i);
            int type = Character.getType(codePoint);
            // ZWNJ (0x200C) and ZWJ (0x200D) are the only format characters allowed; lone
            // surrogates reach the SURROGATE check as their own code points.
            if (Character.isISOControl(codePoint)
                    || type == Character.CONTROL
                    || type == Character.FORMAT && codePoint != 0x200C && codePoint != 0x200D
                    || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR
                    || type == Character.SURROGATE
                    || codePoint == 0xFFFD) {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        return true;
    }

    private static boolean hasBoundaryWhitespace(String value) {
        int first = value.codePointAt(0);
        int last = value.codePointBefore(value.length());
        // isSpaceChar also catches Unicode spaces that isWhitespace does not, such as no-break
        // space.
        return Character.isWhitespace(first) || Character.isSpaceChar(first)
                || Character.isWhitespace(last) || Character.isSpaceChar(last);
    }

    private static boolean isEmpty(String value) {
        // Null counts as not empty, so callers need a real empty string.
        return value != null && value.isEmpty();
    }

    private static Long positiveSafeLong(String value) {
        // The pattern rules out zero, leading zeros, signs and more than 16 digits before parsing;
        // values above MAX_JAVASCRIPT_SAFE_INTEGER still return null.
        if (value == null || !value.matches("^[1-9][0-9]{0,15}$")) return null;
        try {
            long parsed = Long.parseLong(value);
            return parsed <= PushContract.MAX_JAVASCRIPT_SAFE_INTEGER ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public long getConversationId() { return conversationId; }
    public long getMessageId() { return messageId; }
    public String getEventId() { return eventId; }
    public ConversationType getConversationType() { return conversationType; }
    public String getSenderName() { return senderName; }
    public String getConversationName() { return conversationName; }
    /** Validated by {@link #parse(Map)}. */
    public String getPreviewText() { return previewText; }
    public boolean isPreviewAvailable() { return previewAvailable; }

    private static final class PreviewFields {
        private final ConversationType type;
        private final String senderName;
        private final String conversationName;
        private final String previewText;
        private final boolean available;

        private PreviewFields(ConversationType type, String senderName,
                              String conversationName, String previewText,
                              boolean available) {
            this.type = type;
            this.senderName = senderName;
            this.conversationName = conversationName;
            this.previewText = previewText;
            this.available = available;
        }

        private static PreviewFields generic(ConversationType type) {
            // Generic previews use empty strings rather than null and mark the preview
            // unavailable.
            return new PreviewFields(type, "", "", "", false);
        }
    }
}
