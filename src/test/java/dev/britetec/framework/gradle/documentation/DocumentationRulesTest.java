/*
 * Pins down in JUnit 5 tests the rules the documentation payload is built from: how a repo path
 * maps to a documentation identity, how route ids and solution keys are parsed, how properties
 * lines become config keys, which files are collected or skipped, how sources are registered and
 * written as JSON, and how a payload is stamped with its own size and digest. The nested classes
 * that read files each get a fresh folder through @TempDir. They fill it with Builds.write, which
 * is called here with alternating path and content arguments.
 */
package dev.britetec.framework.gradle.documentation;

import static dev.britetec.framework.gradle.Builds.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokProjectDocumentationPayloadType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokSourceOriginType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the documentation payload rests on. */
class DocumentationRulesTest {

    @Nested
    class Naming {

        @Test
        void aSourceRepoDocumentsAtItsMirroredPath() {
            // Mixed case is lowered. The docs repo path puts documentation right after the tenant
            // acme, the docId joins all four segments with hyphens, and the suffix leaves the
            // tenant out. With no domain or system folder the scope is TENANT, the domain falls
            // back to common, and the path counts as legacy.
            DocsNaming.DocsIdentity identity = DocsNaming.docsNaming("Acme/Application/Sales/Orders");
            assertEquals("/acme/documentation/application/sales/orders", identity.docsRepoPath());
            assertEquals("acme-application-sales-orders", identity.docId());
            assertEquals("application-sales-orders", identity.docIdSuffix());
            assertEquals(DocsNaming.DocScope.TENANT, identity.scope());
            assertEquals("common", identity.domain());
            assertTrue(identity.legacyPath());
        }

        @Test
        void theScopeFollowsTheDomainOrSystemFolderOrThePlatformTenant() {
            // The folder after domain or system gives the domain or system name: sales and erp
            // here. Tenant klok with neither folder gives GLOBAL. A path with an explicit common
            // folder is not legacy, unlike the Sales path of the previous test.
            DocsNaming.DocsIdentity domain = DocsNaming.docsNaming("acme/integration/domain/sales/orders");
            assertEquals(DocsNaming.DocScope.DOMAIN, domain.scope());
            assertEquals("sales", domain.domain());
            assertFalse(domain.legacyPath());
            DocsNaming.DocsIdentity system = DocsNaming.docsNaming("acme/framework/system/erp/connector");
            assertEquals(DocsNaming.DocScope.SYSTEM, system.scope());
            assertEquals("erp", system.system());
            assertEquals(DocsNaming.DocScope.GLOBAL, DocsNaming.docsNaming("klok/framework/core").scope());
            assertFalse(DocsNaming.docsNaming("acme/application/common/orders").legacyPath());
        }

        @Test
        void documentationReposAreStandaloneOrMirrored() {
            // Tenant klok keeps klok-quarkus-datamodeling as its docId, with no tenant prefix
            // added, while tenant acme still prefixes klok-notes. A documentation repo holding a
            // known folder such as integration mirrors a source repo: dropping the documentation
            // segment gives both its source path and its docId.
            DocsNaming.DocsIdentity standalone = DocsNaming.docsNaming("klok/documentation/klok-quarkus-datamodeling");
            assertTrue(standalone.standalone());
            assertEquals("klok-quarkus-datamodeling", standalone.docId());
            assertEquals("acme-klok-notes", DocsNaming.docsNaming("acme/documentation/klok-notes").docId());
            DocsNaming.DocsIdentity mirrored = DocsNaming.docsNaming("acme/documentation/integration/x");
            assertFalse(mirrored.standalone());
            assertEquals("/acme/integration/x", mirrored.sourceRepoPath());
            assertEquals("acme-integration-x", mirrored.docId());
        }

        @Test
        void anInvalidPathOrDocIdIsRefused() {
            // A path that is only a tenant throws, and so does null. As a docId, acme alone and
            // the capitalised Acme-x are refused while acme-x passes. The slug of a 202-character
            // input is cut to exactly DOC_ID_MAX_LENGTH characters.
            assertThrows(IllegalArgumentException.class, () -> DocsNaming.docsNaming("acme"));
            assertThrows(IllegalArgumentException.class, () -> DocsNaming.docsNaming(null));
            assertTrue(DocsNaming.isValidDocId("acme-x"));
            assertFalse(DocsNaming.isValidDocId("acme"));
            assertFalse(DocsNaming.isValidDocId("Acme-x"));
            assertEquals(DocsNaming.DOC_ID_MAX_LENGTH, DocsNaming.slug("a-" + "b".repeat(200)).length());
        }
    }

    @Test
    void routeIdsSplitIntoTheirParts() {
        RouteId.Parts parts = RouteId.parse("ABC001I01_PULL_ORDERS");
        assertEquals(new RouteId.Parts("ABC001I01_PULL_ORDERS", "ABC", "ABC001", 1, "ABC001I01",
                RouteId.LegType.INGRESS, 1, "PULL_ORDERS"), parts);
        assertEquals(RouteId.LegType.TIMER, RouteId.parse("XY042T7").legType());
        assertNull(RouteId.parse("abc001I01"));
        assertNull(RouteId.parse("ABC001X01"));
        assertNull(RouteId.solutionKeyOf("Helper"));
        assertEquals("ABC1234", RouteId.solutionKey("abc", 1234));
    }

    @Nested
    class ConfigKeys {

        @Test
        void secretLookingKeysAreMasked() {
            // Keys containing password, TOKEN or apiKey, whatever their case, have their value
            // replaced by *** and are flagged masked. shop.url keeps its value.
            List<ConfigKeyCollector.ConfigKey> keys = ConfigKeyCollector.parse(List.of(
                    "db.password=hunter2", "api.TOKEN=t", "shop.apiKey=k", "shop.url=https://shop"));
            assertEquals(List.of("***", "***", "***", "https://shop"), keys.stream().map(ConfigKeyCollector.ConfigKey::value).toList());
            assertTrue(keys.get(0).masked());
            assertFalse(keys.get(3).masked());
        }

        @Test
        void aCommentBlockDocumentsOnlyTheKeyDirectlyBelowIt() {
            // Lines starting with # and ! both count as comment lines and join with a space into
            // first second on ABC001I01.a, whose prefix before the dot also becomes its route id.
            // b=2 gets nothing because the block was already used. A blank line drops # lost
            // before c=3. The line bare has no separator, so it makes no key: index 3 is d=4, and
            // bare still cuts # also lost off from it.
            List<ConfigKeyCollector.ConfigKey> keys = ConfigKeyCollector.parse(List.of(
                    "# first", "! second", "ABC001I01.a=1", "b=2", "# lost", "", "c=3", "# also lost", "bare", "d=4"));
            assertEquals("first second", keys.get(0).comment());
            assertEquals("ABC001I01", keys.get(0).routeId());
            assertNull(keys.get(1).comment());
            assertNull(keys.get(1).routeId());
            assertNull(keys.get(2).comment());
            assertNull(keys.get(3).comment());
        }

        @Test
        void theFirstUnescapedSeparatorSplitsKeyAndValue() {
            // a=b=c splits at its first =, so the value keeps b=c. A colon separates too, and the
            // space after it is dropped. The escaped \= stays in the key with its backslash.
            List<ConfigKeyCollector.ConfigKey> keys = ConfigKeyCollector.parse(List.of(
                    "a=b=c", "url: http://x", "odd\\=key=v"));
            assertEquals("a", keys.get(0).key());
            assertEquals("b=c", keys.get(0).value());
            assertEquals("http://x", keys.get(1).value());
            assertEquals("odd\\=key", keys.get(2).key());
        }
    }

    @Nested
    class Solutions {

        @TempDir
        Path dir;

        @Test
        void theMetaFileWinsOverGradleAndTakesTheUnassignedRoutes() {
            // The meta file's solutionId, trimmed and upper-cased to NM002, beats its own
            // solutionKey NM003 and the Gradle key NM009, which yields no solution here. NM001I01
            // alone makes a ROUTE_NAME solution with no name. The meta solution takes NM002P01 and
            // then the unassigned Helper, reads klok-docs/solution/README.md as its HLD, and gets
            // number 2 from NM002.
            write(dir, "klok-docs/solution.meta.json", "{\"solutionId\": \" nm002 \", \"solutionKey\": \"NM003\", \"name\": \"N\"}",
                    "klok-docs/solution/README.md", "# HLD\n");
            List<SolutionCollector.Solution> solutions = SolutionCollector.collect(dir, "NM009",
                    List.of("NM001I01", "Helper", "NM002P01"));

            assertEquals(List.of("NM001", "NM002"), solutions.stream().map(SolutionCollector.Solution::solutionKey).toList());
            assertEquals("ROUTE_NAME", solutions.get(0).declaredIn());
            assertNull(solutions.get(0).name());
            SolutionCollector.Solution declared = solutions.get(1);
            assertEquals("SOLUTION_META", declared.declaredIn());
            assertEquals(List.of("NM002P01", "Helper"), declared.routeIds());
            assertEquals("N", declared.name());
            assertEquals("# HLD\n", declared.hldMarkdown());
            assertEquals(2, declared.solutionNumber());
        }

        @Test
        void aGradleKeyDeclaresASolutionAndWithoutOneUnassignedRoutesDrop() {
            // Without a meta file, the trimmed and upper-cased Gradle key declares NM007 and takes
            // Helper. With a blank key no route names a solution, so Helper belongs nowhere and
            // the list is empty.
            List<SolutionCollector.Solution> gradle = SolutionCollector.collect(dir, " nm007 ", List.of("Helper"));
            assertEquals("NM007", gradle.get(0).solutionKey());
            assertEquals("GRADLE", gradle.get(0).declaredIn());
            assertEquals(List.of("Helper"), gradle.get(0).routeIds());
            assertTrue(SolutionCollector.collect(dir, " ", List.of("Helper")).isEmpty());
        }
    }

    @Nested
    class CollectedFiles {

        @TempDir
        Path dir;

        @Test
        void attachmentsFollowTheCandidateOrderAndAnExplicitSpecWins() {
            // Of the three OpenAPI candidates only build/openapi/openapi.yml is taken. Of the two
            // XSDs only b/order.xsd is taken, not a/item.XSD with its upper-case extension. An
            // explicit spec is used as given. The explicit missing.yaml yields no openapi
            // attachment at all, so the first one is project-metadata and the candidates are not
            // probed.
            write(dir, "openapi/openapi.json", "{}", "src/main/resources/META-INF/openapi.yaml", "a: 1",
                    "build/openapi/openapi.yml", "b: 2", "schema-definition-xsd/b/order.xsd", "<x/>",
                    "schema-definition-xsd/a/item.XSD", "<y/>", "klok-template.json", "{}");
            AttachmentCollector.Result probed = AttachmentCollector.collect(dir, null);
            assertEquals(List.of("build/openapi/openapi.yml", "klok-template.json", "schema-definition-xsd/b/order.xsd"),
                    probed.attachments().stream().map(a -> a.file().path()).toList());
            assertEquals(List.of("openapi", "project-metadata", "xsd"),
                    probed.attachments().stream().map(AttachmentCollector.Attachment::kind).toList());

            assertEquals("openapi/openapi.json", AttachmentCollector.collect(dir, "openapi/openapi.json").attachments().get(0).file().path());
            assertEquals("project-metadata", AttachmentCollector.collect(dir, "missing.yaml").attachments().get(0).kind());
        }

        @Test
        void oversizedFilesAreSkippedWithAReason() throws Exception {
            write(dir, "klok-docs/a.md", "a");
            // Both limits are 2097152 bytes, so each file written here is 2097153 bytes, one over.
            // It lands in skipped with its size and the limit instead of failing the collection,
            // while a.md is still kept.
            Files.write(dir.resolve("klok-docs/big.bin"), new byte[(int) KlokDocsCollector.MAX_FILE_BYTES + 1]);
            Files.write(dir.resolve("README.md"), new byte[(int) AttachmentCollector.MAX_FILE_BYTES + 1]);

            KlokDocsCollector.Result docs = KlokDocsCollector.collect(dir);
            assertEquals(List.of("klok-docs/a.md"), docs.files().stream().map(PayloadFile::path).toList());
            assertEquals(List.of("klok-docs/big.bin (2097153 bytes, larger than the 2097152 byte limit)"), docs.skipped());
            assertEquals(List.of("README.md (2097153 bytes, larger than the 2097152 byte limit)"),
                    AttachmentCollector.collect(dir, null).skipped());
        }

        @Test
        void ignoredNamesAndFoldersAreLeftOut() {
            // Thumbs.db, .gitkeep and anything under build or node_modules are left out. a.md
            // comes before b/z.md. A folder with no klok-docs gives an empty list rather than an
            // error.
            write(dir, "klok-docs/Thumbs.db", "x", "klok-docs/.gitkeep", "", "klok-docs/build/out.md", "x",
                    "klok-docs/node_modules/m.js", "x", "klok-docs/b/z.md", "z", "klok-docs/a.md", "a");
            assertEquals(List.of("klok-docs/a.md", "klok-docs/b/z.md"),
                    KlokDocsCollector.collect(dir).files().stream().map(PayloadFile::path).toList());
            assertTrue(KlokDocsCollector.collect(dir.resolve("none")).files().isEmpty());
        }
    }

    @Test
    void theFirstRegistrationOfASourceWins() {
        SourceRegistry sources = new SourceRegistry();
        // A blank source text or a blank name registers nothing and returns null.
        assertNull(sources.register("org.acme.Order", KlokSourceOriginType.PROJECT, null, null, " "));
        assertNull(sources.register(" ", KlokSourceOriginType.PROJECT, null, null, "class X {}"));
        // The first non-blank registration of org.acme.Order, from DATAMODEL_JAR, is the one kept.
        // The later PROJECT registration returns the name too, but its class Other {} never
        // reaches the JSON.
        assertEquals("org.acme.Order", sources.register("org.acme.Order", KlokSourceOriginType.DATAMODEL_JAR, null, null, "class Order {}"));
        assertEquals("org.acme.Order", sources.register("org.acme.Order", KlokSourceOriginType.PROJECT, null, null, "class Other {}"));
        sources.register("Alpha", KlokSourceOriginType.PROJECT, null, null, "class Alpha {}");

        // Alpha, registered last, comes first, so toList does not keep registration order. The
        // JSON shows packageName null and simpleName Order for the dotted name.
        assertEquals(List.of("Alpha", "org.acme.Order"), sources.toList().stream().map(s -> s.getQualifiedName()).toList());
        String json = DocumentationPayloadBuilder.toJson(sources.toList());
        assertTrue(json.contains("\"origin\" : \"DATAMODEL_JAR\"") && json.contains("class Order {}") && !json.contains("class Other"), json);
        assertTrue(json.contains("\"packageName\" : null") && json.contains("\"simpleName\" : \"Order\""), json);
    }

    @Test
    void textTravelsAsTextAndOtherBytesAsBase64() {
        // The .md file stays text with encoding NONE, size 3 and the content as given.
        PayloadFile text = PayloadFile.of("notes/a.md", "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals(new PayloadFile("notes/a.md", "text/markdown",
                "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", 3, "NONE", "abc"), text);
        // The two bytes 0xff and 0 are not carried as text and travel as BASE64. The png extension
        // still sets the content type. A name without an extension, such as LICENSE, falls back to
        // application/octet-stream, and empty bytes are accepted.
        PayloadFile binary = PayloadFile.of("logo.png", new byte[] {(byte) 0xff, 0});
        assertEquals("BASE64", binary.encoding());
        assertEquals("/wA=", binary.content());
        assertEquals("image/png", binary.contentType());
        assertEquals("application/octet-stream", PayloadFile.of("LICENSE", new byte[0]).contentType());
    }

    @Test
    void stampSizeDigestsThePayloadWithoutItsOwnStamp() {
        // Only routes is set before the payload is written unstamped. After stamping, the size
        // equals that JSON's UTF-8 byte count and the JSON holds its digest. A second stamp gives
        // identical JSON, so the stamp fields never feed into their own values.
        KlokProjectDocumentationPayloadType payload = new KlokProjectDocumentationPayloadType();
        payload.setRoutes(List.of());
        String unstamped = DocumentationPayloadBuilder.toJson(payload);
        DocumentationPayloadBuilder.stampSize(payload);
        String first = DocumentationPayloadBuilder.toJson(payload);
        DocumentationPayloadBuilder.stampSize(payload);

        assertEquals(first, DocumentationPayloadBuilder.toJson(payload));
        assertEquals((long) unstamped.getBytes(StandardCharsets.UTF_8).length, payload.getPayloadSizeBytes());
        assertTrue(first.contains(PayloadFile.sha256(unstamped.getBytes(StandardCharsets.UTF_8))), first);
    }
}
