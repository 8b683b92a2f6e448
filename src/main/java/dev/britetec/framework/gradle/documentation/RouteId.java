package dev.britetec.framework.gradle.documentation;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing of Klok Flow route IDs.
 *
 * <p><b>The pattern:</b> {@code <TENANT><SOLUTION><LEG><SEQ>[_<NAME>]}</p>
 *
 * <ul>
 *   <li>{@code TENANT} - the customer short code, 2 to 6 uppercase letters.</li>
 *   <li>{@code SOLUTION} - 3-digit solution number within the tenant ({@code 001}).</li>
 *   <li>{@code LEG} - a facet of the solution. {@code I} ingress, {@code P} processing,
 *       {@code E} egress, {@code A} API, {@code S} subroute, {@code T} timer.</li>
 *   <li>{@code SEQ} - decimal sequence number.</li>
 *   <li>{@code NAME} - optional descriptive suffix.</li>
 * </ul>
 *
 * <p><b>Examples.</b></p>
 *
 * <ul>
 *   <li>{@code ABC001I01_PULL_ORDERS} -> tenant ABC, solution 001, ingress, sequence 1, PULL_ORDERS</li>
 *   <li>{@code ABC001S02_PARSE_XML} -> tenant ABC, solution 001, subroute, sequence 2, PARSE_XML</li>
 * </ul>
 *
 * <p>{@code ABC001I01} -> {@code solutionKey} {@code ABC001} identifies the solution.</p>
 */
public final class RouteId {

    /**
     * Route ID: a letter-only tenant code, a 3-digit solution number, one leg letter and a
     * decimal sequence. Lowercase input does not match.
     */
    private static final Pattern PATTERN =
            Pattern.compile("^([A-Z]{2,6})(\\d{3})([IPEAST])(\\d+)(?:_(.*))?$");

    private RouteId() {
    }

    /** Parsed route-ID. */
    public record Parts(String routeId, String tenantShortCode, String solutionKey,
                        int solutionNumber, String legId, LegType legType, int sequence,
                        String description) {
    }

    /**
     * Known leg letters. Anything else is {@code UNKNOWN}.
     */
    public enum LegType {

        /** {@code I} - an ingress route of the solution. */
        INGRESS('I'),

        /** {@code P} - a processing route of the solution. */
        PROCESSING('P'),

        /** {@code E} - an egress route of the solution. */
        EGRESS('E'),

        /**
         * {@code A} - an API-based route of the solution.
         */
        API('A'),

        /** {@code S} - a subroute. */
        SUBROUTE('S'),

        /** {@code T} - a timer route. */
        TIMER('T'),

        /** The letter is not a known leg letter. */
        UNKNOWN('?');

        private final char letter;

        LegType(char letter) {
            this.letter = letter;
        }

        public char letter() {
            return letter;
        }

        /** The leg type for a single leg letter, or {@code UNKNOWN} when not known. */
        public static LegType fromLetter(char letter) {
            for (LegType type : values()) {
                if (type.letter == letter) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Parse a route ID.
     *
     * @return the parts, or {@code null} when the name is {@code null} or does not match the pattern.
     */
    public static Parts parse(String routeId) {
        if (routeId == null) {
            return null;
        }
        // matches() requires the whole string to fit the pattern; a partial match gives null.
        Matcher m = PATTERN.matcher(routeId);
        if (!m.matches()) {
            return null;
        }
        String tenant = m.group(1);
        String numStr = m.group(2);
        // The pattern allows only I, P, E, A, S or T here, so parse never yields UNKNOWN.
        char leg = m.group(3).charAt(0);
        String seqStr = m.group(4);
        // A missing suffix gives an empty description, never null; "ABC001I01_" also gives "".
        String description = m.group(5) == null ? "" : m.group(5);
        // legId leaves out the suffix and keeps leading zeros: "ABC001I01_PULL_ORDERS" gives
        // "ABC001I01", while sequence is 1.
        return new Parts(
                routeId,
                tenant,
                (tenant + numStr),
                Integer.parseInt(numStr),
                (tenant + numStr + leg + seqStr),
                LegType.fromLetter(leg),
                Integer.parseInt(seqStr),
                description);
    }

    /**
     * The solution key a route ID belongs to, or {@code null} when the name does not match the
     * route-ID pattern. {@code ABC001I01} and {@code ABC001S01_FOO} both give {@code ABC001}.
     */
    public static String solutionKeyOf(String routeId) {
        Parts parts = parse(routeId);
        return parts == null ? null : parts.solutionKey();
    }

    /**
     * The canonical solution key for a tenant and solution number, e.g.
     * {@code solutionKey("abc", 1)} gives {@code ABC001}.
     */
    public static String solutionKey(String tenantShortCode, int solutionNumber) {
        // Locale.ROOT keeps the uppercasing independent of the default locale. Numbers above 999
        // are not padded or cut, e.g. ("abc", 1234) gives "ABC1234".
        return tenantShortCode.toUpperCase(Locale.ROOT)
                + String.format("%03d", solutionNumber);
    }
}
