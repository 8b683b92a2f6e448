package dev.britetec.framework.gradle.documentation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Extracts the documented keys from {@code src/main/resources/application.properties}: the file's
 * own comment dialect (a run of {@code #}/{@code !} lines directly above a key line is that key's
 * doc text) and the {@link RouteId} prefix of route-block keys.
 *
 * <p><b>Sensitive keys</b>: any key whose name hits {@code pass|secret|token|key|credential}
 * (case-insensitive) gets its value replaced by {@value #MASKED}.</p>
 *
 * <p>Pure text in, pure documentation model out — no I/O beyond reading the one file, no side
 * effects, deterministic (key order of the file).</p>
 */
public final class ConfigKeyCollector {

    /** Repo-relative path of the properties file the collector looks for. */
    public static final String APPLICATION_PROPERTIES = "src/main/resources/application.properties";

    /** Sensitivity heuristic — name fragments that mark a key whose value must never be shipped. */
    private static final Pattern SECRET_KEY =
            Pattern.compile("pass|secret|token|key|credential", Pattern.CASE_INSENSITIVE);

    /** Replacement value for sensitive keys. */
    public static final String MASKED = "***";

    /** One documented configuration key.
     *  @param key property key as written in the file
     *  @param value the file's value, or {@value #MASKED} for sensitive keys
     *  @param masked whether the value was masked
     *  @param routeId leading route-block identifier, or {@code null} for cross-cutting keys
     *  @param comment the contiguous comment block directly above the key, or {@code null}
     */
    public record ConfigKey(String key, String value, boolean masked, String routeId, String comment) {
    }

    private ConfigKeyCollector() {
    }

    /** Documented keys of the project's {@code application.properties}; empty when the file is absent. */
    public static List<ConfigKey> collect(Path projectDir) {
        // Only this one fixed path is read; other property files are ignored.
        Path file = projectDir.resolve(APPLICATION_PROPERTIES);
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        List<String> lines;
        try {
            // Bytes that are not valid UTF-8 make readAllLines throw, which fails the collection
            // rather than skipping the file.
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
        return parse(lines);
    }

    /** Parses properties lines — comments group the key directly below them, blank lines separate. */
    public static List<ConfigKey> parse(List<String> lines) {
        List<ConfigKey> keys = new ArrayList<>();
        StringBuilder comment = new StringBuilder();
        for (String rawLine : lines) {
            String line = rawLine.strip();
            if (line.isEmpty()) {
                comment.setLength(0);  // a blank line ends the comment block — it documented something else
                continue;
            }
            if (line.startsWith("#") || line.startsWith("!")) {
                if (comment.length() > 0) {
                    comment.append(' ');
                }
                // Only the first marker character is removed, so "## Note" becomes "# Note".
                comment.append(line.substring(1).strip());
                continue;
            }
            // "a=b=c" gives key "a" and value "b=c"; escape backslashes stay part of the key.
            int separator = indexOfSeparator(line);
            if (separator < 0) {
                // not a key line (bare token, malformed) — must not inherit comments either
                comment.setLength(0);
                continue;
            }
            String key = line.substring(0, separator).strip();
            String value = line.substring(separator + 1).strip();
            // Matches anywhere in the key, e.g. "db.password" and "api.token" are masked; the
            // value itself is never inspected.
            boolean masked = SECRET_KEY.matcher(key).find();
            keys.add(new ConfigKey(
                    key,
                    masked ? MASKED : value,
                    masked,
                    routeIdOf(key),
                    comment.length() == 0 ? null : comment.toString()));
            // Reset so the next key does not inherit this key's comment.
            comment.setLength(0);
        }
        return List.copyOf(keys);
    }

    /** Index of the first unescaped {@code =} or {@code :} (the key/value separator), or {@code -1}. */
    private static int indexOfSeparator(String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\') {
                // Skipping the escaped character keeps "a\=b" from splitting at the escaped '='.
                i++;  // skip the escaped character
            } else if (c == '=' || c == ':') {
                return i;
            }
        }
        return -1;
    }

    /** The leading route-block identifier of a {@code <routeId>.<rest>} key, validated by
     *  {@link RouteId#parse}; {@code null} for cross-cutting keys. */
    private static String routeIdOf(String key) {
        int dot = key.indexOf('.');
        // No dot, or a leading dot, means there is no route prefix.
        if (dot <= 0) {
            return null;
        }
        String candidate = key.substring(0, dot);
        return RouteId.parse(candidate) == null ? null : candidate;
    }

    /** Whether the key name hits the sensitivity heuristic (see {@link #SECRET_KEY}). */
    public static boolean isSecretKey(String key) {
        // Null is treated as not sensitive.
        return key != null && SECRET_KEY.matcher(key).find();
    }

    /** Lower-cased key. */
    public static String normalise(String key) {
        return key == null ? null : key.toLowerCase(Locale.ROOT);
    }
}
