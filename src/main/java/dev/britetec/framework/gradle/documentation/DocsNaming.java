package dev.britetec.framework.gradle.documentation;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Mirror of the docs-repo naming model for the producer side: a project documents at
 * {@code /<tenant>/documentation/<source-repo-path made lowercase>} and claims exactly one
 * {@code docId} inside that docs world.
 *
 * <p>The model produces {@code (docId, docScope)} deterministically from the source repo path.
 * This class reproduces the model in Gradle terms so the generator can write the claimed docId
 * into the payload at build time. The rules, exactly:</p>
 *
 * <ul>
 *   <li><b>Mirrored</b> — a source repo {@code <tenant>/<group>/<path…>} with
 *       {@code <group> != documentation} lives at the mirrored docs path
 *       {@code /<tenant>/documentation/<group>/<path…>}; {@code docId =
 *       slug("<tenant>-<group>-<path…>")}.</li>
 *   <li><b>Standalone</b> — a source repo whose second segment is itself {@code documentation}
 *       (e.g. {@code klok/documentation/klok-quarkus-datamodeling}) keeps its own path; the
 *       klok platform tenant drops its {@code klok-} repo prefix, {@code docId =
 *       slug("<tenant>-<name>")}.</li>
 *   <li><b>Scope</b> (from the mirrored path): inside {@code <group>/domain/<domain>/…} → DOMAIN;
 *       inside {@code <group>/system/<system>/…} → SYSTEM; the klok tenant → GLOBAL; otherwise
 *       TENANT. A domain-scoped type directly under {@code <group>/} without a domain folder
 *       defaults to {@code .../common/} and is flagged {@link DocsIdentity#legacyPath}.
 *       Other type groups stay at tenant level.</li>
 * </ul>
 *
 * <p>{@code docId} is lowercase slug, {@code <tenant>-...}, max {@value #DOC_ID_MAX_LENGTH}
 * chars — {@link #isValidDocId(String)} checks this so a project can verify its own claim
 * before publishing.</p>
 */
public final class DocsNaming {

    /** The klok platform tenant — the one tenant whose {@code klok-} repo prefix is dropped. */
    public static final String PLATFORM_TENANT = "klok";

    /** The second path segment that marks the standalone documentation-repo layout. */
    public static final String DOCUMENTATION_GROUP = "documentation";

    /** Type groups that mark a {@code documentation/<group>/…} repo as mirrored. */
    public static final Set<String> MIRRORED_GROUPS =
            Set.of("application", "integration", "datamodel", "framework", "environment");

    /** Type groups whose documents know their information domain — folder = domain. */
    public static final Set<String> DOMAIN_SCOPED_GROUPS =
            Set.of("application", "integration", "datamodel");

    /** Default domain folder for legacy domain-scoped documents without a domain folder. */
    public static final String COMMON_DOMAIN = "common";
    public static final String PUBLIC_SCOPE = "public";
    public static final int DOC_ID_MAX_LENGTH = 120;

    public enum DocScope {
        GLOBAL, TENANT, DOMAIN, SYSTEM
    }

    /**
     * The docs-repo claim of a project, derived from its source repo path.
     *
     * @param tenant        the target tenant folder
     * @param sourceRepoPath lowercased source repo path
     * @param docsRepoPath  the resolved path in the docs repo
     * @param docId         the claimed documentation id
     * @param docIdSuffix   the instance id within the tenant ({@code <tenant>-<suffix>})
     * @param scope         the derived document scope
     * @param domain        the domain folder (authoritative only for {@link DocScope#DOMAIN})
     * @param system        the system folder (authoritative only for {@link DocScope#SYSTEM})
     * @param standalone    whether the source repo follows the standalone documentation layout
     * @param legacyPath    whether the path is a domain-scoped type without a domain folder
     *                      (auto-defaulted to {@code common/} — still valid, but flagged)
     */
    public record DocsIdentity(
            String tenant,
            String sourceRepoPath,
            String docsRepoPath,
            String docId,
            String docIdSuffix,
            DocScope scope,
            String domain,
            String system,
            boolean standalone,
            boolean legacyPath) {
    }

    private DocsNaming() {
    }

    /** lower.ascii, non-alnum runs → '-', trimmed, clamped to {@value #DOC_ID_MAX_LENGTH}. */
    public static String slug(String value) {
        // Example: "Acme/Sales_Orders" becomes "acme-sales-orders".
        String slug = (value == null ? "" : value)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        if (slug.length() > DOC_ID_MAX_LENGTH) {
            // Trailing dashes are trimmed again after the cut, so a clamped slug may end up
            // shorter than the limit and never ends in '-'.
            slug = slug.substring(0, DOC_ID_MAX_LENGTH).replaceAll("-+$", "");
        }
        return slug;
    }

    /** Splits a source repo path into non-empty, lowercased segments (&gt;=2 = tenant + repo). */
    public static List<String> splitRepoPath(String sourceRepoPath) {
        // Backslashes count as separators and blank segments are dropped, e.g. "/Acme//Sales/"
        // gives [acme, sales].
        List<String> segments = Stream.of((sourceRepoPath == null ? "" : sourceRepoPath).replace('\\', '/').split("/"))
                .map(String::trim)
                .filter(segment -> !segment.isEmpty())
                .map(segment -> segment.toLowerCase(Locale.ROOT))
                .collect(Collectors.toList());
        // A null or single-segment path is rejected here; every caller relies on indices 0 and 1
        // existing.
        if (segments.size() < 2) {
            throw new IllegalArgumentException(
                    "Not a repository path (tenant/group/.../repo): \"" + sourceRepoPath + "\"");
        }
        return segments;
    }

    private record Scope(DocScope scope, String domain, String system, boolean legacyPath) {
    }

    /** Derives scope + domain + system from the docs path segments (tenant first). */
    private static Scope scopeOf(List<String> allSegments, boolean standalone) {
        String tenant = allSegments.get(0);
        List<String> after = allSegments.subList(1, allSegments.size());
        DocScope tenantScope = PLATFORM_TENANT.equals(tenant) ? DocScope.GLOBAL : DocScope.TENANT;
        Scope tenantLevel = new Scope(tenantScope, null, null, false);

        // <group>/domain/<domain>/<file> and <group>/system/<system>/<file>
        int domainIdx = after.indexOf("domain");
        // The folder after "domain" must be followed by at least one more segment. [application,
        // domain, sales, svc] is DOMAIN "sales"; [application, domain, sales] is not. Domain is
        // checked before system, so a path holding both is DOMAIN.
        if (domainIdx >= 0 && domainIdx + 1 < after.size() - 1) {
            return new Scope(DocScope.DOMAIN, after.get(domainIdx + 1), null, false);
        }
        int systemIdx = after.indexOf("system");
        if (systemIdx >= 0 && systemIdx + 1 < after.size() - 1) {
            return new Scope(DocScope.SYSTEM, null, after.get(systemIdx + 1), false);
        }

        // Domain-scoped type groups without a domain folder: the path auto-defaults to
        // <group>/common/ and is flagged instead of rejected. Already defaulted folders
        // (common/, public/) do not produce the flag.
        String group = after.isEmpty() ? null : after.get(0);
        if (!standalone && group != null && DOMAIN_SCOPED_GROUPS.contains(group)) {
            // A second segment counts as a folder only when something follows it, so [application,
            // svc] has no folder and gets the legacy flag.
            String candidate = after.size() >= 3 ? after.get(1) : null;
            if (COMMON_DOMAIN.equals(candidate) || PUBLIC_SCOPE.equals(candidate)) {
                return new Scope(tenantScope, candidate, null, false);
            }
            // Example: [application, sales, orders] resolves to tenant-level scope, domain
            // "common", legacyPath true.
            return new Scope(tenantScope, COMMON_DOMAIN, null, true);
        }

        return tenantLevel;
    }

    /** Resolves the docs-repo identity for a source repo path. */
    public static DocsIdentity docsNaming(String sourceRepoPath) {
        List<String> segments = splitRepoPath(sourceRepoPath);
        String tenant = segments.get(0);
        String group = segments.get(1);
        List<String> rest = segments.subList(2, segments.size());

        if (DOCUMENTATION_GROUP.equals(group)) {
            // A documentation/<group> repo is mirrored only with a known type group plus at least
            // one more segment; "acme/documentation/integration" alone is standalone.
            boolean mirrored = rest.size() >= 2 && MIRRORED_GROUPS.contains(rest.get(0));
            String documentedPath = "/" + String.join("/", segments);
            if (!mirrored) {
                // Standalone documentation repos: the second segment is the layout marker itself.
                String project = String.join("-", rest);
                if (PLATFORM_TENANT.equals(tenant) && project.startsWith(PLATFORM_TENANT + "-")) {
                    // "klok/documentation/klok-quarkus-datamodeling" gives project
                    // "quarkus-datamodeling" and docId "klok-quarkus-datamodeling"; other tenants
                    // keep the prefix.
                    project = project.substring((PLATFORM_TENANT + "-").length());
                }
                Scope scope = scopeOf(prepend(tenant, rest), true);
                return identity(tenant, documentedPath, documentedPath,
                        slug(tenant + "-" + project), scope, true);
            }
            // Mirrored: documentation/<group>/<path…> documents the source repo <tenant>/<group>/<path…>.
            Scope scope = scopeOf(prepend(tenant, rest), false);
            // "acme/documentation/integration/x" maps back to source "/acme/integration/x" with
            // docId "acme-integration-x".
            String sourcePath = "/" + tenant + "/" + String.join("/", rest);
            String docId = slug(tenant + "-" + String.join("-", rest));
            return identity(tenant, sourcePath, documentedPath, docId, scope, false);
        }

        // Everything else documents at its mirrored path.
        Scope scope = scopeOf(segments, false);
        String documentedPath = "/" + String.join("/", segments);
        // "acme/application/sales/orders" documents at
        // "/acme/documentation/application/sales/orders" with docId
        // "acme-application-sales-orders".
        String docsPath = "/" + tenant + "/" + DOCUMENTATION_GROUP + "/" + String.join("/", segments.subList(1, segments.size()));
        return identity(tenant, documentedPath, docsPath, slug(String.join("-", segments)), scope, false);
    }

    private static List<String> prepend(String head, List<String> tail) {
        return Stream.concat(Stream.of(head), tail.stream()).collect(Collectors.toList());
    }

    private static DocsIdentity identity(String tenant, String sourceRepoPath, String docsRepoPath,
                                         String docId, Scope scope, boolean standalone) {
        String prefix = tenant + "-";
        // When slugging changed the tenant (e.g. a tenant containing '_'), the prefix does not
        // match and the suffix is the whole docId.
        String suffix = docId.startsWith(prefix) ? docId.substring(prefix.length()) : docId;
        return new DocsIdentity(tenant, sourceRepoPath, docsRepoPath, docId, suffix,
                scope.scope(), scope.domain(), scope.system(), standalone, scope.legacyPath());
    }

    /** Checks the docId format: lowercase slug with at least one inner '-', max length. */
    public static boolean isValidDocId(String docId) {
        // Requires a '-' with an alphanumeric on each side, so "acme" and "-acme" fail while
        // "acme-x" passes; any uppercase letter fails.
        return docId != null
                && docId.length() <= DOC_ID_MAX_LENGTH
                && docId.matches("^[a-z0-9][a-z0-9-]*-[a-z0-9][a-z0-9-]*$");
    }
}
