package dev.britetec.framework.gradle.documentation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Derives the solutions a project documents.
 *
 * <p>Solution keys are derived from the route IDs (tenant code plus solution number). A declared
 * solution key is resolved in this order:
 *
 * <ol>
 *   <li>{@code solutionId} or {@code solutionKey} in {@code solution.meta.json}.</li>
 *   <li>Otherwise the solution key configured in Gradle ({@code klokDocs.solutionKey}).</li>
 * </ol>
 *
 * <p>Route IDs that carry no solution key are assigned to the declared solution. The metadata
 * from {@code solution.meta.json} and the HLD document are attached only to the declared
 * solution, which is created when no route-derived solution has that key.</p>
 */
public final class SolutionCollector {

    /** Optional solution metadata export read by {@link #collect}. */
    public static final String SOLUTION_META = "klok-docs/solution.meta.json";

    /** The optional solution-level (HLD) Markdown document read by {@link #collect}. */
    public static final String SOLUTION_HLD = "klok-docs/solution/README.md";

    /** {@link Solution#declaredIn()} value: identity supplied by {@value #SOLUTION_META}. */
    public static final String DECLARED_IN_SOLUTION_META = "SOLUTION_META";
    /** {@link Solution#declaredIn()} value: the solution key was declared in Gradle. */
    public static final String DECLARED_IN_GRADLE = "GRADLE";
    /** {@link Solution#declaredIn()} value: the solution key was derived from route IDs. */
    public static final String DECLARED_IN_ROUTE_NAME = "ROUTE_NAME";

    /**
     * One shared mapper; it is only used for reading trees here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SolutionCollector() {
    }

    /**
     * A solution derived or declared from canned documentation metadata. Most of the metadata
     * fields are optional and may be {@code null}.
     *
     * @param solutionKey            uppercase customer/partner solution handle, such as
     *                               {@code NM001}
     * @param solutionNumber         numeric portion of the solution key, such as {@code 1}
     * @param tenantShortCode        customer/partner short code, such as {@code NM}
     * @param name                   display name, from {@code solution.meta.json} (else {@code null})
     * @param slug                   slug, from {@code solution.meta.json} (else {@code null})
     * @param description            display description (else {@code null})
     * @param informationDomain      information domain label (else {@code null})
     * @param businessContext        business context prose (else {@code null})
     * @param serviceLevelRequirements service-level-requirement prose (else {@code null})
     * @param dataModelContext       data model description prose supplied as a plain string
     *                               in {@code solution.meta.json} (else {@code null})
     * @param hldPath                zip-relative path of the HLD document, or {@code null}
     * @param hldMarkdown            raw Markdown of the HLD document, or {@code null}
     * @param routeIds               route IDs belonging to this solution
     * @param declaredIn             provenance of the solution handle:
     *                               {@link #DECLARED_IN_SOLUTION_META},
     *                               {@link #DECLARED_IN_GRADLE} or
     *                               {@link #DECLARED_IN_ROUTE_NAME}.
     */
    public record Solution(String solutionKey, Integer solutionNumber, String tenantShortCode,
                           String name, String slug, String description,
                           String informationDomain, String businessContext,
                           String serviceLevelRequirements, String dataModelContext,
                           String hldPath, String hldMarkdown, List<String> routeIds,
                           String declaredIn) {
    }

    /**
     * Build the solution list from Gradle hints, {@code solution.meta.json} fields,
     * and route IDs exported from Klok Flow.
     *
     * @param projectDir     project directory, read for the optional metadata files
     * @param gradleSolutionKey customer/partner solution key declared in Gradle, or {@code null}
     * @param routeIds       every route ID exported for the project
     */
    public static List<Solution> collect(Path projectDir, String gradleSolutionKey,
                                         List<String> routeIds) {
        // Route-derived keys first (tenant code plus solution number of the route ID).
        Map<String, List<String>> routesByKey = new LinkedHashMap<>();
        // Route IDs that do not match the pattern wait here for a declared solution; a null route
        // ID is dropped.
        List<String> unassigned = new ArrayList<>();
        for (String routeId : routeIds) {
            String key = RouteId.solutionKeyOf(routeId);
            if (key == null) {
                if (routeId != null) {
                    unassigned.add(routeId);
                }
            } else {
                // Routes keep their input order within each key; the order of the keys does not
                // matter, since the list is sorted at the end.
                routesByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(routeId);
            }
        }

        JsonNode meta = readMeta(projectDir);
        // solutionId is tried before solutionKey; firstText returns the value stripped and
        // uppercased.
        String metaKey = meta == null ? null : firstText(meta, "solutionId", "solutionKey");
        // solution.meta.json wins over Gradle; a blank Gradle key counts as absent. The Gradle key
        // is only stripped here, not uppercased.
        String declaredKey = metaKey != null
                ? metaKey
                : gradleSolutionKey == null || gradleSolutionKey.isBlank()
                        ? null : gradleSolutionKey.strip();
        // Without a declared key, unmatched route IDs are dropped. With one, its solution exists
        // even when no route belongs to it, with empty routeIds.
        if (declaredKey != null) {
            // Routes whose names carry no solution key are assigned to the declared solution.
            routesByKey.computeIfAbsent(declaredKey.toUpperCase(Locale.ROOT), k -> new ArrayList<>())
                    .addAll(unassigned);
        }
        // The HLD is read once and attached only to the declared solution.
        String hldMarkdown = readHld(projectDir);

        List<Solution> solutions = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : routesByKey.entrySet()) {
            String key = entry.getKey();
            // equalsIgnoreCase because a Gradle key may be lowercase while the map key was
            // uppercased.
            boolean described = declaredKey != null && key.equalsIgnoreCase(declaredKey);
            String declaredIn = described
                    ? (metaKey != null ? DECLARED_IN_SOLUTION_META : DECLARED_IN_GRADLE)
                    : DECLARED_IN_ROUTE_NAME;
            // Parse a synthetic route ID to split the key into tenant code and solution number.
            RouteId.Parts identity = RouteId.parse(key + "I1");
            solutions.add(new Solution(
                    key,
                    identity == null ? null : identity.solutionNumber(),
                    identity == null ? null : identity.tenantShortCode(),
                    described ? text(meta, "name") : null,
                    described ? text(meta, "slug") : null,
                    described ? text(meta, "description") : null,
                    described ? text(meta, "informationDomain") : null,
                    described ? text(meta, "businessContext") : null,
                    described ? text(meta, "serviceLevelRequirements") : null,
                    described ? text(meta, "dataModelContext") : null,
                    described && hldMarkdown != null ? SOLUTION_HLD : null,
                    described ? hldMarkdown : null,
                    List.copyOf(entry.getValue()),
                    declaredIn));
        }
        // The final order is by key in String order, whatever order the map was filled in.
        solutions.sort((a, b) -> a.solutionKey().compareTo(b.solutionKey()));
        // The returned list is unmodifiable, as is each Solution's routeIds.
        return List.copyOf(solutions);
    }

    private static JsonNode readMeta(Path projectDir) {
        Path file = projectDir.resolve(SOLUTION_META);
        // A missing metadata file gives null, so every metadata field of the declared solution is
        // null.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            // Malformed JSON is an IOException here and fails the whole collect.
            return MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    private static String readHld(Path projectDir) {
        Path file = projectDir.resolve(SOLUTION_HLD);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    /**
     * A missing field, JSON null or a blank value gives null. Objects and arrays give empty text
     * and so null; numbers give their text, e.g. 42 gives "42".
     */
    private static String text(JsonNode node, String field) {
        if (node == null) {
            return null;
        }
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        String text = value.asText();
        return text.isBlank() ? null : text;
    }

    /** First non-blank value found among {@code fields}, in order, stripped and uppercased. */
    private static String firstText(JsonNode node, String... fields) {
        for (String field : fields) {
            String value = text(node, field);
            if (value != null) {
                return value.strip().toUpperCase(Locale.ROOT);
            }
        }
        return null;
    }
}
