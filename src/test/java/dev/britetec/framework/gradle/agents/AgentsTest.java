/*
 * Tests the agent-instruction tasks end to end and their file helpers directly. The end-to-end
 * tests write a small project with project() and run Gradle through Builds.run. Assets come either
 * from the example folder or from a zip that zip() builds and a local HTTP server serves. The
 * other tests call KlokAgentFiles, KlokAgentAssets and InitKlokAgentsTask without Gradle to check
 * pointer-row merging, skill headers, pruning, tool parsing and zip extraction. Every test gets a
 * fresh temporary folder, so no state is carried between tests.
 */
package dev.britetec.framework.gradle.agents;

import static dev.britetec.framework.gradle.Builds.read;
import static dev.britetec.framework.gradle.Builds.run;
import static dev.britetec.framework.gradle.Builds.url;
import static dev.britetec.framework.gradle.Builds.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.britetec.framework.gradle.Builds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.gradle.api.GradleException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** updateKlokAgents and the file rules it rests on. */
class AgentsTest {

    /** The example's assets folder: the files KlokAgentAssets.load reads. */
    private static final Path ASSETS = Path.of("example/agents").toAbsolutePath();

    /**
     * JUnit injects a new empty folder for each test, and it serves as the project folder.
     */
    @TempDir
    Path dir;

    /**
     * Writes a build script that applies the plugin, plus a hand-written AGENTS.md, so the tests
     * can see whether the pointer row is added above the team's text instead of replacing it.
     */
    private void project() {
        write(dir, "build.gradle", "apply plugin: 'dev.britetec.klok'\n",
                "AGENTS.md", "# Team rules\n\nBe kind.\n");
    }

    @Test
    void updateKlokAgentsInstallsTheInstructionsOnce() throws IOException {
        project();
        // The first run uses initKlokAgents and selects two tools.
        String first = run(dir, List.of("klokAgentsAssetsDir=" + ASSETS, "klokAgentsTools=claude,cursor"), "initKlokAgents");
        // AGENTS.md is the only file that already exists and that this run changes, so it matches
        // the one update; the five others are new.
        assertTrue(first.contains("5 created, 1 updated, 0 unchanged, 0 removed (project type application)"), first);
        assertTrue(read(dir.resolve("KLOK-AGENTS.md")).contains("## Rules for application projects"));
        String agents = read(dir.resolve("AGENTS.md"));
        // The pointer row goes on top, and the team's original text survives unchanged at the end
        // of the file.
        assertTrue(agents.startsWith("@KLOK-AGENTS.md — read `KLOK-AGENTS.md`") && agents.endsWith("\n# Team rules\n\nBe kind.\n"), agents);
        assertTrue(read(dir.resolve(".claude/skills/klok-route-review/SKILL.md"))
                .startsWith("---\nname: klok-route-review\n"));
        assertTrue(Files.isRegularFile(dir.resolve(".cursor/rules/klok-agents.mdc")));
        // Only the selected tools get files, so no GEMINI.md is written.
        assertFalse(Files.exists(dir.resolve("GEMINI.md")));

        // A relative assets folder is taken from the project's folder.
        Files.createSymbolicLink(dir.resolve("assets"), ASSETS);
        // The same selection is run again, this time through updateKlokAgents and a symlinked
        // relative folder; all six files already match, so nothing is rewritten.
        String second = run(dir, List.of("klokAgentsAssetsDir=assets", "klokAgentsTools=claude,cursor"), "updateKlokAgents");
        assertTrue(second.contains("0 created, 0 updated, 6 unchanged, 0 removed"), second);
    }

    @Test
    void aDryRunWritesNothingAndUnknownNamesFail() {
        project();
        // A dry run reports its plan but leaves the disk as it was, which the next two assertions
        // check.
        String dry = run(dir, List.of("klokAgentsAssetsDir=" + ASSETS, "klokAgentsDryRun=true"), "updateKlokAgents");
        assertTrue(dry.contains("dry run"), dry);
        assertFalse(Files.exists(dir.resolve("KLOK-AGENTS.md")));
        assertEquals("# Team rules\n\nBe kind.\n", read(dir.resolve("AGENTS.md")));

        // The error message for an unknown tool lists the known tool names.
        GradleException tool = assertThrows(GradleException.class,
                () -> run(dir, List.of("klokAgentsAssetsDir=" + ASSETS, "klokAgentsTools=vim"), "updateKlokAgents"));
        assertEquals("Unknown harness 'vim'. Known: " + KlokAgentFiles.TOOLS, tool.getMessage());
        // The type was given as "Mobile" but the message shows "mobile", so the type is
        // lower-cased before it is looked up.
        GradleException type = assertThrows(GradleException.class,
                () -> run(dir, List.of("klokAgentsAssetsDir=" + ASSETS, "klokAgentsType=Mobile"), "updateKlokAgents"));
        assertEquals("Unknown project type 'mobile'. Known: " + KlokAgentAssets.PROJECT_TYPES, type.getMessage());
    }

    @Test
    void theAssetsComeFromTheCatalogZip(@TempDir Path served) throws IOException {
        // The zip holds a workspace file, one file per project type and a VERSION file, all under
        // the agents/ folder.
        Files.write(served.resolve("agents.zip"), zip(Map.of(
                "agents/AGENTS.workspace.md", "# Workspace\n",
                "agents/AGENTS.integration.md", "## Integration\n", "agents/AGENTS.datamodel.md", "d",
                "agents/AGENTS.documentation.md", "d", "agents/AGENTS.application.md", "a",
                "agents/AGENTS.framework.md", "f", "agents/VERSION", "7.1\n")));
        // Builds.server serves the files in the served folder over HTTP.
        HttpServer server = Builds.server(served);
        try {
            project();
            // "klokAgentsTools=," selects no tools, so only KLOK-AGENTS.md (created) and AGENTS.md
            // (updated) are written. The upper-case type is accepted.
            String output = run(dir, List.of("klokAgentsZipUrl=" + url(server) + "/agents.zip", "klokAgentsTools=,",
                    "klokAgentsType=INTEGRATION", "klokGitAuthToken=glpat-1"), "updateKlokAgents");
            assertTrue(output.contains("(assets 7.1): 1 created, 1 updated"), output);
            // The expected file is a header naming the type's template and the zip's VERSION with
            // its newline trimmed, then the workspace text, a blank line and the integration text.
            assertEquals("<!-- klok-agents:file template=rules-integration klok-cli=7.1 -->\n# Workspace\n\n## Integration\n",
                    read(dir.resolve("KLOK-AGENTS.md")));

            // A zip that the server does not have produces a 404, and the build fails with that
            // status.
            GradleException missing = assertThrows(GradleException.class, () -> run(dir,
                    List.of("klokAgentsZipUrl=" + url(server) + "/none.zip"), "updateKlokAgents"));
            assertTrue(missing.getMessage().contains("failed with HTTP 404"), missing.getMessage());
        } finally {
            // The server is stopped in finally so that it does not outlive a failed assertion.
            server.stop(0);
        }
    }

    @Test
    void thePointerRowIsMergedOnTopAndRefreshedInPlace() {
        // These assets have version "2", no templates and no skills, which is enough for the
        // pointer-row helpers.
        KlokAgentFiles files = new KlokAgentFiles(new KlokAgentAssets("2", "w", Map.of(), List.of()));
        String row = files.pointerRow("KLOK-AGENTS.md");
        // With no existing file, the merge result is just the row.
        assertEquals(row, KlokAgentFiles.mergePointerRow(null, row));
        // Leading blank lines of the old content are dropped, and one blank line separates the row
        // from the content: row + "\n# Team\n".
        assertEquals(row + "\n# Team\n", KlokAgentFiles.mergePointerRow("\n\n# Team\n", row));
        // An older row, recognized by its marker comment, is replaced where it stands, and the
        // lines before and after it are kept.
        String old = "intro\n@KLOK-AGENTS.md stale <!-- klok-agents:row target=KLOK-AGENTS.md klok-cli=1 -->\nrest\n";
        assertEquals("intro\n" + row + "rest\n", KlokAgentFiles.mergePointerRow(old, row));
        // A legacy start/end block is removed together with everything inside it before the row is
        // put on top.
        String legacy = "<!-- klok-agents:start v=1 -->\nold rules\n<!-- klok-agents:end -->\n# Team\n";
        assertEquals(row + "\n# Team\n", KlokAgentFiles.mergePointerRow(legacy, row));
        // A legacy block that is the whole file leaves only the row.
        assertEquals(row, KlokAgentFiles.mergePointerRow("<!-- klok-agents:start -->x<!-- klok-agents:end -->", row));
    }

    @Test
    void theSkillHeaderGoesAfterTheFrontMatter() {
        KlokAgentFiles files = new KlokAgentFiles(new KlokAgentAssets("2", "w", Map.of(), List.of()));
        String header = "<!-- klok-agents:file template=skill-klok-a klok-cli=2 -->";
        // Front matter stays first and the header follows it. The blank line after the front
        // matter is dropped, and the body gets a trailing newline.
        assertEquals("---\nname: a\n---\n" + header + "\nBody\n",
                files.skillFile(new KlokAgentAssets.Skill("klok-a", "---\nname: a\n---\n\nBody")));
        // Without front matter the header comes first, and a body that already ends in a newline
        // does not get a second one.
        assertEquals(header + "\nBody\n", files.skillFile(new KlokAgentAssets.Skill("klok-a", "Body\n")));
    }

    @Test
    void pruningRemovesOnlyOwnedRetiredKlokSkills() throws IOException {
        // There are four cases: klok-old is generated and no longer in the assets, klok-mine has
        // no header, other is generated but lacks the klok- prefix, and klok-kept is still in the
        // assets.
        write(dir, "skills/klok-old/SKILL.md", "<!-- klok-agents:file template=skill-klok-old klok-cli=1 -->\n",
                "skills/klok-mine/SKILL.md", "hand written\n",
                "skills/other/SKILL.md", "<!-- klok-agents:file template=skill-other klok-cli=1 -->\n",
                "skills/klok-kept/SKILL.md", "<!-- klok-agents:file template=skill-klok-kept klok-cli=1 -->\n");
        KlokAgentFiles files = new KlokAgentFiles(new KlokAgentAssets("2", "w", Map.of(),
                List.of(new KlokAgentAssets.Skill("klok-kept", "k"))));

        // The dry run reports the one removal but deletes nothing.
        List<KlokAgentFiles.Change> dry = files.pruneSkills(List.of(dir.resolve("skills")), true);
        assertEquals(1, dry.size());
        assertTrue(Files.exists(dir.resolve("skills/klok-old")));
        // The real run deletes the whole klok-old folder, though the change it reports is the
        // SKILL.md path.
        List<KlokAgentFiles.Change> changes = files.pruneSkills(List.of(dir.resolve("skills")), false);
        assertEquals(List.of(dir.resolve("skills/klok-old/SKILL.md")), changes.stream().map(KlokAgentFiles.Change::path).toList());
        assertFalse(Files.exists(dir.resolve("skills/klok-old")));
        assertTrue(Files.exists(dir.resolve("skills/klok-mine")) && Files.exists(dir.resolve("skills/other"))
                && Files.exists(dir.resolve("skills/klok-kept")));
    }

    @Test
    void theToolSelectionIsParsed() {
        // "all", with spaces around it, selects every known tool.
        assertEquals(Set.copyOf(KlokAgentFiles.TOOLS), InitKlokAgentsTask.parseTools(" all "));
        // Blank names are skipped, the repeated codex is dropped, and the order in which names
        // first appear is kept.
        assertEquals(List.of("codex", "claude"), List.copyOf(InitKlokAgentsTask.parseTools(" codex, ,claude,codex")));
        assertTrue(InitKlokAgentsTask.parseTools(",").isEmpty());
        // "all" cannot be mixed with named tools.
        assertThrows(GradleException.class, () -> InitKlokAgentsTask.parseTools("claude,all"));
    }

    @Test
    void theZipIsExtractedBelowTheTargetOnly() throws IOException {
        // The leading agents/ folder is stripped from entry names, and an entry outside it, such
        // as VERSION, lands at the target's root.
        KlokAgentAssets.extractZip(new ByteArrayInputStream(zip(Map.of("agents/skills/a/SKILL.md", "s", "VERSION", "3"))), dir);
        assertEquals("s", read(dir.resolve("skills/a/SKILL.md")));
        assertEquals("3", read(dir.resolve("VERSION")));
        // An entry whose ".." segments climb out of the target is refused, and nothing is written
        // outside it.
        IOException outside = assertThrows(IOException.class, () -> KlokAgentAssets.extractZip(
                new ByteArrayInputStream(zip(Map.of("agents/../../evil.md", "x"))), dir.resolve("target")));
        assertTrue(outside.getMessage().startsWith("Refusing to extract outside the target directory"));
        assertFalse(Files.exists(dir.resolve("evil.md")));
        // An empty zip is also rejected with an IOException.
        assertThrows(IOException.class, () -> KlokAgentAssets.extractZip(new ByteArrayInputStream(zip(Map.of())), dir));
    }

    /**
     * Builds an in-memory zip from name-to-content pairs. Map.of has no fixed order, so the entry
     * order is arbitrary, which none of the callers depends on.
     */
    private static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
