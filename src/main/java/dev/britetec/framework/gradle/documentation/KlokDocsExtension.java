package dev.britetec.framework.gradle.documentation;

import javax.inject.Inject;

import org.gradle.api.Project;
import org.gradle.api.provider.Property;

/**
 * The {@code klokDocs { }} block.
 */
public abstract class KlokDocsExtension {

    /** The name of this Gradle extension. */
    public static final String NAME = "klokDocs";

    /** Default component of the AI task topic; full topic becomes {@code <projectName>.<suffix>}. */
    public static final String DEFAULT_TOPIC_SUFFIX = "documentation_project_prepared";

    /** Default budget for the inline payload: 3 MiB. */
    public static final long DEFAULT_MAX_INLINE_PAYLOAD_BYTES = 3L * 1024 * 1024;

    /** The default context endpoint. */
    public static final String DEFAULT_CONTEXT_URL = "https://docs-portal.example";

    @Inject
    public KlokDocsExtension(Project project) {
        // Conventions apply only while the build script sets nothing. repoPath, docsRepoPath,
        // docId, docScope, solutionKey and openApiSpec get none, so they stay absent unless set
        // and must be read with getOrNull or isPresent.
        getEnabled().convention(true);
        getTopicSuffix().convention(DEFAULT_TOPIC_SUFFIX);
        // By default a failed publish only logs a warning and the build carries on.
        getFailOnPublishError().convention(false);
        // 3L * 1024 * 1024 = 3,145,728 bytes; the L keeps the arithmetic in long.
        getMaxInlinePayloadBytes().convention(DEFAULT_MAX_INLINE_PAYLOAD_BYTES);
        getIncludeKlokDocs().convention(true);
        getIncludeSources().convention(true);
        getPublishContext().convention(true);
        // The portal URL can still be replaced per project through klokDocs.contextUrl.
        getContextUrl().convention(DEFAULT_CONTEXT_URL);
    }

    /** Master switch. Defaults to {@code true}; set {@code false} to disable the whole plugin. */
    public abstract Property<Boolean> getEnabled();

    /**
     * Component of the AI task topic; the full topic becomes {@code <projectName>.<topicSuffix>}.
     * Defaults to {@value #DEFAULT_TOPIC_SUFFIX}.
     */
    public abstract Property<String> getTopicSuffix();

    /** Whether a failure to publish fails the build. Defaults to {@code false}. */
    public abstract Property<Boolean> getFailOnPublishError();

    /** Maximum payload bytes embedded inline. Defaults to {@value #DEFAULT_MAX_INLINE_PAYLOAD_BYTES}. */
    public abstract Property<Long> getMaxInlinePayloadBytes();

    // ---- Convention knobs. Plain strings; the preparation logic resolves the paths. ----

    /**
     * Repository path of the project, such as {@code acme/application/sales/orders}; defaults to
     * {@code CI_PROJECT_PATH}. Optional.
     */
    public abstract Property<String> getRepoPath();

    /** Path of the project's documentation in the docs repo; derived from repoPath when unset. Optional. */
    public abstract Property<String> getDocsRepoPath();

    /** Documentation id the project claims; derived from repoPath when unset. Optional. */
    public abstract Property<String> getDocId();

    /** Scope of the documentation; derived from repoPath when unset. Optional. */
    public abstract Property<String> getDocScope();

    /**
     * Customer/partner solution key, such as {@code NM001}. It is the fallback solution identifier;
     * {@code klok-docs/solution.meta.json} takes precedence when both are present. Optional.
     */
    public abstract Property<String> getSolutionKey();

    // ---- OpenAPI contract steering. ----

    /** Explicit OpenAPI YAML/JSON file relative to the solution project. Optional. */
    public abstract Property<String> getOpenApiSpec();

    // ---- Whole-directory switches. Optional (all default to true when unset). ----

    /**
     * Include the contents of {@code ./klok-docs} in the documentation payload. Allows it to be switched off entirely.
     * Default {@code true}.
     */
    public abstract Property<Boolean> getIncludeKlokDocs();

    /**
     * Include the sources in the documentation payload. Default {@code true}.
     */
    public abstract Property<Boolean> getIncludeSources();

    /**
     * Post the documentation payload to the integration context ({@code publishKlokContext}). Default {@code true}; {@code false}
     * disables the Gradle publisher for this project.
     */
    public abstract Property<Boolean> getPublishContext();

    /**
     * Base URL the integration context is published to. Default {@value #DEFAULT_CONTEXT_URL}.
     */
    public abstract Property<String> getContextUrl();
}
