package dev.britetec.framework.gradle.agents;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * File-layout logic of the agent install: the ownership markers, the infiltration
 * (merge) of the one-line pointer row, the per-harness file layout, skill placement,
 * and the install algorithm.
 *
 * <p>Free of Gradle and network access: every path is resolved against the target
 * directory passed in.</p>
 */
public final class KlokAgentFiles {

    /** Accepted harness selectors. */
    public static final List<String> TOOLS = List.of(
            "claude", "codex", "opencode", "cursor", "gemini",
            "antigravity", "cline", "copilot");

    /** Target name of the full-rules file owned by this tool. */
    public static final String RULES_FILE = "KLOK-AGENTS.md";

    /** Marker opening a self-owned tool file (refreshed on install). */
    public static final String FILE_START = "<!-- klok-agents:file";
    /** Marker opening an infiltrated pointer row (line-scoped). */
    public static final String ROW_START = "<!-- klok-agents:row";
    /** Prefix of the older, block-scoped markers (removed on install). */
    public static final String LEGACY_START = "<!-- klok-agents:start";
    public static final String LEGACY_END = "<!-- klok-agents:end -->";

    /**
     * The lazy match pairs each start with the nearest end, so two blocks never swallow the text
     * between them. The newline after the end marker is removed too.
     */
    private static final Pattern LEGACY_BLOCK = Pattern.compile(
            "<!-- klok-agents:start[^>]*-->[\\s\\S]*?<!-- klok-agents:end -->\\n?");
    /**
     * This matches the whole line holding the marker plus its newline. Any text sharing that line
     * is replaced along with it.
     */
    private static final Pattern ROW = Pattern.compile(
            "(?m)^.*<!-- klok-agents:row[^>]*-->.*(?:\\n|$)");
    /**
     * Front matter must start at the very first character, and its closing "---" must be followed
     * by a newline.
     */
    private static final Pattern FRONT_MATTER = Pattern.compile("\\A---\\n[\\s\\S]*?\\n---\\n");

    private final KlokAgentAssets assets;

    public enum Action { CREATED, UPDATED, UNCHANGED, REMOVED }

    /** One processed file; {@code reason} is informational (files removed by pruning). */
    public record Change(Path path, Action action, String reason) {}

    /** A self-owned pointer file: relative path plus content. */
    public record Owned(String relPath, String content) {}

    public KlokAgentFiles(KlokAgentAssets assets) {
        this.assets = assets;
    }

    // ── Markers ─────────────────────────────────────────────────────────────

    /** Pointer row put into files shared with a tool/team. */
    public String pointerRow(String target) {
        // The row ends in a newline, so it can be prepended directly. Because it embeds the assets
        // version, a new version rewrites every row file as UPDATED.
        return "@" + target + " — read `" + target
                + "` (Klok platform and repository rules) before doing anything else."
                + " <!-- klok-agents:row target=" + target
                + " klok-cli=" + assets.version() + " -->\n";
    }

    /** Provenance header written into a self-owned file. */
    public String fileHeader(String template) {
        return "<!-- klok-agents:file template=" + template
                + " klok-cli=" + assets.version() + " -->";
    }

    /**
     * Any of the three markers counts as owned. Null (a missing file) never does.
     */
    public static boolean isKlokOwned(String text) {
        return text != null && (text.contains(FILE_START)
                || text.contains(ROW_START)
                || text.contains(LEGACY_START));
    }

    public static boolean hasManagedRow(String text) {
        return text != null && ROW.matcher(text).find();
    }

    /**
     * Merges {@code row} into a shared file. Legacy marker blocks are dropped; an
     * existing managed row is refreshed in place; otherwise the row is put on top and
     * the rest is kept (leading blank lines removed).
     */
    public static String mergePointerRow(String existing, String row) {
        // A missing or blank file gets just the row, and any whitespace it held is dropped.
        if (existing == null || existing.isBlank()) {
            return row;
        }
        // Legacy blocks are removed before the row search. A file with only a legacy block
        // therefore gets the row on top, not in the block's place.
        String withoutLegacy = LEGACY_BLOCK.matcher(existing).replaceAll("");
        Matcher matcher = ROW.matcher(withoutLegacy);
        if (matcher.find()) {
            // Only the first managed row is refreshed; later rows stay as they are.
            // quoteReplacement keeps a "$" or "\" in the version from being read as a group
            // reference.
            return matcher.replaceFirst(Matcher.quoteReplacement(row));
        }
        String rest = withoutLegacy.replaceAll("\\A\\n+", "");
        // Example: "\n\n# Team\n" becomes row + "\n# Team\n", a blank line apart, since the row
        // already ends in a newline. If only legacy blocks were present, the result is the row
        // alone.
        return rest.isBlank() ? row : row + "\n" + rest;
    }

    // ── Rendering ───────────────────────────────────────────────────────────

    /** Full rules content for {@value #RULES_FILE}. */
    public String renderRules(String projectType) {
        // Stripping both parts gives exactly one blank line between workspace and section, plus
        // one trailing newline.
        return assets.workspace().strip() + "\n\n"
                + assets.projectSection(projectType).strip() + "\n";
    }

    public String rulesFile(String projectType) {
        return fileHeader("rules-" + projectType) + "\n"
                + renderRules(projectType).strip() + "\n";
    }

    // ── Harness layout ──────────────────────────────────────────────────────

    /** Files that get the infiltrated {@value #RULES_FILE} pointer, per selection. */
    public static List<String> rowFiles(Set<String> tools) {
        List<String> files = new ArrayList<>();
        // AGENTS.md always gets the row, even for an empty tool set.
        files.add("AGENTS.md");
        if (tools.contains("claude")) files.add("CLAUDE.md");
        if (tools.contains("gemini")) files.add("GEMINI.md");
        if (tools.contains("cursor")) files.add(".cursorrules");
        if (tools.contains("cline")) files.add(".clinerules");
        if (tools.contains("copilot")) files.add(".github/copilot-instructions.md");
        return files;
    }

    /**
     * Self-owned pointer files for Cursor's rules directory and Antigravity's rules
     * directory, each claiming only its own path.
     */
    public List<Owned> ownedPointerFiles(Set<String> tools) {
        List<Owned> files = new ArrayList<>();
        String body = "Read `" + RULES_FILE + "` in the root of this directory before doing"
                + " anything else. It holds the Klok platform and repository rules; this"
                + " file only points to it.\n\n@" + RULES_FILE;
        if (tools.contains("cursor")) {
            files.add(new Owned(".cursor/rules/klok-agents.mdc",
                    "---\ndescription: Klok platform and repository rules ("
                            + RULES_FILE + " is the single source)\nalwaysApply: true\n---\n"
                            + fileHeader("pointer-cursor") + "\n" + body + "\n"));
        }
        if (tools.contains("antigravity")) {
            files.add(new Owned(".agents/rules/klok-agents.md",
                    fileHeader("pointer-antigravity") + "\n" + body + "\n"));
        }
        return files;
    }

    /** Skill destination directories; ancestor dirs are ensured by the write itself. */
    static List<String> skillDirs(Set<String> tools) {
        // The set collapses .agents/skills when codex, opencode and antigravity overlap. Insertion
        // order fixes the write order.
        Set<String> dirs = new LinkedHashSet<>();
        if (tools.contains("claude")) dirs.add(".claude/skills");
        if (tools.contains("codex")
                || tools.contains("opencode")
                || tools.contains("antigravity")) {
            dirs.add(".agents/skills");
        }
        return new ArrayList<>(dirs);
    }

    /** SKILL.md content with the ownership header right after the frontmatter. */
    public String skillFile(KlokAgentAssets.Skill skill) {
        String header = fileHeader("skill-" + skill.name());
        String text = skill.content().strip();
        Matcher matcher = FRONT_MATTER.matcher(text);
        if (!matcher.find()) {
            return header + "\n" + text + "\n";
        }
        // Example: "---\nname: x\n---\n\nBody" becomes "---\nname: x\n---\n" + header +
        // "\nBody\n". Text not starting with "---\n" gets the header on top instead.
        String body = text.substring(matcher.end()).replaceAll("\\A\\n+", "");
        return matcher.group() + header + "\n" + body + "\n";
    }

    // ── Install algorithm ───────────────────────────────────────────────────

    /**
     * Installs everything and returns the per-file changes. A file is written only
     * when its content differs, so re-running is idempotent.
     */
    public List<Change> install(Path dir, String projectType, Set<String> tools,
                                boolean withSkills, boolean dryRun) throws IOException {
        List<Change> changes = new ArrayList<>();

        // The repository rules file of this tool.
        changes.add(writeOwned(dir.resolve(RULES_FILE), rulesFile(projectType), dryRun));

        // Infiltrate the pointer row into the shared files.
        String row = pointerRow(RULES_FILE);
        for (String rel : rowFiles(tools)) {
            changes.add(writeRow(dir.resolve(rel), row, dryRun));
        }
        for (Owned owned : ownedPointerFiles(tools)) {
            changes.add(writeOwned(dir.resolve(owned.relPath()), owned.content(), dryRun));
        }

        // Skills: remove retired managed ones, then write the shipped set.
        if (withSkills) {
            // Pruning runs first and removes only names outside the shipped set, so nothing
            // written in this run is deleted. Each skill is then written once per selected
            // directory.
            List<Path> absDirs = skillDirs(tools).stream().map(dir::resolve).toList();
            changes.addAll(pruneSkills(absDirs, dryRun));
            for (Path skillDir : absDirs) {
                for (KlokAgentAssets.Skill skill : assets.skills()) {
                    Path file = skillDir.resolve(skill.name()).resolve("SKILL.md");
                    Action action = writeFile(file, skillFile(skill), dryRun);
                    changes.add(new Change(file, action, null));
                }
            }
        }
        return changes;
    }

    /**
     * Deletes {@code klok-*} skill dirs no longer shipped by this version — only the
     * {@code klok-} namespace and only files carrying the ownership marker, so manual
     * work or third-party skills are never touched.
     */
    public List<Change> pruneSkills(List<Path> absSkillDirs, boolean dryRun) throws IOException {
        Set<String> current = new LinkedHashSet<>();
        for (KlokAgentAssets.Skill skill : assets.skills()) {
            current.add(skill.name());
        }
        List<Change> changes = new ArrayList<>();
        for (Path skillDir : absSkillDirs) {
            if (!Files.isDirectory(skillDir)) continue;
            List<Path> entries;
            try (Stream<Path> list = Files.list(skillDir)) {
                entries = list.filter(Files::isDirectory).sorted().toList();
            }
            for (Path dir : entries) {
                String name = dir.getFileName().toString();
                // Directories without the klok- prefix, or still shipped, are kept. So is one
                // whose SKILL.md is missing or carries no marker.
                if (!name.startsWith("klok-") || current.contains(name)) continue;
                Path skillFile = dir.resolve("SKILL.md");
                if (!isKlokOwned(readIfExists(skillFile))) continue;
                if (!dryRun) {
                    deleteRecursively(dir);
                }
                // The whole directory goes, but the SKILL.md path is reported. A dry run reports
                // the removal without deleting anything.
                changes.add(new Change(skillFile, Action.REMOVED,
                        "no longer shipped by this version"));
            }
        }
        return changes;
    }

    // ── File helpers ────────────────────────────────────────────────────────

    private static Change writeOwned(Path file, String content, boolean dryRun) throws IOException {
        return new Change(file, writeFile(file, content, dryRun), null);
    }

    private static Change writeRow(Path file, String row, boolean dryRun) throws IOException {
        return new Change(file, writeFile(file, mergePointerRow(readIfExists(file), row), dryRun), null);
    }

    private static Action writeFile(Path file, String content, boolean dryRun) throws IOException {
        String existing = readIfExists(file);
        // Comparison is on the exact string, so a line-ending difference alone (CRLF against LF)
        // counts as an update.
        if (content.equals(existing)) {
            return Action.UNCHANGED;
        }
        if (!dryRun) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, content, StandardCharsets.UTF_8);
        }
        // A dry run returns the same action a real run would, without touching the disk.
        return existing == null ? Action.CREATED : Action.UPDATED;
    }

    private static void deleteRecursively(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    private static String readIfExists(Path file) throws IOException {
        // Non-regular paths read as null, the same as a missing file.
        return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
    }
}
