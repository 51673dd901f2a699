/*
 * Parses JSON limited to flat objects whose values are all strings, either a single object or an
 * array of them under an events member. One cursor walks the input, and the private helpers
 * advance it and throw IllegalArgumentException on anything malformed. The two static entry points
 * catch that exception and return null, and both call finish, so a valid prefix followed by extra
 * text also fails. Members keep their input order.
 */
package xyz.elrolin.huixuntong.push;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small, bounded JSON parser for objects whose values are all strings. It
 * rejects duplicate keys, trailing content and unsupported escapes.
 */
final class StrictJson {
    private final String input;
    private int position;

    private StrictJson(String input) {
        this.input = input;
    }

    /**
     * Returns null for null input and for any syntax error, duplicate key or trailing text; an
     * empty object yields an empty map.
     */
    static Map<String, String> parseStringObject(String input) {
        if (input == null) return null;
        try {
            StrictJson parser = new StrictJson(input);
            parser.skipWhitespace();
            Map<String, String> result = parser.parseStringObject();
            parser.finish();
            return result;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /** Parse the exact { "events": [string object, ...] } pending delivery shape. */
    static List<Map<String, String>> parsePendingEvents(String input, int maximumEvents) {
        if (input == null) return null;
        try {
            StrictJson parser = new StrictJson(input);
            parser.skipWhitespace();
            parser.require('{');
            parser.skipWhitespace();
            if (parser.consume('}')) throw new IllegalArgumentException("Missing events");
            List<String> keys = new ArrayList<>();
            List<Map<String, String>> events = null;
            for (;;) {
                parser.skipWhitespace();
                String key = parser.parseString();
                // The outer object is not built as a map, so its keys are tracked in this list,
                // and a second events member is refused here.
                if (keys.contains(key)) throw new IllegalArgumentException("Duplicate key");
                keys.add(key);
                parser.skipWhitespace();
                parser.require(':');
                parser.skipWhitespace();
                // Other members are checked for duplicates, but their values must be strings and
                // are discarded; a numeric value there makes the whole parse return null.
                if ("events".equals(key)) {
                    events = parser.parseStringObjectArray(maximumEvents);
                } else {
                    parser.parseString();
                }
                parser.skipWhitespace();
                if (parser.consume('}')) break;
                parser.require(',');
            }
            parser.finish();
            // events stays null when no such member appeared, which also yields null, while an
            // empty array returns an empty list.
            if (events == null) throw new IllegalArgumentException("Missing events");
            return events;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private List<Map<String, String>> parseStringObjectArray(int maximumEvents) {
        require('[');
        List<Map<String, String>> result = new ArrayList<>();
        skipWhitespace();
        if (consume(']')) return result;
        for (;;) {
            skipWhitespace();
            // The limit is checked before each element, so with maximumEvents 2 a third element
            // throws; an empty array passes even when the limit is 0 or less.
            if (result.size() >= maximumEvents) throw new IllegalArgumentException("Too many items");
            result.add(parseStringObject());
            skipWhitespace();
            if (consume(']')) return result;
            require(',');
        }
    }

    private Map<String, String> parseStringObject() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        require('{');
        skipWhitespace();
        if (consume('}')) return result;
        for (;;) {
            skipWhitespace();
            String key = parseString();
            skipWhitespace();
            require(':');
            skipWhitespace();
            // put returns the earlier value for a repeated key, and parsed values are never null,
            // so every duplicate is caught.
            if (result.put(key, parseString()) != null) throw new IllegalArgumentException("Duplicate key");
            skipWhitespace();
            if (consume('}')) return result;
            require(',');
        }
    }

    private String parseString() {
        require('"');
        StringBuilder result = new StringBuilder();
        while (position < input.length()) {
            char c = input.charAt(position++);
            if (c == '"') return result.toString();
            // Raw characters below U+0020 are refused, while their escaped forms such as \n are
            // accepted.
            if (c < 0x20) throw new IllegalArgumentException("Control character");
            if (c != '\\') {
                result.append(c);
                continue;
            }
            if (position >= input.length()) throw new IllegalArgumentException("Unterminated escape");
            char escaped = input.charAt(position++);
            switch (escaped) {
                case '"': result.append('"'); break;
                case '\\': result.append('\\'); break;
                case '/': result.append('/'); break;
                case 'b': result.append('\b'); break;
                case 'f': result.append('\f'); break;
                case 'n': result.append('\n'); break;
                case 'r': result.append('\r'); break;
                case 't': result.append('\t'); break;
                case 'u': result.append(parseUnicodeEscape()); break;
                default: throw new IllegalArgumentException("Unsupported escape");
            }
        }
        throw new IllegalArgumentException("Unterminated string");
    }

    private char parseUnicodeEscape() {
        // Exactly four hex digits must follow. For example, 00e9 accumulates 0, 0, 0xE, 0xE9. Each
        // escape yields one char, so a surrogate pair arrives as two escapes appended in turn.
        if (position + 4 > input.length()) throw new IllegalArgumentException("Truncated unicode escape");
        int value = 0;
        for (int index = 0; index < 4; index++) {
            int digit = Character.digit(input.charAt(position++), 16);
            if (digit < 0) throw new IllegalArgumentException("Invalid unicode escape");
            value = (value << 4) | digit;
        }
        return (char) value;
    }

    /**
     * Advances only when expected is the next character and otherwise leaves the cursor in place,
     * so callers can test for optional tokens.
     */
    private boolean consume(char expected) {
        if (position >= input.length() || input.charAt(position) != expected) return false;
        position++;
        return true;
    }

    private void require(char expected) {
        if (!consume(expected)) throw new IllegalArgumentException("Unexpected character");
    }

    private void skipWhitespace() {
        while (position < input.length() && Character.isWhitespace(input.charAt(position))) {
            position++;
        }
    }

    private void finish() {
        skipWhitespace();
        if (position != input.length()) throw new IllegalArgumentException("Trailing content");
    }
}
