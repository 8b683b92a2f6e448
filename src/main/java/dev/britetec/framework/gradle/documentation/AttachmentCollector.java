package dev.britetec.framework.gradle.documentation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Finds the docu-repo attachments of a project: predictable artifacts the build already emits plus,
 * optionally, schema trees — read as bytes, never parsed.
 *
 * <ul>
 *   <li><b>OpenAPI</b> — an explicitly declared spec wins; otherwise the generally recognised
 *       locations are probed ({@code build/openapi/}, {@code src/main/resources/META-INF/},
 *       {@code openapi/}), first hit only.</li>
 *   <li><b>Metadata</b> — {@code README.md}, the project / template descriptors
 *       ({@code klok-*-project.json}, {@code klok-template.json}) and
 *       {@code klok-docs/solution.meta.json}.</li>
 *   <li><b>Schema trees</b> — {@code schema-definition-xsd/**} ({@code .xsd}) and
 *       {@code schema-definition-avro/**} ({@code .avsc}). They are included <em>only when the trees
 *       are actually there</em> — a project without them is entirely unaffected.</li>
 * </ul>
 *
 * <p>Files over {@link #MAX_FILE_BYTES} are not attached but reported as skipped.</p>
 *
 * <p>Given the same project directory state, the result is identical; list order is stable
 * (first-hit order, trees sorted by path).</p>
 */
public final class AttachmentCollector {

    public static final String KIND_OPENAPI = "openapi";
    public static final String KIND_README = "readme";
    public static final String KIND_XSD = "xsd";
    public static final String KIND_AVRO = "avro";
    public static final String KIND_PROJECT_METADATA = "project-metadata";

    /** {@code klok-docs/solution.meta.json} — shipped whenever the file exists. */
    public static final String KIND_SOLUTION_META = "solution-meta";

    /** First-hit candidates for undeclared OpenAPI specs, in priority order (json before yaml). */
    private static final List<String> OPENAPI_CANDIDATES = List.of(
            "build/openapi/openapi.json",
            "build/openapi/openapi.yaml",
            "build/openapi/openapi.yml",
            "src/main/resources/META-INF/openapi.json",
            "src/main/resources/META-INF/openapi.yaml",
            "src/main/resources/META-INF/openapi.yml",
            "openapi/openapi.json",
            "openapi/openapi.yaml",
            "openapi/openapi.yml");

    /** Project descriptors attached when present. */
    private static final List<String> METADATA_CANDIDATES = List.of(
            "klok-system-project.json",
            "klok-datamodel-project.json",
            "klok-documented-project.json",
            "klok-template.json");

    /** Per-file size gate (2 MiB); larger files are skipped with a reason. */
    public static final long MAX_FILE_BYTES = 2L * 1024 * 1024;

    /**
     * @param kind one of {@link #KIND_OPENAPI}, {@link #KIND_README}, {@link #KIND_XSD},
     *             {@link #KIND_AVRO}, {@link #KIND_PROJECT_METADATA}, {@link #KIND_SOLUTION_META}
     */
    public record Attachment(String kind, PayloadFile file) {
    }

    public record Result(List<Attachment> attachments, List<String> skipped) {
    }

    private AttachmentCollector() {
    }

    /**
     * @param explicitOpenApiSpec the explicitly declared spec path, or {@code null} / blank when
     *                            the candidate probe has to decide
     */
    public static Result collect(Path projectDir, String explicitOpenApiSpec) {
        List<Attachment> attachments = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        // Guards by project-relative path, so a file reached twice ships once and keeps the first
        // kind assigned to it. An explicit spec that is also README.md is one such case; a tree
        // file already attached is another.
        Set<String> seen = new LinkedHashSet<>();

        // OpenAPI — one spec per project
        if (explicitOpenApiSpec == null || explicitOpenApiSpec.isBlank()) {
            for (String candidate : OPENAPI_CANDIDATES) {
                Path path = projectDir.resolve(candidate);
                if (Files.isRegularFile(path)) {
                    // The break fires on the first existing file even when add skips it as
                    // oversized, so lower-priority candidates are then not tried.
                    add(projectDir, path, KIND_OPENAPI, attachments, skipped, seen);
                    break;
                }
            }
        } else {
            // A declared spec that does not exist adds nothing and does not fall back to the
            // candidate probe.
            add(projectDir, projectDir.resolve(explicitOpenApiSpec), KIND_OPENAPI, attachments, skipped, seen);
        }

        // Documentation entry point + project identity descriptors
        add(projectDir, projectDir.resolve("README.md"), KIND_README, attachments, skipped, seen);
        for (String candidate : METADATA_CANDIDATES) {
            add(projectDir, projectDir.resolve(candidate), KIND_PROJECT_METADATA, attachments, skipped, seen);
        }

        // Solution meta file — ships when the project documents its solution
        add(projectDir, projectDir.resolve("klok-docs/solution.meta.json"), KIND_SOLUTION_META, attachments, skipped, seen);

        // Schema trees — presence-gated
        addTree(projectDir, projectDir.resolve("schema-definition-xsd"), ".xsd", KIND_XSD, attachments, skipped, seen);
        addTree(projectDir, projectDir.resolve("schema-definition-avro"), ".avsc", KIND_AVRO, attachments, skipped, seen);

        // Both lists are immutable copies. Order is OpenAPI, README, descriptors in list order,
        // solution meta, then XSD, then Avro.
        return new Result(List.copyOf(attachments), List.copyOf(skipped));
    }

    /**
     * Walks the whole subtree recursively and matches files by name suffix only, case-sensitively;
     * e.g. "types.XSD" is ignored for ".xsd".
     */
    private static void addTree(
            Path projectDir,
            Path root,
            String suffix,
            String kind,
            List<Attachment> attachments,
            List<String> skipped,
            Set<String> seen) {
        // A missing tree, or a plain file at that name, contributes nothing.
        if (!Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(suffix))
                    .sorted(Comparator.comparing(Path::toString))
                    .forEach(path -> add(projectDir, path, kind, attachments, skipped, seen));
        } catch (IOException e) {
            // Unlike a single unreadable file, a failure to walk the tree aborts the whole
            // collection.
            throw new UncheckedIOException("Could not read " + root, e);
        }
    }

    /**
     * Attaches one file if it is a regular file, not yet seen and within the size limit. A missing
     * file returns silently; otherwise a skip reason is recorded.
     */
    private static void add(
            Path projectDir,
            Path path,
            String kind,
            List<Attachment> attachments,
            List<String> skipped,
            Set<String> seen) {
        if (!Files.isRegularFile(path)) {
            return;
        }
        // Backslashes become '/' so the seen key and the shipped path are the same on every
        // platform.
        String relative = projectDir.relativize(path).toString().replace('\\', '/');
        // The path is marked seen before the size check, so an oversized file is reported at most
        // once even if it is reached again.
        if (!seen.add(relative)) {
            return;
        }
        // Size gate: oversized artifacts are skipped with an actionable reason instead
        // of inflating every emitted payload.
        try {
            // Exactly 2 MiB (2097152 bytes) is still accepted; only larger files are skipped.
            long size = Files.size(path);
            if (size > MAX_FILE_BYTES) {
                skipped.add(relative + " (" + size + " bytes, larger than the " + MAX_FILE_BYTES + " byte limit)");
                return;
            }
        } catch (IOException e) {
            // A read failure is recorded as a skip and never thrown.
            skipped.add(relative + " (could not be read: " + e.getMessage() + ")");
            return;
        }
        attachments.add(new Attachment(kind, PayloadFile.of(relative, path)));
    }
}
