/*
 * Runs the documentation tasks on a small project written before each test. The project has two
 * framework pattern types, two routes named by leg id, model classes, properties, a klok-docs
 * folder, a README and an OpenAPI file. initDocsGeneration writes a JSON payload under
 * build/klok-docs, and payload() parses it for field checks. The publishing tests point
 * publishKlokDocs and publishKlokContext at a local server from Builds.server and read the
 * recorded bodies back with received(served), or check the skip, warning and failure paths. Each
 * test rewrites build.gradle through buildScript to pick its settings.
 */
package dev.britetec.framework.gradle.documentation;

import static dev.britetec.framework.gradle.Builds.read;
import static dev.britetec.framework.gradle.Builds.received;
import static dev.britetec.framework.gradle.Builds.run;
import static dev.britetec.framework.gradle.Builds.url;
import static dev.britetec.framework.gradle.Builds.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import dev.britetec.framework.gradle.Builds;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** initDocsGeneration, publishKlokDocs and publishKlokContext on a project the test writes. */
class DocumentationJobsTest {

    /**
     * One shared mapper parses both the payload file and the received events.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * This folder holds the project.
     */
    @TempDir
    Path dir;

    /**
     * This folder holds the files Builds.server serves and the requests it records.
     */
    @TempDir
    Path served;

    /**
     * Only tests that start a server set this field; stopServer stops it after each test.
     */
    private HttpServer server;

    @BeforeEach
    void writeProject() {
        // NM001I01_PULL extends KlokRoute, implements Retrying, holds a Store field and names
        // NM001S01_CHECK as a sub-route. Helper is not a route, .DS_Store is junk, and db.password
        // must be masked.
        write(dir,
                "src/main/java/dev/britetec/framework/patterns/KlokRoute.java", """
                        package dev.britetec.framework.patterns;
                        public abstract class KlokRoute<IN, OUT> {
                            protected String subRoute(Class<?> route) { return route.getName(); }
                        }
                        """,
                "src/main/java/dev/britetec/framework/patterns/Retrying.java",
                "package dev.britetec.framework.patterns;\npublic interface Retrying {}\n",
                "src/main/java/org/acme/Order.java", "package org.acme;\npublic class Order {}\n",
                "src/main/java/org/acme/Store.java", "package org.acme;\npublic class Store {}\n",
                "src/main/java/org/acme/NM001S01_CHECK.java",
                "package org.acme;\npublic class NM001S01_CHECK extends dev.britetec.framework.patterns.KlokRoute<Order, Order> {}\n",
                "src/main/java/org/acme/NM001I01_PULL.java", """
                        package org.acme;
                        import dev.britetec.framework.patterns.KlokRoute;
                        import dev.britetec.framework.patterns.Retrying;
                        public class NM001I01_PULL extends KlokRoute<Order, String> implements Retrying {
                            private Store store;
                            String configure() { return subRoute(NM001S01_CHECK.class); }
                        }
                        """,
                "src/main/java/org/acme/Helper.java", "package org.acme;\npublic class Helper {}\n",
                "src/main/resources/application.properties",
                "# Where orders come from\nNM001I01.source.url=https://shop\ndb.password=hunter2\n",
                "klok-docs/guide.md", "# Guide\n",
                "klok-docs/.DS_Store", "junk",
                "klok-docs/solution.meta.json", "{\"solutionKey\": \"nm001\", \"name\": \"Orders\"}",
                "README.md", "# Orders\n",
                "openapi/openapi.yaml", "openapi: 3.0.0\n");
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Overwrites build.gradle with the tenant and repoPath, then appends extra settings, so later
     * calls in the same test replace earlier ones.
     */
    private void buildScript(String extra) {
        write(dir, "build.gradle", """
                apply plugin: 'dev.britetec.klok'
                klok { tenant.set('nm') }
                klokDocs { repoPath = 'nm/integration/orders' }
                """ + extra);
    }

    /**
     * Reads the file that initDocsGeneration or publishKlokDocs leaves in the build folder.
     */
    private JsonNode payload() throws Exception {
        return JSON.readTree(read(dir.resolve("build/klok-docs/project-documentation.json")));
    }

    @Test
    void initDocsGenerationWritesThePayload() throws Exception {
        buildScript("");
        run(dir, List.of(), "initDocsGeneration");
        JsonNode payload = payload();

        // The first route is NM001I01_PULL; the second, checked further down, is NM001S01_CHECK.
        JsonNode pull = payload.path("routes").get(0);
        assertEquals("NM001I01_PULL", pull.path("name").asText());
        // In this fixture the leg id is the part of the name before the underscore, and its first
        // five characters form the solution key.
        assertEquals("NM001I01", pull.path("legId").asText());
        assertEquals("INGRESS", pull.path("legType").asText());
        assertEquals("NM001", pull.path("solutionKey").asText());
        assertEquals("[\"dev.britetec.framework.patterns.Retrying\"]", pull.path("processingPatternRefs").toString());
        assertEquals("[\"org.acme.NM001S01_CHECK\"]", pull.path("subRouteRefs").toString());
        // The data-model references are KlokRoute's type arguments in IN, OUT order, with String
        // resolved to java.lang.String.
        assertEquals("[\"org.acme.Order\",\"java.lang.String\"]", pull.path("dataModelRefs").toString());
        // The Store field shows up as a related type.
        assertEquals("org.acme.Store", pull.path("relatedTypes").get(0).path("qualifiedName").asText());
        assertEquals("SUBROUTE", payload.path("routes").get(1).path("legType").asText());
        // The sources are sorted by qualified name; Helper and Retrying are not among them.
        assertEquals(List.of("dev.britetec.framework.patterns.KlokRoute", "org.acme.NM001I01_PULL",
                "org.acme.NM001S01_CHECK", "org.acme.Order", "org.acme.Store"), texts(payload.path("sources"), "qualifiedName"));

        // .DS_Store is skipped, and the README is reported as an attachment rather than a klok
        // doc.
        assertEquals(List.of("klok-docs/guide.md", "klok-docs/solution.meta.json"), texts(payload.path("klokDocs"), "path"));
        // The password value is masked as "***", and the comment line above a property becomes its
        // comment.
        assertEquals(List.of("https://shop", "***"), texts(payload.path("configKeys"), "value"));
        assertEquals("Where orders come from", payload.path("configKeys").get(0).path("comment").asText());
        assertEquals(List.of("openapi", "readme", "solution-meta"), texts(payload.path("attachments"), "kind"));
        JsonNode solution = payload.path("solutions").get(0);
        assertEquals("Orders", solution.path("name").asText());
        assertEquals("SOLUTION_META", solution.path("declaredIn").asText());
        // routeIds is a plain array of strings, so texts reads each node's own text.
        assertEquals(List.of("NM001I01_PULL", "NM001S01_CHECK"), texts(solution.path("routeIds"), null));

        JsonNode project = payload.path("project");
        // The docId joins the repoPath segments with dashes, while docsRepoPath inserts
        // "documentation" after the tenant segment.
        assertEquals("nm-integration-orders", project.path("docId").asText());
        assertEquals("/nm/documentation/integration/orders", project.path("docsRepoPath").asText());
        // A SHA-256 hash written as hex is 64 characters long.
        assertEquals(64, payload.path("payloadSha256").asText().length());
    }

    @Test
    void sourcesAndKlokDocsCanBeLeftOut() throws Exception {
        // Leaving out sources also leaves each route's sourceRef null.
        buildScript("klokDocs { includeSources = false; includeKlokDocs = false }\n");
        run(dir, List.of(), "initDocsGeneration");
        JsonNode payload = payload();
        assertEquals(0, payload.path("sources").size());
        assertEquals(0, payload.path("klokDocs").size());
        assertTrue(payload.path("routes").get(0).path("sourceRef").isNull());
    }

    @Test
    void publishKlokDocsSendsTheEventToTheBroker() throws Exception {
        server = Builds.server(served);
        // The topic suffix sets the topic, and the broker credentials are set on the task.
        buildScript("""
                klokDocs { topicSuffix = 'docs_prepared' }
                tasks.named('publishKlokDocs') { brokerAuthClientId = 'docs'; brokerAuthClientSecret = 'secret' }
                """);
        // The broker address comes from a Gradle property and points at the local server.
        run(dir, List.of("klokBrokerUrl=" + url(server)), "publishKlokDocs");

        List<String> bodies = received(served);
        assertEquals(1, bodies.size());
        JsonNode event = JSON.readTree(bodies.get(0));
        assertEquals("dev.britetec.documentation.source.prepared", event.path("type").asText());
        // The published event carries the same hash as the payload file that publishKlokDocs
        // wrote.
        assertEquals(payload().path("payloadSha256"), event.path("data").path("payloadSha256"));
        // The name of the recorded request shows that it went to the topics path ending in the
        // configured suffix.
        assertTrue(served.resolve("received/0001_topics_docs_prepared").toFile().isFile());
    }

    @Test
    void aFailedPublishWarnsUnlessItMustFail() {
        buildScript("");
        // Nothing listens on port 9, but with no credentials the missing client id is reported
        // first. This is only a warning, and the payload file is still written.
        String output = run(dir, List.of("klokBrokerUrl=http://127.0.0.1:9"), "publishKlokDocs");
        assertTrue(output.contains("WARNING: [KlokPlugin - Scan Klok Routes] Could not publish the documentation payload: "
                + "Missing required broker configuration 'KLOK_BROKER_AUTH_CLIENT_ID'."), output);
        assertTrue(dir.resolve("build/klok-docs/project-documentation.json").toFile().isFile());

        // With credentials set and failOnPublishError on, the unreachable broker fails the build
        // instead.
        buildScript("""
                klokDocs { failOnPublishError = true }
                tasks.named('publishKlokDocs') { brokerAuthClientId = 'docs'; brokerAuthClientSecret = 'secret' }
                """);
        // Gradle wraps the task failure, so messages() collects the whole cause chain for the
        // check.
        Exception failure = assertThrows(Exception.class,
                () -> run(dir, List.of("klokBrokerUrl=http://127.0.0.1:9"), "publishKlokDocs"));
        assertTrue(messages(failure).contains("Could not publish the documentation payload: java.io.IOException: Cannot reach the broker at http://127.0.0.1:9"), messages(failure));
    }

    @Test
    void publishKlokContextPostsThePayload() throws Exception {
        server = Builds.server(served);
        // The context URL ends in a slash, yet the recorded path shows a single slash before api.
        buildScript("klokDocs { contextUrl = '" + url(server) + "/' }\n"
                + "tasks.named('publishKlokContext') { contextToken = 'token' }\n");
        // Both tasks run in one build, so the payload exists before it is posted.
        String output = run(dir, List.of(), "initDocsGeneration", "publishKlokContext");

        assertTrue(output.contains("Accepted: {\"receivedBytes\":"), output);
        // The posted body is exactly the payload file.
        assertEquals(List.of(read(dir.resolve("build/klok-docs/project-documentation.json"))), received(served));
        assertTrue(served.resolve("received/0001_api_v1_integration-context").toFile().isFile());
    }

    @Test
    void publishKlokContextSkipsWarnsOrFails() throws Exception {
        buildScript("");
        // Without a token the task skips without posting.
        assertTrue(run(dir, List.of(), "publishKlokContext").contains("KLOK_INTEGRATION_CONTEXT_TOKEN is not set; skipping"));

        buildScript("tasks.named('publishKlokContext') { contextToken = 'token' }\n");
        // With a token but no generated payload in this fresh project, the task asks for a
        // generation task to run first.
        assertTrue(run(dir, List.of(), "publishKlokContext").contains("Run initDocsGeneration or publishKlokDocs first."));

        // publishContext = false turns the task off for the project.
        buildScript("klokDocs { publishContext = false }\ntasks.named('publishKlokContext') { contextToken = 'token' }\n");
        assertTrue(run(dir, List.of(), "publishKlokContext").contains("Disabled for this project"));

        // This server answers every request with 403 and an empty body; port 0 picks a free port.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        refusing.start();
        buildScript("klokDocs { contextUrl = 'http://127.0.0.1:" + refusing.getAddress().getPort() + "' }\n"
                + "tasks.named('publishKlokContext') { contextToken = 'token' }\n");
        // The server is stopped right after the run because this test does not store it in the
        // server field.
        String refused = run(dir, List.of(), "initDocsGeneration", "publishKlokContext");
        refusing.stop(0);
        // A refused payload only warns while failOnPublishError is off.
        assertTrue(refused.contains("WARNING: [KlokPlugin - Publish Klok Context] Could not publish the integration context: "
                + "the portal refused the payload (HTTP 403)"), refused);

        // With failOnPublishError on, an unreachable portal fails the build.
        buildScript("klokDocs { contextUrl = 'http://127.0.0.1:9'; failOnPublishError = true }\n"
                + "tasks.named('publishKlokContext') { contextToken = 'token' }\n");
        Exception failure = assertThrows(Exception.class, () -> run(dir, List.of(), "initDocsGeneration", "publishKlokContext"));
        assertTrue(messages(failure).contains("the portal could not be reached: cannot connect to "
                + "http://127.0.0.1:9/api/v1/integration-context"), messages(failure));
        // No request was ever recorded, since this test never started Builds.server.
        assertFalse(dir.resolve("received").toFile().exists());
    }

    @Test
    void gatheringScansTheProjectsOwnSources() {
        // Feed extends a base class from outside the project and its framework.
        write(dir, "src/main/java/org/acme/Feed.java", "package org.acme;\npublic class Feed extends com.example.MyBaseB {}\n");
        buildScript("");
        // The task is registered on a project loaded in-process, so scanCode can be called without
        // running Gradle.
        GatherDocumentationBaseInfoTask task = Builds.load(dir).getTasks()
                .register(GatherDocumentationBaseInfoTask.TASK_NAME, GatherDocumentationBaseInfoTask.class).get();
        task.scanCode();
        // Only Feed is listed, although the fixture also holds the two route classes.
        assertEquals(List.of("org.acme.Feed"), task.klokOfframpClasses);
    }

    /**
     * Walks failure and each cause below it, one message per line, so checks can match text from a
     * wrapped exception.
     */
    private static String messages(Throwable failure) {
        StringBuilder messages = new StringBuilder();
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            messages.append(cause.getMessage()).append('\n');
        }
        return messages.toString();
    }

    /**
     * Collects one string per array element, taken from the named field, or from the element
     * itself when field is null.
     */
    private static List<String> texts(JsonNode array, String field) {
        List<String> values = new ArrayList<>();
        array.forEach(node -> values.add(field == null ? node.asText() : node.path(field).asText()));
        return values;
    }
}
