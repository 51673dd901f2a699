package xyz.elrolin.huixuntong.scan;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.elrolin.huixuntong.network.AppEndpoints;

/**
 * Parses group and contact invite links, in their {@code https} form on a
 * trusted host (token in the fragment) and their {@code weixintong://} form
 * (token in the query).
 */
public final class InviteLinks {

    /** Longest link considered. */
    static final int MAX_LENGTH = 256;

    /** A query a join-group link may carry besides the fallback marker. */
    static final String GROUP_PREVIEW_QUERY = "share=weixintong-20260923";

    /**
     * Scheme-form query for both kinds: a token of exactly 43 characters from the URL-safe base64
     * alphabet, then an optional source=qr.
     */
    private static final Pattern GROUP_QUERY = Pattern.compile(
            "^token=([A-Za-z0-9_-]{43})(?:&source=(qr))?$");
    private static final Pattern GROUP_FRAGMENT = Pattern.compile(
            "^group-invite=([A-Za-z0-9_-]{43})(?:&source=(qr))?$");
    private static final Pattern CONTACT_FRAGMENT = Pattern.compile(
            "^contact-invite=([A-Za-z0-9_-]{43})$");
    /**
     * Whole-query match: only app-open=web or app-open=manual is accepted.
     */
    private static final Pattern FALLBACK_QUERY = Pattern.compile("^app-open=(web|manual)$");

    /** Group links whose token is missing or cut short. */
    private static final Pattern INCOMPLETE_GROUP_QUERY = Pattern.compile(
            "^token=[A-Za-z0-9_-]{0,42}(?:&source=qr)?$");
    /**
     * Up to 42 characters, so a full 43-character token never counts as incomplete, and a longer
     * one matches neither this nor the full pattern.
     */
    private static final Pattern INCOMPLETE_GROUP_FRAGMENT = Pattern.compile(
            "^group-invite=[A-Za-z0-9_-]{0,42}(?:&source=qr)?$");

    /** Stands for a recognised group link without a full token; it carries no token. */
    public static final Invite INCOMPLETE_GROUP = new Invite(Kind.GROUP, "", false);

    /** Hosts trusted in every build. */
    public static final Hosts BUILT_IN_HOSTS = host -> {
        // Compared case-insensitively against the raw authority, so one with a port, such as
        // "links.example:443", is not trusted.
        final String lowercase = host.toLowerCase(Locale.ROOT);
        return lowercase.equals("links.example")
                || lowercase.equals("mirror.example")
                || lowercase.equals("gateway.example");
    };

    /** The HTTPS line hosts plus the built-in ones. */
    public static final Hosts LINE_HOSTS = host -> {
        for (AppEndpoints.Endpoint endpoint : AppEndpoints.lines()) {
            // Only lines whose origin is https count.
            if (endpoint.origin().startsWith("https://") && endpoint.matchesHost(host)) {
                return true;
            }
        }
        return BUILT_IN_HOSTS.trusts(host);
    };

    private InviteLinks() {
    }

    public static Invite parse(String link, Hosts trustedHosts) {
        // Null, empty or longer than 256 characters is refused before any URI parsing.
        if (link == null || link.isEmpty() || link.length() > MAX_LENGTH) {
            return null;
        }
        final URI uri;
        try {
            uri = new URI(link);
        } catch (URISyntaxException unparseable) {
            return null;
        }
        final String scheme = uri.getScheme();
        if ("https".equalsIgnoreCase(scheme)) {
            return parseHttps(uri, trustedHosts);
        }
        if ("weixintong".equalsIgnoreCase(scheme)) {
            return parseScheme(uri);
        }
        return null;
    }

    /** {@link #parse}, or {@link #INCOMPLETE_GROUP} for an incomplete group link. */
    public static Invite parseOrIncomplete(String link, Hosts trustedHosts) {
        final Invite invite = parse(link, trustedHosts);
        // The incomplete check runs only when a full parse fails, so a complete link always yields
        // its real token.
        return invite != null
                ? invite
                : isIncompleteGroupLink(link, trustedHosts) ? INCOMPLETE_GROUP : null;
    }

    /** Whether a link has the form of a group invite whose token is missing or cut short. */
    static boolean isIncompleteGroupLink(String link, Hosts trustedHosts) {
        if (link == null || link.isEmpty() || link.length() > MAX_LENGTH) {
            return false;
        }
        final URI uri;
        try {
            uri = new URI(link);
        } catch (URISyntaxException unparseable) {
            return false;
        }
        final String scheme = uri.getScheme();
        if ("weixintong".equalsIgnoreCase(scheme)) {
            // Only group links; contact links always need a token.
            if (!"join-group".equalsIgnoreCase(uri.getRawAuthority())) {
                return false;
            }
            final String path = uri.getRawPath();
            // As in parseScheme: no fragment, and no path beyond an optional "/".
            if (uri.getRawFragment() != null
                    || !("".equals(path) || "/".equals(path))) {
                return false;
            }
            final String query = uri.getRawQuery();
            return query == null || query.isEmpty()
                    || INCOMPLETE_GROUP_QUERY.matcher(query).matches();
        }
        if (!"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        final String authority = uri.getRawAuthority();
        if (authority == null || !trustedHosts.trusts(authority)) {
            return false;
        }
        if (!"/join-group".equals(uri.getRawPath())) {
            return false;
        }
        final String query = uri.getRawQuery();
        // Same query rule as a full group link: a fallback marker, the preview query, or none.
        if (query != null && !FALLBACK_QUERY.matcher(query).matches()
                && !GROUP_PREVIEW_QUERY.equals(query)) {
            return false;
        }
        final String fragment = uri.getRawFragment();
        return fragment == null || fragment.isEmpty()
                || INCOMPLETE_GROUP_FRAGMENT.matcher(fragment).matches();
    }

    /** Whether the link is any HTTPS link on the primary host. */
    public static boolean isPrimaryHostLink(String link) {
        // Uses its own 4096-character cap, not MAX_LENGTH, and checks no path, so any https link
        // on that exact authority qualifies.
        if (link == null || link.length() > 4096) {
            return false;
        }
        try {
            final URI uri = new URI(link);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "links.example".equalsIgnoreCase(uri.getRawAuthority());
        } catch (URISyntaxException unparseable) {
            return false;
        }
    }

    private static Invite parseHttps(URI uri, Hosts trustedHosts) {
        final String authority = uri.getRawAuthority();
        // Trust is asked of the raw authority, port and user info included.
        if (authority == null || !trustedHosts.trusts(authority)) {
            return null;
        }
        final String path = uri.getRawPath();
        // Paths match exactly and case-sensitively; "/join-group/" is refused.
        final boolean group = "/join-group".equals(path);
        if (!group && !"/add-contact".equals(path)) {
            return null;
        }
        final String query = uri.getRawQuery();
        // The preview query is accepted only on group links; a contact link carrying it is
        // refused.
        if (query != null && !FALLBACK_QUERY.matcher(query).matches()
                && !(group && GROUP_PREVIEW_QUERY.equals(query))) {
            return null;
        }
        // The token rides in the fragment.
        final String fragment = uri.getRawFragment();
        if (fragment == null) {
            return null;
        }
        final Pattern expected = group ? GROUP_FRAGMENT : CONTACT_FRAGMENT;
        final Matcher matcher = expected.matcher(fragment);
        if (!matcher.matches()) {
            return null;
        }
        if (group) {
            // Group 2 is non-null only when "&source=qr" was present.
            return new Invite(Kind.GROUP, matcher.group(1), matcher.group(2) != null);
        }
        return new Invite(Kind.CONTACT, matcher.group(1), false);
    }

    private static Invite parseScheme(URI uri) {
        final String action = uri.getRawAuthority();
        final boolean group = "join-group".equalsIgnoreCase(action);
        if (!group && !"add-contact".equalsIgnoreCase(action)) {
            return null;
        }
        // The action is the authority; any further path or a fragment is refused.
        final String path = uri.getRawPath();
        if (uri.getRawFragment() != null || !("".equals(path) || "/".equals(path))) {
            return null;
        }
        final String query = uri.getRawQuery();
        if (query == null) {
            return null;
        }
        // Both kinds share the token query pattern; the kind comes from the authority.
        final Matcher matcher = GROUP_QUERY.matcher(query);
        if (!matcher.matches()) {
            return null;
        }
        // source=qr is only accepted on group links.
        final boolean fromQr = matcher.group(2) != null;
        if (!group && fromQr) {
            return null;
        }
        return new Invite(group ? Kind.GROUP : Kind.CONTACT, matcher.group(1), fromQr);
    }

    /**
     * Receives the raw authority, which may include a port or user info.
     */
    public interface Hosts {
        boolean trusts(String authority);
    }

    /** A parsed invite; {@code token} is the invite token taken from the link. */
    public static final class Invite {
        public final Kind kind;
        public final String token;
        /** The link carries the {@code source=qr} marker. */
        public final boolean fromQr;

        Invite(Kind kind, String token, boolean fromQr) {
            this.kind = kind;
            this.token = token;
            this.fromQr = fromQr;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Invite)) {
                return false;
            }
            final Invite that = (Invite) other;
            // token is never null for any Invite built here, so equals needs no null check.
            return kind == that.kind && token.equals(that.token) && fromQr == that.fromQr;
        }

        @Override
        public int hashCode() {
            int result = kind.hashCode();
            result = 31 * result + token.hashCode();
            return 31 * result + (fromQr ? 1 : 0);
        }

        @Override
        public String toString() {
            // The token is left out, so logging an Invite does not expose it.
            return "Invite(" + kind + ", qr=" + fromQr + ")";
        }
    }

    public enum Kind {
        GROUP,
        CONTACT
    }
}
