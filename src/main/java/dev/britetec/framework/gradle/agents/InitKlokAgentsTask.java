package dev.britetec.framework.gradle.agents;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.TaskAction;

/**
 * Installs the Klok agent instructions:
 *
 * <ol>
 *   <li>writes {@code KLOK-AGENTS.md} at the project root (full rules, owned file);</li>
 *   <li>injects a one-line pointer row into infiltrated files (coexists above a
 *       tool's own rules — see {@link KlokAgentFiles});</li>
 *   <li>installs or rewrites the managed skill copies;</li>
 *   <li>rewrites a file only when its content changed.</li>
 * </ol>
 *
 * Never cacheable and never up to date; re-runs converge cheaply through per-file
 * content comparison.
 */
public abstract class InitKlokAgentsTask extends DefaultTask {

    /**
     * With both predicates false, Gradle runs the action on every invocation. Re-runs stay cheap
     * because each file is compared by content, not because Gradle skips work.
     */
    public InitKlokAgentsTask() {
        // Always run the install: no up-to-date check, no build cache.
        getOutputs().upToDateWhen(task -> false);
        getOutputs().cacheIf(task -> false);
    }

    /** Project root. */
    @Internal
    public abstract DirectoryProperty getTargetDir();

    @Input
    public abstract Property<String> getProjectType();

    /** Comma-separated harness selection (see {@link KlokAgentFiles#TOOLS}), or empty / {@code all} for all. */
    @Input
    public abstract Property<String> getTools();

    @Input
    public abstract Property<Boolean> getWithSkills();

    @Input
    public abstract Property<Boolean> getDryRun();

    /** Endpoint serving the assets-suite zip. */
    @Input
    public abstract Property<String> getZipUrl();

    /** When set ({@code klokAgentsAssetsDir}), assets are read from this directory. */
    @Input @Optional
    public abstract Property<String> getAssetsDir();

    /** Download cache for the fetched zip. */
    @Internal
    public abstract DirectoryProperty getCacheDir();

    /** Optional auth header name for the zip download. */
    @Input @Optional
    public abstract Property<String> getAuthHeader();

    /**
     * Unlike the header name, the value is not a task input, so it takes no part in input
     * snapshots.
     */
    @Internal
    public abstract Property<String> getAuthValue();

    @TaskAction
    public void install() throws IOException {
        KlokAgentAssets assets = loadAssets();
        String type = getProjectType().get();
        if (!KlokAgentAssets.PROJECT_TYPES.contains(type)) {
            throw new GradleException("Unknown project type '" + type + "'. Known: "
                    + KlokAgentAssets.PROJECT_TYPES);
        }
        Set<String> tools = parseTools(getTools().get());
        Path dir = getTargetDir().get().getAsFile().toPath();

        List<KlokAgentFiles.Change> changes = new KlokAgentFiles(assets).install(
                dir, type, tools, getWithSkills().get(), getDryRun().get());

        // UNCHANGED files log at info level, so the default output lists only files that changed.
        // The summary still counts all four actions.
        int created = 0, updated = 0, unchanged = 0, removed = 0;
        for (KlokAgentFiles.Change change : changes) {
            // Every change path is resolved under dir, so relativize gives short paths such as
            // "CLAUDE.md" or ".claude/skills/<name>/SKILL.md".
            String rel = dir.relativize(change.path()).toString();
            switch (change.action()) {
                case CREATED -> { created++; getLogger().lifecycle("created   {}", rel); }
                case UPDATED -> { updated++; getLogger().lifecycle("updated   {}", rel); }
                case UNCHANGED -> { unchanged++; getLogger().info("unchanged {}", rel); }
                case REMOVED -> {
                    removed++;
                    getLogger().lifecycle("removed   {}  ({})", rel, change.reason());
                }
            }
        }
        getLogger().lifecycle(
                "[KlokPlugin] Agent instructions {} (assets {}): {} created, {} updated, "
                        + "{} unchanged, {} removed (project type {})",
                getDryRun().get() ? "dry run" : "installed",
                assets.version(), created, updated, unchanged, removed, type);
    }

    private KlokAgentAssets loadAssets() throws IOException {
        // A blank assets directory counts as unset and falls through to the zip download. A
        // non-blank one always wins over the URL.
        boolean hasLocal = getAssetsDir().isPresent() && !getAssetsDir().get().isBlank();
        if (hasLocal) {
            // A relative directory is taken from the project's directory.
            Path dir = getProject().file(getAssetsDir().get()).toPath();
            getLogger().lifecycle("[KlokPlugin] Agent assets from local directory {}", dir);
            // "local" is neither blank nor "catalog", so a local directory always reports version
            // "local" and its VERSION file is ignored.
            return KlokAgentAssets.load(dir, "local");
        }
        Path cache = getCacheDir().get().getAsFile().toPath();
        String zipUrl = getZipUrl().get();
        try {
            getLogger().lifecycle("[KlokPlugin] Agent assets from catalog zip {}", zipUrl);
            return KlokAgentAssets.downloadZip(zipUrl, cache,
                    getAuthHeader().getOrNull(), getAuthValue().getOrNull());
        } catch (IOException e) {
            // Only I/O failures are rewrapped with the local-checkout hint. The cause is kept as
            // the exception chain.
            throw new GradleException("Could not fetch the agent instruction zip (" + zipUrl
                    + "): " + e.getMessage()
                    + ". Use -PklokAgentsAssetsDir=<path to packages/cli/assets/agents>"
                    + " to work from a local checkout.", e);
        }
    }

    /**
     * Null, blank or exactly "all" (after trimming) selects every harness. "all" counts only as
     * the whole value, so "claude,all" fails on the unknown harness 'all'.
     */
    static Set<String> parseTools(String value) {
        if (value == null || value.isBlank() || "all".equals(value.trim())) {
            return new LinkedHashSet<>(KlokAgentFiles.TOOLS);
        }
        Set<String> tools = new LinkedHashSet<>();
        // Empty items are skipped and duplicates collapse in first-seen order: " codex,
        // ,claude,codex" gives [codex, claude]. A value of "," yields an empty set, leaving only
        // the rules file and AGENTS.md.
        for (String tool : value.split(",")) {
            String t = tool.trim();
            if (t.isEmpty()) continue;
            if (!KlokAgentFiles.TOOLS.contains(t)) {
                throw new GradleException("Unknown harness '" + t + "'. Known: "
                        + KlokAgentFiles.TOOLS);
            }
            tools.add(t);
        }
        return tools;
    }
}
