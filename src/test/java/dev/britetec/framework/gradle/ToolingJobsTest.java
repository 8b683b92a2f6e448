package dev.britetec.framework.gradle;

import static dev.britetec.framework.gradle.Builds.fork;
import static dev.britetec.framework.gradle.Builds.load;
import static dev.britetec.framework.gradle.Builds.read;
import static dev.britetec.framework.gradle.Builds.received;
import static dev.britetec.framework.gradle.Builds.run;
import static dev.britetec.framework.gradle.Builds.url;
import static dev.britetec.framework.gradle.Builds.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import dev.britetec.framework.gradle.deprecated.KlokDependencyHandler;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.gradle.api.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Catalog download and update, build notification, release and the dependency helper. */
class ToolingJobsTest {

    /**
     * One mapper is shared to parse the JSON bodies recorded by the server.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A catalog with leading comments, a versioned library, a library without a version and a
     * plugin. It lets the bump tests check that comments survive and that each kind of entry is
     * written out.
     */
    private static final String CATALOG = """
            # Klok dependency catalog
            # kept on top

            [versions]
            klok = "1.0.0"

            [libraries]
            klok-core = { module = "dev.britetec:klok-core", version.ref = "klok" }
            quarkus-arc = { module = "io.quarkus:quarkus-arc" }

            [plugins]
            klok = { id = "dev.britetec.klok", version.ref = "klok" }
            """;

    @TempDir
    Path dir;

    @TempDir
    Path served;

    private HttpServer server;

    /**
     * Each test gets a new server on a free port; stop(0) shuts it down after the test without
     * waiting.
     */
    @BeforeEach
    void startServer() {
        server = Builds.server(served);
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * A successful download writes the served catalog verbatim to gradle/klok-libs.versions.toml.
     * A 404 fails the task with a cause whose message ends in the response code, and the earlier
     * file is left unchanged.
     */
    @Test
    void updateKlokLibsTomlReplacesTheCatalogOnlyOnSuccess() {
        write(served, "catalog.toml", CATALOG);
        write(dir, "build.gradle", "apply plugin: 'dev.britetec.klok'\nklokLibsUpdate { url = findProperty('catalogUrl') }\n");
        run(dir, List.of("catalogUrl=" + url(server) + "/catalog.toml"), "updateKlokLibsToml");
        assertEquals(CATALOG, read(dir.resolve("gradle/klok-libs.versions.toml")));

        Exception failure = assertThrows(Exception.class,
                () -> run(dir, List.of("catalogUrl=" + url(server) + "/none.toml"), "updateKlokLibsToml"));
        assertTrue(failure.getCause().getMessage().endsWith("Server responded with code: 404"), failure.getCause().getMessage());
        assertEquals(CATALOG, read(dir.resolve("gradle/klok-libs.versions.toml")));
    }

    /**
     * Serves CATALOG and registers bumpCatalog with the given key, identifier and library type,
     * with the server URL read from the server property. Timestamp metadata is off and major is 2,
     * so with the defaults that give 0.1.0 elsewhere the project version is 2.1.0.
     */
    private void catalogUpdate(String type, String key, String identifier) {
        write(served, "catalog.toml", CATALOG);
        write(dir, "build.gradle", """
                apply plugin: 'dev.britetec.klok'
                klok { disableTimestampVersionMetadata = 'true'; majorVersion.set('2') }
                tasks.register('bumpCatalog', dev.britetec.framework.gradle.updatetoml.UpdateKlokTomlTask) {
                    tomlFileUrl = findProperty('server') + '/catalog.toml'
                    gitlabApiBaseUrl = findProperty('server') + '/api/v4'
                    gitlabProjectId = '42'
                    gitlabPrivateToken = 'glpat-1'
                    versionKeyInToml = 'klok'
                    libraryKeyInToml = '%s'
                    libraryIdentifier = '%s'
                    libraryType = dev.britetec.framework.gradle.updatetoml.UpdateKlokTomlTask.LibraryType.%s
                }
                """.formatted(key, identifier, type));
    }

    /**
     * For a library not yet in the catalog, the task sets versions.klok to 2.1.0 and appends the
     * entry after the last library with version.ref klok. It then posts one commit to main whose
     * content is the whole catalog in dotted-key form, with the leading comments kept.
     */
    @Test
    void theCatalogEntryIsPointedAtTheProjectVersionAndCommitted() throws Exception {
        catalogUpdate("LIBRARY", "klok-extra", "dev.britetec:klok-extra");
        run(dir, List.of("server=" + url(server)), "bumpCatalog");

        JsonNode commit = JSON.readTree(received(served).get(0));
        assertEquals("main", commit.path("branch").asText());
        assertEquals("chore(deps): Update klok-extra to version 2.1.0 via API", commit.path("commit_message").asText());
        String content = commit.path("actions").get(0).path("content").asText();
        assertTrue(content.startsWith("# Klok dependency catalog\n# kept on top\n\n"), content);
        assertTrue(content.contains("versions.klok = '2.1.0'"), content);
        assertTrue(content.contains("libraries.klok-core.version.ref = 'klok'"), content);
        assertTrue(content.contains("libraries.quarkus-arc.module = 'io.quarkus:quarkus-arc'\nlibraries.klok-extra"), content);
        assertTrue(content.contains("libraries.klok-extra.module = 'dev.britetec:klok-extra'\nlibraries.klok-extra.version.ref = 'klok'"), content);
        assertTrue(content.contains("plugins.klok.version.ref = 'klok'"), content);

        // Serving the committed content and running again posts nothing new, since the catalog
        // already matches; received still holds one body.
        write(served, "catalog.toml", content);
        run(dir, List.of("server=" + url(server)), "bumpCatalog");
        assertEquals(1, received(served).size());
    }

    /**
     * For a plugin whose version is already 2.1.0 nothing is posted. A build that does not apply
     * the plugin leaves the project version unspecified, and the task then fails with the message
     * below.
     */
    @Test
    void aPluginEntryAlreadyAtTheVersionMakesNoCommit() {
        catalogUpdate("PLUGIN", "klok", "dev.britetec.klok");
        write(served, "catalog.toml", CATALOG.replace("1.0.0", "2.1.0"));
        run(dir, List.of("server=" + url(server)), "bumpCatalog");
        assertTrue(received(served).isEmpty());

        write(dir, "build.gradle", "tasks.register('bumpCatalog', dev.britetec.framework.gradle.updatetoml.UpdateKlokTomlTask) {\n"
                + "tomlFileUrl = 'http://127.0.0.1:9/x'\n}\n");
        assertEquals("Project version is 'unspecified'. Cannot update TOML.",
                assertThrows(Exception.class, () -> run(dir, List.of(), "bumpCatalog")).getMessage());
    }

    /**
     * Builds a two-commit repository, then sends the notification twice from forked JVMs that have
     * the broker client credentials. The first run diffs against the first commit, so it holds the
     * added orders.txt line. The second gives forty zeros as the previous sha, which the event
     * reports as a new branch diffed against the empty tree.
     */
    @Test
    void sendPulsarNotificationCarriesTheGitDiffAndEventData() throws Exception {
        git("init", "-q");
        git("commit", "-q", "--allow-empty", "-m", "first");
        String first = git("rev-parse", "HEAD");
        write(dir, "orders.txt", "one order\n");
        git("add", "orders.txt");
        git("commit", "-q", "-m", "second");
        write(dir, "build.gradle", """
                apply plugin: 'dev.britetec.klok'
                pulsarNotifierConfig { serviceUrl = findProperty('server'); topic = 'build-events' }
                tasks.named('sendPulsarNotification') {
                    eventType = 'dev.britetec.build.finished'
                    includeGitDiff = true
                    currentCommitSha = '%s'
                    previousCommitSha = findProperty('previous')
                    eventData = [pipeline: 4711]
                    dataSchema = 'https://schemas.example/build/v1'
                }
                """.formatted(git("rev-parse", "HEAD")));
        Map<String, String> credentials = Map.of("KLOK_BROKER_AUTH_CLIENT_ID", "ci", "KLOK_BROKER_AUTH_CLIENT_SECRET", "s");

        assertEquals(0, fork(dir, credentials, "-Pserver=" + url(server), "-Pprevious=" + first, "sendPulsarNotification").exitCode());
        assertEquals(0, fork(dir, credentials, "-Pserver=" + url(server), "-Pprevious=" + "0".repeat(40), "sendPulsarNotification").exitCode());
        List<String> events = received(served);
        JsonNode event = JSON.readTree(events.get(0));
        assertEquals("dev.britetec.build.finished", event.path("type").asText());
        // The first metadata entry holds the diff, opening with the first 12 characters of the
        // previous sha. eventData entries follow as key/value pairs with string values, so 4711
        // appears as "4711".
        String diff = event.path("data").path("metadata").get(0).path("value").asText();
        assertTrue(diff.startsWith("Changes between " + first.substring(0, 12)) && diff.contains("+one order"), diff);
        assertEquals("{\"key\":\"pipeline\",\"value\":\"4711\"}", event.path("data").path("metadata").get(1).toString());
        assertEquals("https://schemas.example/build/v1", event.path("dataschema").asText());
        assertTrue(JSON.readTree(events.get(1)).toString().contains("Changes for new branch (diff against empty tree):"));

        // Without the credential variables and without the previous property the fork exits with
        // 1. Its output shows both the send failure and the missing previousCommitSha.
        Builds.Forked refused = fork(dir, Map.of(), "-Pserver=" + url(server), "sendPulsarNotification");
        assertEquals(1, refused.exitCode());
        assertTrue(refused.output().contains("Failed to send Pulsar notification"), refused.output());
        assertTrue(refused.output().contains("Cannot include git diff: previousCommitSha is not set."), refused.output());
    }

    /**
     * gitlabRelease depends on releaseVersionFile, which writes 0.1.0 to
     * build/klokBuildVersion.txt. The release is posted with that version as tag, Release 0.1.0 as
     * name, and the latest commit message closing the description.
     */
    @Test
    void aReleaseIsCreatedFromTheVersionFile() throws Exception {
        git("init", "-q");
        git("commit", "-q", "--allow-empty", "-m", "Add order intake");
        write(dir, "build.gradle", """
                apply plugin: 'dev.britetec.klok'
                klok { disableTimestampVersionMetadata = 'true' }
                tasks.register('releaseVersionFile', dev.britetec.framework.gradle.deprecated.GenerateReleaseVersionFileTask)
                tasks.register('gitlabRelease', dev.britetec.framework.gradle.deprecated.ReleaseGitLabTask) {
                    dependsOn 'releaseVersionFile'
                }
                """);
        Map<String, String> ci = Map.of("CI_API_V4_URL", url(server) + "/api/v4", "CI_PROJECT_ID", "42",
                "CI_COMMIT_SHA", git("rev-parse", "HEAD"), "RELEASE_TOKEN", "glpat-1");
        assertEquals(0, fork(dir, ci, "gitlabRelease").exitCode());
        assertEquals("0.1.0", read(dir.resolve("build/klokBuildVersion.txt")));
        JsonNode release = JSON.readTree(received(served).get(0));
        assertEquals("0.1.0", release.path("tag_name").asText());
        assertEquals("Release 0.1.0", release.path("name").asText());
        assertTrue(release.path("description").asText().endsWith("Latest commit message:\nAdd order intake"));
        assertTrue(served.resolve("received/0001_api_v4_projects_42_releases").toFile().isFile());

        // Without CI_PROJECT_ID the task fails with exit code 1 and posts nothing, so received
        // still holds only the first release.
        Builds.Forked missing = fork(dir, Map.of("CI_API_V4_URL", url(server)), "gitlabRelease");
        assertEquals(1, missing.exitCode());
        assertTrue(missing.output().contains("GitLab Project ID is not set (CI_PROJECT_ID environment variable)"), missing.output());
        assertEquals(1, received(served).size());
    }

    /**
     * systemModel adds the notation as an implementation dependency whose name is the middle part,
     * orders.
     */
    @Test
    void systemModelAddsTheNotationToImplementation() {
        write(dir, "build.gradle", "apply plugin: 'dev.britetec.klok'\n");
        Project project = load(dir);
        new KlokDependencyHandler(project, project.getDependencies()).systemModel("dev.britetec.model:orders:1.2");
        assertEquals("orders", project.getConfigurations().getByName("implementation").getDependencies().iterator().next().getName());
    }

    /**
     * Runs git in the project folder with a fixed author name and email so commits work without
     * user configuration. It asserts exit code 0 and returns the trimmed output, such as a commit
     * sha.
     */
    private String git(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of("git", "-c", "user.name=Test", "-c", "user.email=test@example.com"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
