/*
 * Unit-level rules behind push delivery. It covers strict parsing of payloads and pending-event
 * lists, heartbeat frame parsing and interval tuning, reconnect backoff bounds, and notification
 * pacing. The tests call the rules directly with hand-built inputs. Where time matters, they pass
 * a clock or timestamps the test owns, so each expected number can be traced by hand.
 */
package xyz.elrolin.huixuntong.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    /**
     * V1 leaves out its closing brace so each case can append fields or a malformed tail before
     * closing it.
     */
    private static final String V1 = "{\"eventId\":\"1b4e28ba-2fa1-41d2-883f-0016d3cca427\",\"version\":\"1\","
            + "\"type\":\"NEW_MESSAGE\",\"conversationId\":\"12\",\"messageId\":\"7\"";

    /**
     * Builds a version 2 payload from V1 by swapping the version string and appending the preview
     * fields; sender and preview are spliced in without escaping.
     */
    private static String v2(String sender, String preview) {
        return V1.replace("\"version\":\"1\"", "\"version\":\"2\"") + ",\"previewEnabled\":\"true\","
                + "\"conversationType\":\"DIRECT\",\"senderName\":\"" + sender + "\",\"conversationName\":\"\","
                + "\"previewText\":\"" + preview + "\"}";
    }

    @Test
    public void payloadsAndPendingEvents() {
        PushPayload v1 = PushPayload.parseJson(V1 + "}");
        assertEquals(12L, v1.getConversationId());
        assertFalse(v1.isPreviewAvailable());
        PushPayload v2 = PushPayload.parseJson(v2("小明", "你好"));
        assertTrue(v2.isPreviewAvailable());
        assertEquals("你好", v2.getPreviewText());
        // A preview that breaks the display rules falls back to the generic wording.
        assertFalse(PushPayload.parseJson(v2(" 小明", "你好")).isPreviewAvailable());
        // A join-group link used as preview text is shown as the bracketed label instead of the
        // link.
        assertEquals("[群聊邀请]", PushPayload.parseJson(v2("小明", "https://links.example/join-group#t=1")).getPreviewText());
        // Rejected in turn are a leading-zero id, an unquoted id, an unknown field, a message id
        // of 2^53, text after the object and a repeated field.
        for (String bad : new String[] {
            V1.replace("\"12\"", "\"012\"") + "}", V1.replace("\"12\"", "12") + "}", V1 + ",\"extra\":\"x\"}",
            V1.replace("\"7\"", "\"9007199254740992\"") + "}", V1 + "} x", V1 + ",\"messageId\":\"8\"}",
        }) {
            assertNull(bad, PushPayload.parseJson(bad));
        }

        // The second argument caps the event count: two events pass, and three give null.
        List<Map<String, String>> events = StrictJson.parsePendingEvents("{\"events\":[{\"a\":\"1\"},{}],\"cursor\":\"x\"}", 2);
        assertEquals(2, events.size());
        assertNull(StrictJson.parsePendingEvents("{\"events\":[{},{},{}]}", 2));
        // Duplicate keys, a missing events array and a non-string value also give null.
        assertNull(StrictJson.parsePendingEvents("{\"events\":[],\"events\":[]}", 2));
        assertNull(StrictJson.parsePendingEvents("{\"cursor\":\"x\"}", 2));
        assertNull(StrictJson.parsePendingEvents("{\"events\":[{\"a\":1}]}", 2));
        // An unknown escape sequence rejects the whole object.
        assertNull(StrictJson.parseStringObject("{\"a\":\"\\x\"}"));
    }

    @Test
    public void heartbeatsIntervalsAndBackoff() {
        // Key order and spaces do not matter; interval 5 is raised to 45, 999999 is lowered to
        // 300, and an extra field gives -1.
        assertEquals(60, PushHeartbeat.parseFrame("{\"interval\": 60, \"type\":\"heartbeat\"}"));
        assertEquals(45, PushHeartbeat.parseFrame("{\"type\":\"heartbeat\",\"interval\":5}"));
        assertEquals(300, PushHeartbeat.parseFrame("{\"type\":\"heartbeat\",\"interval\":999999}"));
        assertEquals(-1, PushHeartbeat.parseFrame("{\"type\":\"heartbeat\",\"interval\":60,\"x\":1}"));
        // 180 seconds times 2.5 is 450 seconds.
        assertEquals(450_000L, PushHeartbeat.deadAfterMillis(180));

        Map<String, Long> values = new HashMap<>();
        long[] now = {1_000L};
        // The Store is map-backed, with a missing key reading as 0; the clock is a one-element
        // array so the test can move time.
        HeartbeatIntervals intervals = new HeartbeatIntervals(new HeartbeatIntervals.Store() {
            @Override public long get(String key) { return values.getOrDefault(key, 0L); }
            @Override public void put(String key, long value) { values.put(key, value); }
            @Override public void remove(String key) { values.remove(key); }
        }, () -> now[0]);
        String origin = "https://line-one.example";
        // With nothing stored, the requested interval is 180 seconds.
        assertEquals(180, intervals.requestedSeconds(origin));
        // The first three losses return 0 and the fourth returns 90, half of 180.
        assertEquals(0, intervals.connectionLost(origin, 180, true));
        assertEquals(0, intervals.connectionLost(origin, 180, false));
        assertEquals(0, intervals.connectionLost(origin, 180, true));
        assertEquals(90, intervals.connectionLost(origin, 180, true));
        assertEquals(90, intervals.requestedSeconds(origin));
        // Once REMEMBER_MILLIS has passed, the stored 90 no longer applies and 180 comes back.
        now[0] += HeartbeatIntervals.REMEMBER_MILLIS + 1;
        assertEquals(180, intervals.requestedSeconds(origin));

        // Attempt 0 caps at one second and attempt 6 at one minute.
        assertEquals(1_000L, ReconnectBackoff.maxDelayForAttempt(0));
        assertEquals(60_000L, ReconnectBackoff.maxDelayForAttempt(6));
        Random random = new Random(1);
        // A seeded Random keeps the run repeatable; each delay must fall between half the cap and
        // the cap.
        for (int attempt = 0; attempt < 10; attempt++) {
            long delay = ReconnectBackoff.nextDelayMillis(attempt, random);
            long max = ReconnectBackoff.maxDelayForAttempt(attempt);
            assertTrue(delay >= max / 2 && delay <= max);
        }
    }

    @Test
    public void notificationPacing() {
        NotificationPacing pacing = new NotificationPacing();
        // A first arrival for a is due at once, and alert true lets it sound.
        assertEquals(10_000L, pacing.arrival("a", 10_000L));
        assertTrue(pacing.alert("a", 10_000L, 10_000L));
        pacing.posted("a", 10_000L);
        // A replacement within the coalescing window waits it out.
        assertEquals(11_000L, pacing.arrival("a", 10_300L));
        // Half a second after the post at 10 000, platformMutes reports true.
        assertTrue(pacing.platformMutes(10_500L));
        // The replacement delayed to 11 000 does not alert again.
        assertFalse(pacing.alert("a", 11_000L, 11_000L));
        // Another conversation inside the burst is held to the burst start plus 600 ms.
        assertEquals(10_600L, pacing.arrival("b", 10_400L));
        // At 30 000 the burst is over, so c is due at once and alerts.
        assertTrue(pacing.alert("c", 30_000L, pacing.arrival("c", 30_000L)));
        // forget drops a's history, so its next arrival at 40 000 is due immediately.
        pacing.forget("a");
        assertEquals(40_000L, pacing.arrival("a", 40_000L));
    }
}
