/*
 * Builds the v1 project documentation payload: build runs the klok-docs, attachment, config-key
 * and solution collectors against the project directory, maps each collector record onto the
 * matching generated datamodel type, and then stamps a size and digest over the finished payload.
 * Skipped entries from the klok-docs and attachment collectors are merged into one list that
 * travels beside the payload; read failures thrown by the collectors propagate instead. The shared
 * static MAPPER produces both the serialised JSON and the bytes behind the digest. That makes
 * stampSize order-dependent: it must run after every other field is set, or the stamp describes
 * stale content.
 */
package dev.britetec.framework.gradle.documentation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokAttachmentType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokConfigKeyType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokDocScopeType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokDocsFileType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokProjectDocType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokProjectDocumentationPayloadType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokProjectTypeType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokRouteDocType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokSolutionDeclaredInType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokSolutionDocType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Assembles the v1 project documentation payload from the collector outputs — project, routes,
 * sources, klok-docs, config-keys, attachments, solutions, data-model-docs — and maps the
 * plugin-side collector records onto the datamodel-generated getter/setter types. Serialisation
 * is Jackson with indented output.
 */
public final class DocumentationPayloadBuilder {

    /**
     * Raw project identity inputs — plain strings from the build context. Enum-typed fields are
     * carried as raw strings and normalised here, keeping the generated enum types out of the
     * Gradle wiring code.
     */
    public record ProjectIdentity(
            String tenant,
            String domain,
            String environment,
            String projectName,
            String projectType,
            String projectVisibility,
            String projectVersion,
            String projectDescription,
            String tenantShortCode,
            String repoPath,
            String repoWebUrl,
            String gitServerHint,
            String commitSha,
            String branch,
            String pipelineId,
            String pipelineUrl,
            String docsRepoPath,
            String docId,
            String docScope,
            String generatorVersion
    ) {}

    /** A skipped source is reported but never fails the build. */
    public record Result(KlokProjectDocumentationPayloadType payload, List<String> skipped) {
    }

    /**
     * Configured once and shared; ObjectMapper is safe for concurrent use after configuration.
     * Indentation and registered modules shape the serialised bytes, so any change here changes
     * every payloadSizeBytes and payloadSha256 value.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT)
            // registers the Jackson modules found on the classpath (e.g. java.time support)
            .findAndRegisterModules();

    private DocumentationPayloadBuilder() {
    }

    /**
     * The skipped list keeps the order klok-docs entries first, then attachment entries.
     * Config-key reading throws UncheckedIOException on a read failure rather than adding to
     * skipped, so that failure does fail the build.
     */
    public static Result build(
            Path projectDir,
            ProjectIdentity identity,
            List<KlokRouteDocType> routes,
            SourceRegistry sources,
            String solutionKeyHint,
            String openApiSpec
    ) {
        List<String> skipped = new ArrayList<>();

        KlokDocsCollector.Result docs = KlokDocsCollector.collect(projectDir);
        skipped.addAll(docs.skipped());

        AttachmentCollector.Result attachments = AttachmentCollector.collect(projectDir, openApiSpec);
        skipped.addAll(attachments.skipped());

        // Routes with a null name are dropped before their names are handed to the solution
        // collector, so only named routes can be linked to solutions.
        List<String> routeIds = routes.stream().map(KlokRouteDocType::getName).filter(Objects::nonNull).toList();
        List<SolutionCollector.Solution> solutions = SolutionCollector.collect(projectDir, solutionKeyHint, routeIds);

        KlokProjectDocumentationPayloadType payload = new KlokProjectDocumentationPayloadType();
        payload.setProject(projectOf(identity));
        payload.setRoutes(routes);
        payload.setSources(sources.toList());
        payload.setKlokDocs(docs.files().stream().map(DocumentationPayloadBuilder::docsFileOf).toList());
        payload.setConfigKeys(ConfigKeyCollector.collect(projectDir).stream()
                .map(DocumentationPayloadBuilder::configKeyOf)
                .toList());
        payload.setAttachments(attachments.attachments().stream()
                .map(DocumentationPayloadBuilder::attachmentOf)
                .toList());
        payload.setSolutions(solutions.stream()
                .map(DocumentationPayloadBuilder::solutionOf)
                .toList());
        // Set to an empty list here; nothing in this builder fills data-model documents.
        payload.setDataModelDocs(List.of());
        // Hash + size are computed after every other field exists so they describe the final content.
        stampSize(payload);
        return new Result(payload, List.copyOf(skipped));
    }

    /** Stamps {@code payloadSizeBytes} and {@code payloadSha256} over the payload with both fields
     *  set to null — the field itself is excluded from its own digest. Digest and size always
     *  describe the same bytes: the UTF-8 encoding of that reference serialisation. */
    public static void stampSize(KlokProjectDocumentationPayloadType payload) {
        // Nulling both fields first makes the stamp repeatable: without this, a second call would
        // digest the previous stamp too. A verifier must likewise null both fields and reserialise
        // with the same mapper settings to reproduce the digest.
        payload.setPayloadSha256(null);
        payload.setPayloadSizeBytes(null);
        // Size counts UTF-8 bytes, not characters. For example, a reference serialisation of 1,000
        // characters that contains two "é" characters is 1,002 bytes. The finally emitted JSON is
        // larger than this value, because it also carries the two stamped fields.
        byte[] referenceBytes = toJson(payload).getBytes(StandardCharsets.UTF_8);
        payload.setPayloadSha256(PayloadFile.sha256(referenceBytes));
        payload.setPayloadSizeBytes((long) referenceBytes.length);
    }

    /** The documentation payload as indented JSON. */
    public static String toJson(Object payload) {
        try {
            // Takes Object, so the same serialisation settings apply whether it is given the whole
            // payload or a fragment of it.
            return MAPPER.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not serialise the documentation payload", e);
        }
    }

    /**
     * Only domain, project type and doc scope are normalised; every other identity string is
     * copied through unchanged, including null.
     */
    private static KlokProjectDocType projectOf(ProjectIdentity identity) {
        KlokProjectDocType project = new KlokProjectDocType();
        project.setTenant(identity.tenant());
        // An absent or blank domain ships as "common".
        project.setDomain(identity.domain() != null && !identity.domain().isBlank() ? identity.domain() : "common");
        project.setEnvironment(identity.environment());
        project.setProjectName(identity.projectName());
        project.setProjectType(projectTypeOf(identity.projectType()));
        project.setProjectVisibility(identity.projectVisibility());
        project.setProjectVersion(identity.projectVersion());
        project.setProjectDescription(identity.projectDescription());
        project.setTenantShortCode(identity.tenantShortCode());
        project.setRepoPath(identity.repoPath());
        project.setRepoWebUrl(identity.repoWebUrl());
        project.setGitServerHint(identity.gitServerHint());
        project.setCommitSha(identity.commitSha());
        project.setBranch(identity.branch());
        project.setPipelineId(identity.pipelineId());
        project.setPipelineUrl(identity.pipelineUrl());
        project.setDocsRepoPath(identity.docsRepoPath());
        project.setDocId(identity.docId());
        project.setDocScope(docScopeOf(identity.docScope()));
        // The generation time is taken at build time, so two builds from identical inputs still
        // differ in generatedAt and therefore in payloadSha256.
        project.setGeneratedAt(Instant.now());
        project.setGeneratorVersion(identity.generatorVersion());
        return project;
    }

    /**
     * The input is trimmed and upper-cased with the ROOT locale before the enum lookup, so " foo "
     * looks for a constant named FOO. Null, blank or unmatched input yields OTHER.
     */
    private static KlokProjectTypeType projectTypeOf(String type) {
        if (type == null || type.isBlank()) {
            return KlokProjectTypeType.OTHER;
        }
        try {
            return KlokProjectTypeType.valueOf(type.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // An unknown project type degrades to OTHER instead of failing the build.
            return KlokProjectTypeType.OTHER;
        }
    }

    /**
     * Uses the same trim and upper-case lookup as projectTypeOf. A null, blank or unrecognised
     * scope falls back to TENANT.
     */
    private static KlokDocScopeType docScopeOf(String scope) {
        if (scope == null || scope.isBlank()) {
            return KlokDocScopeType.TENANT;
        }
        try {
            return KlokDocScopeType.valueOf(scope.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return KlokDocScopeType.TENANT;
        }
    }

    /**
     * The encoding label goes through EncodingMapper, where any label other than BASE64 or
     * GZIP_BASE64 becomes NONE. Content is copied as PayloadFile holds it, without decoding.
     */
    private static KlokDocsFileType docsFileOf(PayloadFile file) {
        KlokDocsFileType docs = new KlokDocsFileType();
        docs.setPath(file.path());
        docs.setContentType(file.contentType());
        docs.setSha256(file.sha256());
        docs.setSizeBytes(file.sizeBytes());
        docs.setEncoding(EncodingMapper.toDatamodel(file.encoding()));
        docs.setContent(file.content());
        return docs;
    }

    /**
     * Carries the same file fields as docsFileOf plus the collector's kind string, which passes
     * through as a plain string rather than an enum.
     */
    private static KlokAttachmentType attachmentOf(AttachmentCollector.Attachment attachment) {
        PayloadFile file = attachment.file();
        KlokAttachmentType result = new KlokAttachmentType();
        result.setPath(file.path());
        result.setKind(attachment.kind());
        result.setContentType(file.contentType());
        result.setSha256(file.sha256());
        result.setSizeBytes(file.sizeBytes());
        result.setEncoding(EncodingMapper.toDatamodel(file.encoding()));
        result.setContent(file.content());
        return result;
    }

    /**
     * The value is already replaced by the masking string when masked is true, so the real secret
     * never reaches this mapping.
     */
    private static KlokConfigKeyType configKeyOf(ConfigKeyCollector.ConfigKey key) {
        KlokConfigKeyType result = new KlokConfigKeyType();
        result.setKey(key.key());
        result.setValue(key.value());
        result.setMasked(key.masked());
        result.setRouteId(key.routeId());
        result.setComment(key.comment());
        return result;
    }

    private static KlokSolutionDocType solutionOf(SolutionCollector.Solution solution) {
        KlokSolutionDocType result = new KlokSolutionDocType();
        result.setSolutionKey(solution.solutionKey());
        result.setSolutionNumber(solution.solutionNumber());
        result.setTenantShortCode(solution.tenantShortCode());
        result.setName(solution.name());
        result.setSlug(solution.slug());
        result.setInformationDomain(solution.informationDomain());
        result.setBusinessContext(solution.businessContext());
        result.setServiceLevelRequirements(solution.serviceLevelRequirements());
        result.setDataModelContext(solution.dataModelContext());
        result.setHldPath(solution.hldPath());
        result.setHldMarkdown(solution.hldMarkdown());
        result.setRouteIds(solution.routeIds());
        result.setDeclaredIn(declaredInOf(solution.declaredIn()));
        return result;
    }

    /**
     * Unlike the other enum mappings, there is no trimming or case folding here, so only an exact
     * constant name matches. Enum.valueOf throws NullPointerException on a null name, which is why
     * both exceptions are caught; either case yields ROUTE_NAME.
     */
    private static KlokSolutionDeclaredInType declaredInOf(String declaredIn) {
        try {
            return KlokSolutionDeclaredInType.valueOf(declaredIn);
        } catch (IllegalArgumentException | NullPointerException e) {
            return KlokSolutionDeclaredInType.ROUTE_NAME;
        }
    }
}
