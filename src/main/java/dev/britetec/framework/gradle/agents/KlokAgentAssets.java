/*
 * Loads the instruction suite (a shared workspace text, one section per project type, and named
 * skills) into an unmodifiable value, either straight from a directory or by downloading a zip.
 * The zip path runs open, then extractZip into a cache folder, then load on that folder, so both
 * sources go through the same file layout and version rules. When no usable version is given or
 * found, the version is the string "catalog".
 */
package dev.britetec.framework.gradle.agents;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The assets-suite files: workspace rules, one section per project type, and skills.
 *
 * <p>Two sources, one shape:</p>
 * <ul>
 *   <li>{@link #load(Path, String)} — a local directory holding the files.</li>
 *   <li>{@link #downloadZip(String, Path, String, String)} — the dependency catalog zip.</li>
 * </ul>
 */
public final class KlokAgentAssets {

    /**
     * load reads one AGENTS.<type>.md per entry here and Files.readString throws if any is absent,
     * so adding a type means shipping its file too.
     */
    public static final List<String> PROJECT_TYPES = List.of(
            "integration", "datamodel", "documentation", "application", "framework");

    /** Default catalog zip endpoint. */
    public static final String DEFAULT_ZIP_URL =
            "https://git.vendor.example/vendor/framework/gradle-dependency-catalog/-/raw/main/"
                    + "agents.zip?ref_type=heads";

    public record Skill(String name, String content) {}

    private final String version;
    private final String workspace;
    private final Map<String, String> projectSections;
    private final List<Skill> skills;

    public KlokAgentAssets(String version, String workspace,
                           Map<String, String> projectSections, List<Skill> skills) {
        this.version = version;
        this.workspace = workspace;
        // Map.copyOf and List.copyOf reject null keys, values or elements and yield unmodifiable
        // collections, so later changes to the caller's map or list cannot show through and
        // skills() can return the list as is.
        this.projectSections = Map.copyOf(projectSections);
        this.skills = List.copyOf(skills);
    }

    public String version() { return version; }

    public String workspace() { return workspace; }

    public String projectSection(String projectType) {
        // An unknown type is reported as IllegalArgumentException instead of handing null to
        // callers that concatenate the section.
        String section = projectSections.get(projectType);
        if (section == null) {
            throw new IllegalArgumentException("Unknown project type '" + projectType
                    + "'. Known: " + PROJECT_TYPES);
        }
        return section;
    }

    public List<Skill> skills() { return skills; }

    /**
     * Reads the suite from {@code dir} (expects {@code AGENTS.workspace.md} and
     * {@code AGENTS.<type>.md}; {@code VERSION} and {@code skills/} are optional).
     */
    public static KlokAgentAssets load(Path dir, String fallbackVersion) throws IOException {
        String workspace = Files.readString(dir.resolve("AGENTS.workspace.md"), StandardCharsets.UTF_8);
        Map<String, String> sections = new LinkedHashMap<>();
        for (String type : PROJECT_TYPES) {
            sections.put(type, Files.readString(dir.resolve("AGENTS." + type + ".md"), StandardCharsets.UTF_8));
        }
        List<Skill> skills = new ArrayList<>();
        Path skillsDir = dir.resolve("skills");
        if (Files.isDirectory(skillsDir)) {
            try (Stream<Path> entries = Files.list(skillsDir)) {
                // Only subdirectories count, in sorted path order so the skill list is stable
                // between runs; the folder name becomes the skill name and a folder without a
                // regular SKILL.md is skipped.
                for (Path skillDir : entries.filter(Files::isDirectory).sorted().toList()) {
                    Path skillFile = skillDir.resolve("SKILL.md");
                    if (Files.isRegularFile(skillFile)) {
                        skills.add(new Skill(skillDir.getFileName().toString(),
                                Files.readString(skillFile, StandardCharsets.UTF_8)));
                    }
                }
            }
        }
        // A real fallback such as "local" wins over the VERSION file; only a null, blank or
        // "catalog" fallback consults it, and a blank file leaves the fallback, which then ends as
        // "catalog" if still null or blank.
        String resolved = fallbackVersion;
        Path versionFile = dir.resolve("VERSION");
        if ((resolved == null || resolved.isBlank() || "catalog".equals(resolved))
                && Files.isRegularFile(versionFile)) {
            String fromFile = Files.readString(versionFile, StandardCharsets.UTF_8).trim();
            if (!fromFile.isBlank()) resolved = fromFile;
        }
        return new KlokAgentAssets(resolved != null && !resolved.isBlank() ? resolved : "catalog",
                workspace, sections, skills);
    }

    /** Downloads the catalog zip, extracts it under {@code cacheDir}, and loads it. */
    public static KlokAgentAssets downloadZip(String zipUrl, Path cacheDir,
                                              String authHeader, String authValue) throws IOException {
        // Each call overwrites catalog/klok-agents.zip and rebuilds catalog/agents from scratch,
        // so nothing from an earlier download survives.
        Path zipCache = cacheDir.resolve("catalog");
        Path zipFile = zipCache.resolve("klok-agents.zip");
        Path assetsDir = zipCache.resolve("agents");
        Files.createDirectories(zipCache);

        // If open throws on a non-200 status, nothing is written and the previous zip stays in
        // place.
        try (InputStream in = open(zipUrl, authHeader, authValue)) {
            Files.copy(in, zipFile, StandardCopyOption.REPLACE_EXISTING);
        }
        // Clearing first keeps files removed from the zip from lingering in the loaded folder.
        if (Files.exists(assetsDir)) {
            deleteRecursively(assetsDir);
        }
        Files.createDirectories(assetsDir);
        try (InputStream in = Files.newInputStream(zipFile)) {
            extractZip(in, assetsDir);
        }
        return load(assetsDir, "catalog");
    }

    /** Extracts all file entries into {@code target}, stripping a leading {@code agents/} folder. */
    static void extractZip(InputStream zip, Path target) throws IOException {
        // Counts only entries actually written, so a zip holding only directories or blank names
        // fails below.
        int files = 0;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String name = entry.getName().replace('\\', '/');
                // Stripping the prefix lets both zip layouts map alike: "agents/skills/x/SKILL.md"
                // and "skills/x/SKILL.md" both land at skills/x/SKILL.md.
                if (name.startsWith("agents/")) {
                    name = name.substring("agents/".length());
                }
                if (name.isBlank() || name.endsWith("/")) continue;
                Path out = target.resolve(name).normalize();
                // An entry like "../x" normalizes to a path outside target and aborts the whole
                // extraction with an IOException.
                if (!out.startsWith(target)) {
                    throw new IOException("Refusing to extract outside the target directory: "
                            + entry.getName());
                }
                Files.createDirectories(out.getParent());
                // ZipInputStream yields only the current entry's bytes here, so each copy stops at
                // that entry's end.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                files++;
            }
        }
        if (files == 0) {
            throw new IOException("The catalog zip contains no agent files");
        }
    }

    private static void deleteRecursively(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order visits children before their parents, since a directory can only be
            // deleted once empty.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /** GET with optional auth header and redirects; fails on any status other than 200. */
    static InputStream open(String url, String authHeader, String authValue) throws IOException {
        URL target = URI.create(url).toURL();
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setRequestMethod("GET");
        // Timeouts are in milliseconds: 15 seconds to connect, 60 seconds between reads.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setInstanceFollowRedirects(true);
        // The header is sent only when both a name and a non-blank value are given.
        if (authHeader != null && authValue != null && !authValue.isBlank()) {
            connection.setRequestProperty(authHeader, authValue);
        }
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // Statuses 401 and 403 get a hint about where to configure the token.
            throw new IOException("GET " + url + " failed with HTTP " + code
                    + (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN
                    ? " (set klokGitAuthToken in ~/.gradle/gradle.properties or GITLAB_TOKEN)" : ""));
        }
        return connection.getInputStream();
    }
}
