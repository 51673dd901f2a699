/*
 * Picks the title and text for a message notification. It uses the fallback wording, marked as not
 * detailed, unless a payload exists, previews are enabled and a preview is available. In that case
 * a group gets the conversation name as title and "sender：preview" as text, and a direct chat gets
 * the sender as title and the preview as text.
 */
package xyz.elrolin.huixuntong.push;

/** Selects the notification wording, falling back when no preview is available. */
final class NotificationContent {
    private final String title;
    private final String text;
    private final boolean detailed;

    private NotificationContent(String title, String text, boolean detailed) {
        this.title = title;
        this.text = text;
        this.detailed = detailed;
    }

    static NotificationContent select(PushPayload payload, boolean previewsEnabled,
                                      String fallbackTitle, String fallbackText) {
        if (payload == null || !previewsEnabled || !payload.isPreviewAvailable()) {
            return new NotificationContent(fallbackTitle, fallbackText, false);
        }
        // The sender and the preview are joined with a full-width colon.
        if (payload.getConversationType() == PushPayload.ConversationType.GROUP) {
            return new NotificationContent(payload.getConversationName(),
                    payload.getSenderName() + "：" + payload.getPreviewText(),
                    true);
        }
        if (payload.getConversationType() == PushPayload.ConversationType.DIRECT) {
            return new NotificationContent(payload.getSenderName(), payload.getPreviewText(),
                    true);
        }
        // Any conversation type other than group or direct gets the fallback wording.
        return new NotificationContent(fallbackTitle, fallbackText, false);
    }

    String getTitle() {
        return title;
    }

    String getText() {
        return text;
    }

    boolean isDetailed() {
        return detailed;
    }
}
