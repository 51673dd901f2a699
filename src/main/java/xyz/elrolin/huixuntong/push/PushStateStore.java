/*
 * Persists push-related state in a private SharedPreferences file: session and notification flags,
 * a stable installation id, registration bookkeeping, and two deduplication records for incoming
 * pushes. Recent event ids live in memory as an insertion-ordered set capped at 512 and are
 * mirrored to preferences as a comma-joined string. Per-conversation message watermarks are held
 * in a ConversationMessageWatermarks object and stored through its encode and decode. Both are
 * loaded once in the constructor, so later changes must go through this instance to keep memory
 * and storage in step. Changes to the dedup state synchronize on the instance.
 */
package xyz.elrolin.huixuntong.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.regex.Pattern;

import xyz.elrolin.huixuntong.BuildConfig;

final class PushStateStore {
    /**
     * Changing this file name would leave all previously stored push state unread.
     */
    private static final String PREFERENCES = "push_state_v1";
    private static final String KEY_AUTHENTICATED = "authenticated";
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String KEY_MESSAGE_PREVIEW = "message_preview";
    private static final String KEY_PERMISSION_EXPLANATION_SEEN = "notification_permission_explanation_seen";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String KEY_RECENT_EVENT_IDS = "recent_event_ids";
    private static final String KEY_CONVERSATION_MESSAGE_WATERMARKS = "conversation_message_watermarks";
    private static final String KEY_LAST_REGISTRATION_MILLIS = "last_registration_millis";
    private static final String KEY_LAST_REGISTRATION_APP_VERSION = "last_registration_app_version";
    private static final String KEY_REGISTRATION_REQUIRED = "registration_required";
    private static final String LEGACY_KEY_TOKEN = "token";
    /**
     * Event ids are UUIDs of versions 1–5 in either letter case, unlike installation ids, which
     * must be canonical lowercase.
     */
    private static final Pattern EVENT_ID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$"
    );
    private static final int MAX_RECENT_EVENT_IDS = 512;
    private final SharedPreferences preferences;
    /**
     * Iteration order is insertion order, so the first element is the oldest id and is the one
     * eviction removes.
     */
    private final LinkedHashSet<String> recentEventIds = new LinkedHashSet<>();
    private final ConversationMessageWatermarks messageWatermarks;

    /**
     * Removes the legacy token key, then loads both dedup records; an empty string is decoded when
     * no watermarks are stored.
     */
    PushStateStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.contains(LEGACY_KEY_TOKEN)) {
            preferences.edit().remove(LEGACY_KEY_TOKEN).apply();
        }
        loadRecentEventIds();
        messageWatermarks = ConversationMessageWatermarks.decode(
                preferences.getString(KEY_CONVERSATION_MESSAGE_WATERMARKS, "")
        );
    }

    boolean isAuthenticated() {
        return preferences.getBoolean(KEY_AUTHENTICATED, false);
    }

    void setAuthenticated(boolean authenticated) {
        preferences.edit().putBoolean(KEY_AUTHENTICATED, authenticated).apply();
    }

    boolean isNotificationsEnabled() {
        // Notifications default to enabled and previews to disabled until
        // setNotificationPreferences is called.
        return preferences.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    boolean isMessagePreviewEnabled() {
        return preferences.getBoolean(KEY_MESSAGE_PREVIEW, false);
    }

    void setNotificationPreferences(boolean enabled, boolean previewEnabled) {
        preferences.edit()
                .putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled)
                .putBoolean(KEY_MESSAGE_PREVIEW, previewEnabled)
                .apply();
    }

    /**
     * A missing or malformed stored value is replaced by a new random UUID; unlike the other
     * writes, this one uses commit(), which writes synchronously.
     */
    String getInstallationId() {
        String existing = preferences.getString(KEY_INSTALLATION_ID, null);
        if (isCanonicalUuid(existing)) {
            return existing;
        }
        String generated = UUID.randomUUID().toString();
        preferences.edit().putString(KEY_INSTALLATION_ID, generated).commit();
        return generated;
    }

    boolean hasSeenPermissionExplanation() {
        return preferences.getBoolean(KEY_PERMISSION_EXPLANATION_SEEN, false);
    }

    void markPermissionExplanationSeen() {
        preferences.edit().putBoolean(KEY_PERMISSION_EXPLANATION_SEEN, true).apply();
    }

    /**
     * The stored time defaults to 0, which is never recent. A registration made under a different
     * app version than this one also counts as not recent.
     */
    boolean hasRecentRegistration(long nowMillis, long maxAgeMillis) {
        // A never-stored version reads as null and never equals the current version, so such a
        // registration is not recent.
        return isRecentRegistration(
                preferences.getLong(KEY_LAST_REGISTRATION_MILLIS, 0),
                preferences.getString(KEY_LAST_REGISTRATION_APP_VERSION, null),
                nowMillis,
                maxAgeMillis,
                BuildConfig.VERSION_NAME
        );
    }

    /**
     * A non-positive time is ignored, so a success is never recorded with the default 0 that
     * hasRecentRegistration treats as never; a success also clears the required flag and records
     * the current app version.
     */
    void markRegistrationSucceeded(long registrationTimeMillis) {
        if (registrationTimeMillis <= 0) {
            return;
        }
        preferences.edit()
                .putLong(KEY_LAST_REGISTRATION_MILLIS, registrationTimeMillis)
                .putBoolean(KEY_REGISTRATION_REQUIRED, false)
                .putString(KEY_LAST_REGISTRATION_APP_VERSION, BuildConfig.VERSION_NAME)
                .apply();
    }

    /**
     * Sets the required flag to true; it stays true until markRegistrationSucceeded, because its
     * default is false.
     */
    void clearRegistrationTimestamp() {
        preferences.edit()
                .remove(KEY_LAST_REGISTRATION_MILLIS)
                .remove(KEY_LAST_REGISTRATION_APP_VERSION)
                .putBoolean(KEY_REGISTRATION_REQUIRED, true)
                .apply();
    }

    boolean isRegistrationRequired() {
        return preferences.getBoolean(KEY_REGISTRATION_REQUIRED, false);
    }

    /**
     * For example, with a registration at 1000, now at 5000 and a max age of 3000, the gap is 4000
     * > 3000, so it is not recent; a now earlier than the registration time also fails.
     */
    static boolean isRecentRegistration(
            long registrationTimeMillis,
            String registrationAppVersion,
            long nowMillis,
            long maxAgeMillis,
            String currentAppVersion
    ) {
        return registrationTimeMillis > 0
                && maxAgeMillis >= 0
                && nowMillis >= registrationTimeMillis
                && nowMillis - registrationTimeMillis <= maxAgeMillis
                && currentAppVersion != null
                && currentAppVersion.equals(registrationAppVersion);
    }

    /**
     * Returns true only the first time a valid id is seen among the last 512 kept; a null or
     * invalid id returns false. Once an id is evicted it can be accepted again, and each accepted
     * id rewrites the whole list with apply().
     */
    boolean markEventIfNew(String eventId) {
        synchronized (this) {
            if (!isValidEventId(eventId) || recentEventIds.contains(eventId)) {
                return false;
            }
            recentEventIds.add(eventId);
            // Removes the oldest ids until the size is back to 512; after a single add, this runs
            // at most once.
            while (recentEventIds.size() > MAX_RECENT_EVENT_IDS) {
                Iterator<String> iterator = recentEventIds.iterator();
                iterator.next();
                iterator.remove();
            }
            preferences.edit().putString(KEY_RECENT_EVENT_IDS, joinRecentEventIds()).apply();
            return true;
        }
    }

    /**
     * The watermark object decides whether the message is new; storage is rewritten only when it
     * accepts.
     */
    boolean markMessageIfNewest(long conversationId, long messageId) {
        synchronized (this) {
            if (!messageWatermarks.markIfNewest(conversationId, messageId)) {
                return false;
            }
            preferences.edit()
                    .putString(KEY_CONVERSATION_MESSAGE_WATERMARKS, messageWatermarks.encode())
                    .apply();
            return true;
        }
    }

    synchronized void clearMessageWatermarks() {
        messageWatermarks.clear();
        preferences.edit().remove(KEY_CONVERSATION_MESSAGE_WATERMARKS).apply();
    }

    /**
     * Invalid entries are skipped, and a repeated entry keeps its first position. Applying the cap
     * while loading keeps the last 512 entries of the stored string, which are the newest.
     */
    private void loadRecentEventIds() {
        String raw = preferences.getString(KEY_RECENT_EVENT_IDS, "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String eventId : raw.split(",")) {
            if (!isValidEventId(eventId)) {
                continue;
            }
            recentEventIds.add(eventId);
            while (recentEventIds.size() > MAX_RECENT_EVENT_IDS) {
                Iterator<String> iterator = recentEventIds.iterator();
                iterator.next();
                iterator.remove();
            }
        }
    }

    private String joinRecentEventIds() {
        // 37 is the 36 characters of a UUID plus a comma, used as a capacity estimate.
        StringBuilder builder = new StringBuilder(recentEventIds.size() * 37);
        for (String eventId : recentEventIds) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(eventId);
        }
        return builder.toString();
    }

    private boolean isValidEventId(String eventId) {
        return eventId != null && EVENT_ID_PATTERN.matcher(eventId).matches();
    }

    private boolean isCanonicalUuid(String value) {
        if (value == null) {
            return false;
        }
        try {
            // The round trip rejects values that UUID.fromString accepts but does not print back
            // unchanged, such as uppercase or unpadded forms.
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }
}
