package dev.britetec.framework.gradle;

import dev.britetec.framework.gradle.agents.InitKlokAgentsTask;
import dev.britetec.framework.gradle.documentation.DocsNaming;
import dev.britetec.framework.gradle.documentation.KlokDocsExtension;
import dev.britetec.framework.gradle.documentation.PublishKlokContextTask;
import dev.britetec.framework.gradle.documentation.ScanKlokRoutesTask;
import dev.britetec.framework.gradle.libsupdate.KlokLibsUpdateExtension;
import dev.britetec.framework.gradle.libsupdate.UpdateKlokLibsTomlTask;
import dev.britetec.framework.gradle.model.ProjectType;
import dev.britetec.framework.gradle.model.ProjectVisibility;
import dev.britetec.framework.gradle.notification.PulsarNotifierExtension;
import dev.britetec.framework.gradle.notification.PulsarNotifierTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ExternalModuleDependencyBundle;
import org.gradle.api.artifacts.MinimalExternalModuleDependency;
import org.gradle.api.artifacts.VersionCatalog;
import org.gradle.api.artifacts.VersionCatalogsExtension;
import org.gradle.api.artifacts.dsl.DependencyHandler;
import org.gradle.api.plugins.ExtraPropertiesExtension;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.api.tasks.testing.Test;
import org.gradle.jvm.toolchain.JavaLanguageVersion;
import org.jreleaser.gradle.plugin.JReleaserExtension;
import org.jreleaser.gradle.plugin.JReleaserPlugin;
import org.jreleaser.model.Active;
import org.jreleaser.model.Changelog;

/**
 * Main Gradle plugin for Klok applications and libraries.
 *
 * <p>This plugin is the primary entry point for consumers of the Klok framework
 * ecosystem. When applied, it:</p>
 *
 * <ol>
 *   <li><strong>Applies required plugins:</strong> {@code java-library},
 *       {@code maven-publish} and JReleaser.</li>
 *   <li><strong>Registers the {@code klok} DSL extension:</strong> Provides a
 *       {@link KlokExtension} for configuring tenant, version, project type,
 *       domain, and broker settings.</li>
 *   <li><strong>Registers repository management:</strong> Creates a
 *       {@code klokRespositories} extension backed by {@link KlokRepositoryHandler}.</li>
 *   <li><strong>Registers the {@code updateKlokLibsToml} task:</strong> Fetches
 *       the Klok dependency catalog TOML from a configured URL.</li>
 *   <li><strong>Configures Java compilation:</strong> Sets the Java toolchain
 *       to 21 and enables source Jar generation, plus Javadoc Jar generation
 *       unless it is disabled.</li>
 *   <li><strong>Configures testing:</strong> Enables JUnit Platform for all
 *       test tasks.</li>
 *   <li><strong>Maps ProjectType to dependency bundles:</strong> Based on the
 *       configured project type, adds the appropriate dependency bundle:
 *       <ul>
 *         <li>{@code INTEGRATION} project → {@code klokIntegrationImpl} bundle
 *             (with enforced Quarkus platform)</li>
 *         <li>{@code DATAMODEL} project → {@code klokDatamodelImpl} bundle</li>
 *         <li>{@code APPLICATION} project → {@code klokApplicationImpl} bundle</li>
 *       </ul>
 *   </li>
 *   <li><strong>Configures documentation generation:</strong> Registers the
 *       {@code initDocsGeneration} and {@code publishKlokDocs} tasks for Klok
 *       route scanning, plus the {@link KlokDocsExtension DSL}. Both tasks are
 *       grouped under {@code klok}; {@code initDocsGeneration} writes the
 *       documentation payload locally, {@code publishKlokDocs} additionally sends a
 *       {@code KlokProjectBuildEvent} to Apache Pulsar. Defaults are derived from
 *       {@link KlokExtension}, falling back to the {@code CI_*} environment
 *       variables; {@code repoPath} defaults to {@code CI_PROJECT_PATH}.</li>
 * </ol>
 *
 * <h3>Dependency Configurations</h3>
 *
 * <p>The following custom Gradle configurations are exposed by this plugin.</p>
 *
 * <h4>{@code klokFrameworkSourcesForDocumentation}</h4>
 * <p>Resolves source JARs for Klok framework dependencies from {@code klokLibs},
 * which are used by the route scan inside {@link ScanKlokRoutesTask}.
 * {@code KlokPlugin} explicitly maps each dependency in the
 * {@code klokIntegrationImpl} bundle to the corresponding
 * {@code <group>:<name>:<version>:sources@jar} form.</p>
 *
 * <h4>{@code klokDataModelJarsForDocumentation}</h4>
 * <p>Resolves compiled JARs for Klok data-model dependencies, which are passed
 * to {@link ScanKlokRoutesTask} as its data-model JARs.</p>
 *
 * <h3>Version Calculation</h3>
 *
 * <p>The final project version follows the pattern:
 * {@code MAJOR.MINOR.PATCH[-build.BUILD_TIMESTAMP]}. The timestamp is read from
 * the Gradle property {@code klokBuildTimestamp}, then from the
 * {@code KLOK_BUILD_TIMESTAMP} environment variable; otherwise it is generated
 * once per build as a {@code yyMMddHHmmss} timestamp and shared by all modules
 * through the root project's extra property
 * {@value #SHARED_BUILD_TIMESTAMP_PROPERTY}. The version metadata can be
 * disabled via {@code klok.disableTimestampVersionMetadata = "true"}.</p>
 *
 * @see KlokExtension
 * @see dev.britetec.framework.gradle.documentation.ScanKlokRoutesTask
 * @see UpdateKlokLibsTomlTask
 */
public class KlokPlugin implements Plugin<Project> {

    // Property names for configuration via -P or gradle.properties
    public static final String PROP_KLOK_GITLAB_BASE_URL = "klokGitlabBaseUrl";
    public static final String PROP_KLOK_TENANT = "klokTenant";
    public static final String PROP_KLOK_GIT_AUTH_TOKEN = "klokGitAuthToken";

    // Environment variable names
    public static final String ENV_GITLAB_TOKEN = "KLOK_GITLAB_AUTH_TOKEN";
    private static final String ENV_CI_API_V4_URL = "CI_API_V4_URL";
    private static final String ENV_CI_PROJECT_ID = "CI_PROJECT_ID";
    private static final String ENV_CI_JOB_TOKEN = "CI_JOB_TOKEN";

    // Configuration names for doc generation sources and data models
    public static final String FRAMEWORK_SOURCES_CONFIG_NAME = "klokFrameworkSourcesForDocumentation";
    public static final String DATA_MODEL_JARS_CONFIG_NAME = "klokDataModelJarsForDocumentation";

    /**
     * Applies the Klok plugin: configures DSL extensions, dependency configurations,
     * repository resolution, publishing, Java compilation, testing, and the
     * documentation-generation tasks.
     *
     * @param project the Gradle project to configure
     */
    @Override
    public void apply(Project project) {
        // --- Ensure KlokExtension is available ---
        // The `klok` extension is reused if present, otherwise created here,
        // so the plugin can read the DSL settings.
        KlokExtension klok = ensureKlokExtension(project);

        // Apply core plugins that all Klok projects will use
        applyCorePlugins(project);

        // The handler gets this project's repository container, so repositories it adds apply to
        // this project only.
        project.getExtensions().create("klokRespositories", KlokRepositoryHandler.class, project, project.getRepositories());

        KlokLibsUpdateExtension extension = project.getExtensions().create("klokLibsUpdate", KlokLibsUpdateExtension.class);
        PulsarNotifierExtension pulsarExtension = project.getExtensions().create("pulsarNotifierConfig", PulsarNotifierExtension.class);

        // --- Register custom dependency configurations ---
        //
        // klokFrameworkSourcesForDocumentation: resolvable only, holds the source
        // JARs consumed by ScanKlokRoutesTask.
        //
        // klokDataModelJarsForDocumentation: resolvable only, holds the compiled
        // data-model JARs consumed by ScanKlokRoutesTask.
        Configuration frameworkSourcesConfig = project.getConfigurations().create(FRAMEWORK_SOURCES_CONFIG_NAME, config -> {
            config.setDescription("Resolves sources JARs for Klok framework dependencies needed for documentation generation.");
            config.setVisible(false);
            config.setCanBeConsumed(false);
            config.setCanBeResolved(true);
        });
        
        Configuration dataModelJarsConfig = project.getConfigurations().create(DATA_MODEL_JARS_CONFIG_NAME, config -> {
            config.setDescription("Resolves compiled JARs for Klok data model dependencies (for schemas, etc.) for documentation.");
            config.setVisible(false);
            config.setCanBeConsumed(false);
            config.setCanBeResolved(true);
        });

        // --- Register the updateKlokLibsToml task ---
        project.getTasks().register("updateKlokLibsToml", UpdateKlokLibsTomlTask.class, task -> {
            task.setDescription("Fetches the Klok dependency catalog TOML file and replaces the local version.");
            task.setGroup("klok");
            task.getFileUrl().set(extension.getUrl());
            // The target path resolves against the project directory. A relative targetPath
            // therefore never lands under the build directory.
            task.getTargetFile().set(project.getLayout().getProjectDirectory().file(extension.getTargetPath()));
        });

        // Install Klok agent guidelines from the klok-agents.zip asset of the
        // dependency catalog; initKlokAgents is an alias for updateKlokAgents.
        TaskProvider<InitKlokAgentsTask> updateAgents = project.getTasks()
                .register("updateKlokAgents", InitKlokAgentsTask.class, task -> {
                    configureAgentsTask(project, klok, task);
                    task.setDescription("Fetches klok-agents.zip from the dependency catalog and writes KLOK-AGENTS.md, the managed row in every harness file and the klok-* skills.");
                });
        // Has no action of its own. Running it only triggers updateKlokAgents through the
        // dependency.
        project.getTasks().register("initKlokAgents", task -> {
            task.setGroup("klok");
            task.setDescription("Alias for updateKlokAgents.");
            task.dependsOn(updateAgents);
        });

        // --- Register documentation generation DSL and tasks ---
        project.getExtensions().create("klokDocs", KlokDocsExtension.class, project);
        // Both documentation tasks share one type and one configuration method. They differ only
        // in the sendToPulsar default and the description.
        project.getTasks().register("initDocsGeneration", ScanKlokRoutesTask.class,
                task -> configureDocumentationTask(project, klok, task, false));
        project.getTasks().register("publishKlokDocs", ScanKlokRoutesTask.class,
                task -> configureDocumentationTask(project, klok, task, true));
        project.getTasks().register("publishKlokContext", PublishKlokContextTask.class,
                task -> configureContextPublishTask(project, task));

        // --- Log plugin application ---
        project.getLogger().info("KlokPlugin applied and KlokRepositoryHandler registered.");

        // --- After project evaluation: finalize configuration and resolve dependencies ---
        // This block runs after the project's build scripts (including the `klok {}` DSL block)
        // have been applied, ensuring all extension values are available for use.
        project.afterEvaluate(evaluated -> {
            // Calculate the version. The timestamp suffix comes from the shared
            // build timestamp resolver (see sharedBuildTimestamp).
            String meta = null;
            // Only the exact, case-sensitive string "false" keeps the timestamp suffix; any other
            // value, including "FALSE", drops it and leaves a plain MAJOR.MINOR.PATCH version.
            if (klok.getDisableTimestampVersionMetadata().get().equals("false")) {
                meta = sharedBuildTimestamp(project);
            }
            // With major 1, minor 4, patch 2 and a 12-digit stamp, this gives
            // "1.4.2-build.<stamp>". With metadata disabled it is just "1.4.2".
            String calculatedVersion = klok.getMajorVersion().get() + "." + klok.getMinorVersion().get() + "." + klok.getPatchVersion().get() + (meta == null ? "" : "-build." + meta);
            project.setVersion(calculatedVersion);

            // The project type must be defaulted before the group is derived below and before the
            // dependency-bundle switch reads it.
            if (klok.getProjectType().getOrNull() == null) {
                project.getLogger().warn("[KlokPlugin] No projectType configured in KlokExtension. Defaulting to APPLICATION.");
                klok.getProjectType().set(ProjectType.APPLICATION); // Default to application
            }

            // Set the default group if not explicitly configured by the user.
            // The group follows the Klok naming convention: dev.klok.<tenant>.<projectType>
            if (project.getGroup() == null || project.getGroup().toString().isEmpty()) {
                project.getLogger().warn("[KlokPlugin] No group configured. Defaulting to dev.klok.[tenant].[projectType]");
                // With tenant "t1" and type INTEGRATION, the group becomes
                // "dev.britetec.t1.integration". This runs only when the build script left the group
                // empty.
                project.setGroup("dev.britetec." + klok.getTenant().get() + "." + klok.getProjectType().get().name().toLowerCase());
            }

            // Write group/artifact/version to build/klok-release.properties.
            writeReleaseProperties(project, calculatedVersion);

            project.getLogger().lifecycle("[KlokPlugin] Project name: {}",  project.getName());
            project.getLogger().lifecycle("[KlokPlugin] Project grouo: {}", project.getGroup());
            project.getLogger().lifecycle("[KlokPlugin] Project version set to: {}", project.getVersion());
            project.getLogger().lifecycle("[KlokPlugin] Project maintainer: {}", klok.getMaintainer().get());
            project.getLogger().lifecycle("[KlokPlugin] Project maintainer email: {}", klok.getMaintainerEmail().get());
            project.getLogger().lifecycle("[KlokPlugin] Project description: {}", klok.getProjectDesc().get());

            // Configure Maven Publication for generating POM with metadata
            configureMavenPublications(project, klok);

            // Configure JReleaser for release management
            configureJreleaser(project, calculatedVersion, klok);

            // Log tenant information for debugging purposes
            String tenant = klok.getTenant().get();
            if (tenant != null) {
                project.getLogger().lifecycle("[KlokPlugin] Tenant configured: {}", tenant);
            } else {
                project.getLogger().warn("No tenant configured in KlokExtension (should have a default).");
            }

            // Log domain (environment) information for debugging purposes
            String domain = klok.getDomain().get();
            if (domain != null) {
                project.getLogger().lifecycle("[KlokPlugin] Domain configured: {}", domain);
            } else {
                project.getLogger().warn("No domain configured in KlokExtension (should have a default).");
            }

            // Map ProjectType from the DSL to the appropriate dependency bundle
            // from the klokLibs catalog. This ensures each project type gets
            // the correct set of Klok framework dependencies.
            ProjectType projectType = klok.getProjectType().get();
            if (projectType != null) {
                project.getLogger().info("ProjectType configured: {}", projectType);
                switch (projectType) {
                    case INTEGRATION:
                        addDependencyFromBundle(
                                "implementation",
                                "klokIntegrationImpl",
                                project,
                                true // Enforce platform BOMs for integration projects
                        );
                        project.getLogger().lifecycle("[KlokPlugin] Added INTEGRATION dependencies");
                        break;
                    case DATAMODEL:
                        addDependencyFromBundle(
                                "implementation",
                                "klokDatamodelImpl",
                                project
                        );
                        project.getLogger().lifecycle("[KlokPlugin] Added DATAMODEL dependencies");
                        break;
                    case APPLICATION:
                        addDependencyFromBundle(
                                "implementation",
                                "klokApplicationImpl",
                                project
                        );
                        project.getLogger().lifecycle("[KlokPlugin] Added APPLICATION dependencies");
                        break;
                    default:
                        project.getLogger().warn("[KlokPlugin] No specific dependencies configured for projectType: {}", projectType);
                        break;
                }
            } else {
                // This case should be preceded by the earlier warning about defaulting.
                project.getLogger().warn("[KlokPlugin] No projectType configured in KlokExtension (should have a default).");
            }

            // Pass the framework sources and data-model configurations to the
            // documentation generation tasks.
            project.getTasks().withType(ScanKlokRoutesTask.class).configureEach(task -> {
                evaluated.getLogger().lifecycle("[KlokPlugin] Configuring task '{}' with framework sources ({} files): {}",
                        task.getName(), frameworkSourcesConfig.getFiles().size(), frameworkSourcesConfig.getFiles());
                // The configurations are added as lazy file collections. The task sees their
                // contents when it runs, not a copy taken here.
                task.getFrameworkSourcesJars().from(frameworkSourcesConfig);
                task.getDataModelJars().from(dataModelJarsConfig);
            });
        });

        // --- Configure tasks and notification services ---
        setupTasksAndNotifier(project, pulsarExtension);

        // --- Configure Java compilation settings ---
        project.getExtensions().configure(JavaPluginExtension.class, javaExt -> {
            // Set the Java toolchain to version 21.
            javaExt.getToolchain().getLanguageVersion().set(JavaLanguageVersion.of(21));
            // Enable source and Javadoc JAR generation.
            javaExt.withSourcesJar();
            // Read in afterEvaluate, so a value set in the klok {} block is seen. Only the exact
            // string "false" adds the Javadoc JAR.
            project.afterEvaluate(evaluated -> {
                if(klok.getDisableJavaDocGeneration().get().equals("false")){
                    javaExt.withJavadocJar();
                }
            });
        });
        // Enable JUnit Platform for all test tasks.
        project.getTasks().withType(Test.class).configureEach(task -> {
            // Applies to test tasks registered later as well, because configureEach is lazy.
            task.useJUnitPlatform();
        });
        project.getLogger().lifecycle("[KlokPlugin] Applied successfully to project '{}'", project.getName());
    }

    /**
     * Ensures that the {@link KlokExtension} is present on the given {@code project}.
     * If the extension already exists, it is retrieved; otherwise, it is created.
     *
     * @param project The Gradle project to configure.
     * @return The present or newly created {@link KlokExtension}.
     */
    private KlokExtension ensureKlokExtension(Project project) {
        // Reuses an existing extension. A second create("klok", ...) would fail, because Gradle
        // rejects duplicate extension names.
        if (project.getExtensions().findByType(KlokExtension.class) != null) {
            return project.getExtensions().getByType(KlokExtension.class);
        }
        return project.getExtensions().create("klok", KlokExtension.class, project);
    }

    /**
     * Applies the essential plugins required by Klok projects:
     * <ul>
     *     <li>{@link org.gradle.api.plugins.JavaLibraryPlugin java-library}
     *         &mdash; for library artifact support.</li>
     *     <li>{@link org.gradle.api.publish.maven.plugins.MavenPublishPlugin maven-publish}
     *         &mdash; for native Maven publication.</li>
     *     <li>{@link org.jreleaser.gradle.plugin.JReleaserPlugin JReleaser} &mdash; for
     *         release automation.</li>
     * </ul>
     *
     * @param project the Gradle project
     */
    private void applyCorePlugins(Project project) {
        project.getPluginManager().apply("java-library");
        project.getPluginManager().apply("maven-publish");
        project.getPluginManager().apply(JReleaserPlugin.class);
    }

    /**
     * Configures the Maven Publication named "maven" for the Java component,
     * with POM metadata: name, description, URL, license, developer, and SCM
     * information. Also registers the local {@code staging-deploy} repository.
     *
     * @param project the Gradle project to configure
     * @param klok    the extension holding project metadata
     */
    private void configureMavenPublications(Project project, KlokExtension klok) {
        project.getExtensions().configure(PublishingExtension.class, publishingExt -> {
            publishingExt.getPublications().create(
                    "maven",
                    MavenPublication.class,
                    mavenPub -> {
                        mavenPub.from(project.getComponents().getByName("java"));
                        mavenPub.pom(pom -> {
                            pom.getName().set(klok.getProjectDisplayName());
                            pom.getDescription().set(klok.getProjectDesc());
                            pom.getUrl().set(klok.getRepoWebUrl());
                            pom.licenses(licenses ->
                                    licenses.license(license -> {
                                        license.getName().set(klok.getProjectLicenseName());
                                        license.getUrl().set(klok.getProjectLicenseUrl());
                                    })
                            );
                            pom.developers(developers ->
                                    developers.developer(developer -> {
                                        developer.getName().set(klok.getMaintainer());
                                        developer.getEmail().set(klok.getMaintainerEmail());
                                    })
                            );
                            pom.scm(scm -> {
                                scm.getConnection().set(klok.getScmConnection());
                                scm.getDeveloperConnection().set(klok.getScmDeveloperConnection());
                                scm.getUrl().set(klok.getRepoWebUrl());
                            });
                        });
                    }
            );
            // Local staging repository that JReleaser deploys from
            publishingExt.getRepositories().maven(repo -> {
                repo.setName("JReleaserStaging");
                repo.setUrl(project.getLayout().getBuildDirectory().dir("staging-deploy"));
            });
        });
    }

    static final String SHARED_BUILD_TIMESTAMP_PROPERTY = "klokSharedBuildTimestamp";

    /**
     * Resolves the shared build timestamp used as the {@code build.<timestamp>} version
     * suffix, so all modules built from the same root invocation share one value. The
     * lookup order is:
     *
     * <ol>
     *   <li>Project property {@code klokBuildTimestamp}.</li>
     *   <li>Environment variable {@code KLOK_BUILD_TIMESTAMP}.</li>
     *   <li>Root-project cache: the value stored as extra property
     *       {@value #SHARED_BUILD_TIMESTAMP_PROPERTY} on the root project.</li>
     *   <li>Otherwise a fresh {@code yyMMddHHmmss} timestamp, cached on the root
     *       project for the build.</li>
     * </ol>
     */
    static String sharedBuildTimestamp(Project project) {
        // An externally injected timestamp takes precedence.
        Object fromBuild = project.findProperty("klokBuildTimestamp");
        // A blank property counts as unset and falls through to the environment variable.
        // Surrounding whitespace is trimmed from an accepted value.
        if (fromBuild != null && !fromBuild.toString().isBlank()) {
            return fromBuild.toString().trim();
        }
        String fromEnv = System.getenv("KLOK_BUILD_TIMESTAMP");
        if (fromEnv != null && !fromEnv.isBlank()) {
            return fromEnv.trim();
        }
        // The cache lives on the root project, so every subproject in one build reads the same
        // stamp. A new build invocation generates a new one.
        ExtraPropertiesExtension ext = project.getRootProject().getExtensions().getExtraProperties();
        // Projects can be configured in parallel. The check and the set must happen together, or
        // two modules could store different stamps.
        synchronized (KlokPlugin.class) {
            if (ext.has(SHARED_BUILD_TIMESTAMP_PROPERTY)) {
                // String.valueOf accepts a value stored on the root project as a non-String extra
                // property.
                return String.valueOf(ext.get(SHARED_BUILD_TIMESTAMP_PROPERTY));
            }
            // The stamp is always 12 digits, two each for year, month, day, hour, minute and
            // second, in the JVM's default time zone. Builds started in the same second get the
            // same stamp.
            String stamp = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
            ext.set(SHARED_BUILD_TIMESTAMP_PROPERTY, stamp);
            return stamp;
        }
    }

    /**
     * Writes {@code group=}, {@code artifact=}, and {@code version=} to
     * {@code klok-release.properties} in the project build directory.
     *
     * <p>Failures are logged as warnings and never abort the build.</p>
     *
     * @param project the Gradle project being configured
     * @param version the fully-resolved version string
     */
    static void writeReleaseProperties(Project project, String version) {
        try {
            Path propsPath = project.getLayout().getBuildDirectory()
                    .file("klok-release.properties").get().getAsFile().toPath();
            // This runs at configuration time, when the build directory may not exist yet.
            Files.createDirectories(propsPath.getParent());
            String content = "group="    + project.getGroup()   + "\n"
                           + "artifact=" + project.getName()    + "\n"
                           + "version="  + version             + "\n";
            // Overwrites any file from an earlier configuration, so the file always reflects the
            // current version.
            Files.writeString(propsPath, content);
        } catch (IOException e) {
            project.getLogger().warn("[KlokPlugin] Could not write klok-release.properties: {}", e.getMessage());
        }
    }

    /**
     * Resolves a string from a Gradle project property, then an environment variable,
     * then a supplied default.
     *
     * @param project The Gradle project that owns the property lookup context.
     * @param propName The name of the Gradle project property to check first.
     * @param envName The environment variable fallback.
     * @param defaultValue Value returned when neither source is set.
     * @return The resolved, trimmed value, or {@code defaultValue} when neither source is set.
     */
    static String stringProperty(Project project, String propName, String envName, String defaultValue) {
        // Precedence is property, then environment variable, then default. A blank value at either
        // level counts as unset. Callers pass a null default to mean "not configured".
        Object fromProp = project.findProperty(propName);
        if (fromProp != null && !fromProp.toString().isBlank()) {
            return fromProp.toString().trim();
        }
        String fromEnv = System.getenv(envName);
        if (fromEnv != null && !fromEnv.isBlank()) {
            return fromEnv.trim();
        }
        return defaultValue;
    }

    /**
     * Configures the plugin-owned {@code updateKlokAgents} task. Asset sources:
     *
     * <ol>
     *   <li>{@code klokAgentsAssetsDir} → local directory of the extracted assets.</li>
     *   <li>{@code klokAgentsZipUrl} → explicit download source.</li>
     *   <li>default → {@code klok-agents.zip} from the main branch of the
     *       dependency-catalog project.</li>
     * </ol>
     *
     * <p>Authentication is optional: a token via {@code -PklokGitAuthToken} or
     * {@code GITLAB_TOKEN} is sent as {@code PRIVATE-TOKEN}, otherwise
     * {@code CI_JOB_TOKEN} as {@code JOB-TOKEN}; when neither is set no auth header
     * is configured.</p>
     */
    private static void configureAgentsTask(Project project, KlokExtension klok, InitKlokAgentsTask task) {
        task.setGroup("klok");
        task.getTargetDir().set(project.getLayout().getProjectDirectory());

        // Wrapped in a provider so the project type is read when the task needs it. By then
        // afterEvaluate has applied the APPLICATION default.
        task.getProjectType().convention(project.provider(() -> agentsProjectType(project, klok)));
        // Read at configuration time. A later change to the property or variable is not seen by an
        // already configured task.
        task.getTools().convention(stringProperty(project, "klokAgentsTools", "KLOK_AGENTS_TOOLS", "all"));
        // Skills stay on unless the value is "false", ignoring case. Dry run is the opposite: it
        // is off unless the value is "true".
        task.getWithSkills().convention(project.provider(() ->
                !"false".equalsIgnoreCase(stringProperty(project, "klokAgentsSkills", "KLOK_AGENTS_SKILLS", "true"))));
        task.getDryRun().convention(project.provider(() ->
                "true".equalsIgnoreCase(stringProperty(project, "klokAgentsDryRun", "KLOK_AGENTS_DRY_RUN", "false"))));

        String zipUrl = stringProperty(project, "klokAgentsZipUrl", "KLOK_AGENTS_ZIP_URL",
                "https://git.vendor.example/framework/dependency-catalog/-/raw/main/klok-agents.zip?ref_type=heads");
        task.getZipUrl().convention(zipUrl);

        // Optional local directory of the extracted assets.
        String assetsDir = stringProperty(project, "klokAgentsAssetsDir", "KLOK_AGENTS_ASSETS_DIR", null);
        if (assetsDir != null) {
            task.getAssetsDir().set(assetsDir);
        }

        // The cache sits under the Gradle user home, so it is shared by every project built with
        // that home directory.
        task.getCacheDir().set(new File(project.getGradle().getGradleUserHomeDir(), "caches/klok-agents"));

        // Optional authentication. An explicit token from Gradle property or env wins and is
        // sent as PRIVATE-TOKEN; otherwise CI_JOB_TOKEN is sent as JOB-TOKEN. When neither is
        // set no authentication is configured.
        String ciJobToken = System.getenv("CI_JOB_TOKEN");
        // When both tokens exist, the explicit token always wins. The job token is used only if no
        // explicit token is found.
        String explicitToken = stringProperty(project, "klokGitAuthToken", "GITLAB_TOKEN", null);
        if (explicitToken != null) {
            task.getAuthHeader().set("PRIVATE-TOKEN");
            task.getAuthValue().set(explicitToken);
        } else if (ciJobToken != null) {
            task.getAuthHeader().set("JOB-TOKEN");
            task.getAuthValue().set(ciJobToken);
        }
    }

    /**
     * Resolves the project-type overlay: an explicit {@code klokAgentsType} override
     * (Gradle property or {@code KLOK_AGENTS_TYPE} env var) wins and is lowercased,
     * otherwise the project type configured via {@code klok.projectType} is mapped
     * to the matching agents-zip overlay (integration → {@code integration},
     * datamodel → {@code datamodel}, application → {@code application}, any other
     * type → {@code framework}).
     *
     * <p>An unset project type resolves to {@code application}.</p>
     */
    static String agentsProjectType(Project project, KlokExtension klok) {
        String explicit = stringProperty(project, "klokAgentsType", "KLOK_AGENTS_TYPE", null);
        if (explicit != null) {
            // The override is only lowercased, not checked, so "INTEGRATION" becomes
            // "integration". An unknown name passes through unchanged.
            return explicit.toLowerCase();
        }
        ProjectType type = klok.getProjectType().getOrNull();
        if (type == null) {
            return "application";
        }
        return switch (type) {
            case INTEGRATION -> "integration";
            case DATAMODEL -> "datamodel";
            case APPLICATION -> "application";
            // Every project type without its own overlay maps to "framework".
            default -> "framework";
        };
    }

    /**
     * GitLab base URL precedence: {@code -PklokGitlabBaseUrl} → {@code KLOK_GITLAB_BASE_URL}
     * → default. Values without a scheme are prefixed with {@code https://}.
     */
    static String gitlabBaseUrl(Project project) {
        String base = stringProperty(project, PROP_KLOK_GITLAB_BASE_URL, "KLOK_GITLAB_BASE_URL", "https://git.vendor.example");
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "https://" + base;
        }
        return base;
    }

    /**
     * Configures JReleaser for release management.
     *
     * @param project The Gradle project being configured.
     * @param calculatedVersion The calculated version for the release.
     * @param klok The Klok extension containing project metadata.
     */
    private static void configureJreleaser(Project project, String calculatedVersion, KlokExtension klok) {
        project.getExtensions().configure(JReleaserExtension.class, ext -> {
            ext.getProject().getVersion().set(calculatedVersion);
            ext.getProject().getDescription().set(klok.getProjectDesc());
            ext.getProject().getWebsite().set(klok.getRepoWebUrl());
            // Both values are read eagerly, so the `klok {}` block must have set them before
            // afterEvaluate.
            String klokProjectMaintainer = klok.getMaintainer().get();
            String klokProjectMaintainerEmail = klok.getMaintainerEmail().get();
            // Produces a single author entry of the form "Name <email>".
            ext.getProject().getAuthors().set(List.of(klokProjectMaintainer + " <" + klokProjectMaintainerEmail + ">"));

            // These are conventions, so a `jreleaser {}` block can still override signing.
            ext.getSigning().getActive().convention(Active.ALWAYS);
            ext.getSigning().getArmored().convention(true);

            // Configure signing passphrase from environment variable (if set)
            String gpgPassphrase = System.getenv("JRELEASER_GPG_PASSPHRASE");
            // An empty passphrase counts as unset. Signing then stays active without one, and only
            // a warning is logged.
            if (gpgPassphrase != null && !gpgPassphrase.isEmpty()) {
                ext.getSigning().getPassphrase().set(gpgPassphrase);
            } else {
                project.getLogger().warn("JRELEASER_GPG_PASSPHRASE environment variable is not set. Signing might fail.");
            }

            // Only PUBLIC deploys to Maven Central. Every other visibility goes to the GitLab
            // package registry.
            if(klok.getProjectVisibility().get() == ProjectVisibility.PUBLIC){
                project.getLogger().lifecycle("[KlokPlugin] Setting up JReleaser Maven Central deployment for public project", project.getName());
                ext.getDeploy().maven(maven -> {
                    // Public projects deploy to Maven Central
                    maven.mavenCentral(mavenCentral -> {
                        mavenCentral.create("sonatype", sonatype -> {
                            sonatype.setActive("ALWAYS");
                            // The staging path must match the JReleaserStaging repository
                            // directory, build/staging-deploy. The Maven publication has to run
                            // before the deploy, or there is nothing to upload.
                            sonatype.stagingRepository("build/staging-deploy");
                            sonatype.getUrl().set("https://central.sonatype.com/api/v1/publisher");
                        });
                    });
                });
            }else{
                project.getLogger().lifecycle("[KlokPlugin] Setting up JReleaser GitLab deployment for private project", project.getName());
                ext.getDeploy().maven(maven -> {
                    maven.gitlab(gitlab -> {
                        gitlab.create("klokGitlab", klokGitlab -> {
                            klokGitlab.getActive().set(Active.ALWAYS);

                            // Package registry of the current GitLab project
                            String ciServerHost = System.getenv("CI_SERVER_HOST");
                            String ciProjectId = System.getenv("CI_PROJECT_ID");
                            if (ciServerHost != null && ciProjectId != null) {
                                klokGitlab.getUrl().set("https://" + ciServerHost + "/api/v4/projects/" + ciProjectId + "/packages/maven");
                                klokGitlab.getProjectIdentifier().set(ciProjectId);
                            } else {
                                project.getLogger().warn("CI_SERVER_HOST or CI_PROJECT_ID environment variables not set. GitLab deployment may fail.");
                            }

                            // Get GitLab authentication token from environment variable
                            String gitAuthToken = System.getenv("CI_JOB_TOKEN");
                            if (gitAuthToken != null) {
                                // The CI job token is the registry password. Without it, only a
                                // warning is logged.
                                klokGitlab.getPassword().set(gitAuthToken);
                            } else {
                                project.getLogger().warn("CI_JOB_TOKEN environment variables not set. GitLab deployment may fail.");
                            }
                            // Same staging directory as the Central branch above, so both paths
                            // deploy from the same local repository.
                            klokGitlab.stagingRepository("build/staging-deploy");
                        });
                    });
                });
            }



            // Configure GitLab release details from the CI environment variables
            project.getLogger().lifecycle("[KlokPlugin] Configuring JReleaser release settings for project '{}'", project.getName());
            ext.getRelease().gitlab(gitlab -> {
                // Host (e.g., gitlab.com)
                String ciServerHost = System.getenv("CI_SERVER_HOST");
                if (ciServerHost != null) {
                    gitlab.getHost().set(ciServerHost);
                }

                // API V4 Endpoint
                String ciApiV4Url = System.getenv("CI_API_V4_URL");
                if (ciApiV4Url != null) {
                    gitlab.getApiEndpoint().set(ciApiV4Url);
                }

                // Project ID (numeric or namespace)
                String ciProjectId = System.getenv("CI_PROJECT_ID");
                if (ciProjectId != null) {
                    gitlab.getProjectIdentifier().set(ciProjectId);
                }
                // Owner (namespace/group name)
                String ciProjectNamespace = System.getenv("CI_PROJECT_NAMESPACE");
                if (ciProjectNamespace != null) {
                    gitlab.getRepoOwner().set(ciProjectNamespace);
                }

                // This block runs in afterEvaluate and uses set(), so it replaces any value the
                // build script gave these properties.
                gitlab.getOverwrite().set(false); // Do not overwrite existing release files by default
                gitlab.update(updateConfig -> updateConfig.getEnabled().set(true));

                // Changelog configuration
                gitlab.getChangelog().getFormatted().convention(Active.ALWAYS);
                gitlab.getChangelog().getPreset().convention("conventional-commits");
                gitlab.getChangelog().getSort().set(Changelog.Sort.DESC);
            });

            // Disable dry-run by default (set to true for testing)
            ext.getDryrun().set(false);

            // Enable Git root search
            ext.getGitRootSearch().set(true);
        });
    }

    /**
     * Registers the {@link PulsarNotifierTask} {@code sendPulsarNotification}, which
     * sends a notification to an Apache Pulsar topic.
     *
     * <p>The connection settings default to the values of the extension, and the
     * event source defaults to a {@code urn:gradle:} identifier of the task.</p>
     *
     * @param project The Gradle project.
     * @param extension The {@code PulsarNotifierExtension} holding the configured connection parameters.
     */
    private static void setupTasksAndNotifier(Project project, PulsarNotifierExtension extension){
        // Register the custom Klok Pulsar notification task
        project.getTasks().register("sendPulsarNotification", PulsarNotifierTask.class, task -> {
            task.setDescription("Sends a notification via Apache Pulsar.");
            task.setGroup("notification");
            task.getPulsarServiceUrl().convention(extension.getServiceUrl());
            task.getPulsarTopic().convention(extension.getTopic());
            task.getPulsarAuthPluginClassName().convention(extension.getAuthPluginClassName());
            task.getPulsarAuthParams().convention(extension.getAuthParams());
            task.getIncludeGitDiff().convention(false);
            // For project path ":app" the source is "urn:gradle::app:sendPulsarNotification". For
            // the root project it is "urn:gradle:::sendPulsarNotification".
            task.getEventSource().convention("urn:gradle:" + project.getPath() + ":" + task.getName());
        });
    }

    /**
     * Returns {@code explicit} when it carries a value, otherwise {@code derived}.
     * Lazy: it composes providers without ever reading either one eagerly.
     */
    private static <T> Provider<T> orExplicit(Provider<T> explicit, Provider<T> derived) {
        // A null explicit provider stands for an absent klokDocs extension. The derived provider
        // is then used alone.
        return explicit == null ? derived : explicit.orElse(derived);
    }

    /**
     * Configures the {@link PublishKlokContextTask} that posts the assembled
     * documentation payload to the integration context graph. The wiring is fully
     * lazy (providers and file layouts only), including reading
     * {@code KLOK_INTEGRATION_CONTEXT_TOKEN} via {@link ProviderFactory#environmentVariable}.
     */
    private static void configureContextPublishTask(Project project, PublishKlokContextTask task) {
        task.setGroup("klok");
        task.setDescription("Posts the documentation payload to the integration context graph on vendor.example.");
        // Ordering only: when the producer tasks run in the same invocation, the
        // payload is written before it is posted. No dependency is added.
        task.mustRunAfter("initDocsGeneration", "publishKlokDocs");

        // getByType cannot fail here, because klokDocs is created in apply before this task is
        // registered.
        KlokDocsExtension klokDocs = project.getExtensions().getByType(KlokDocsExtension.class);
        ProviderFactory providers = project.getProviders();

        // The publish reads the file written by the documentation tasks.
        task.getPayloadFile().convention(
                project.getLayout().getBuildDirectory().file("klok-docs/project-documentation.json"));
        // Resolution chain: env override, then the `klokDocs { }` extension value.
        task.getContextUrl().convention(providers.environmentVariable("KLOK_DEV_URL")
                .orElse(klokDocs.getContextUrl()));
        task.getContextToken().convention(providers.environmentVariable("KLOK_INTEGRATION_CONTEXT_TOKEN"));
        task.getFailOnPublishError().convention(klokDocs.getFailOnPublishError());
        // Guard: master `enabled` AND `publishContext` must both hold, and the
        // env var `KLOK_CONTEXT_ENABLED=false` disables the publish.
        Provider<Boolean> configured = klokDocs.getEnabled()
                .zip(klokDocs.getPublishContext(), (docsEnabled, publish) -> docsEnabled && publish);
        // Only "false", ignoring case and surrounding whitespace, disables the publish. An unset
        // variable or any other value leaves it enabled.
        Provider<Boolean> environment = providers.environmentVariable("KLOK_CONTEXT_ENABLED")
                .map(value -> !"false".equalsIgnoreCase(value.strip()))
                .orElse(true);
        // The publish happens only when docs are enabled, publishContext holds and the environment
        // does not disable it.
        task.getPublishEnabled().convention(configured.zip(environment, (a, b) -> a && b));
    }

    /**
     * Configures one of the {@link ScanKlokRoutesTask} tasks.
     *
     * @param project The project being configured.
     * @param klok The Klok extension containing project metadata.
     * @param task The documentation generation task to configure.
     * @param sendToPulsarByDefault Whether {@link ScanKlokRoutesTask#getSendToPulsar()} should default to true.
     */
    private static void configureDocumentationTask(
            Project project,
            KlokExtension klok,
            ScanKlokRoutesTask task,
            boolean sendToPulsarByDefault) {
        task.setGroup("klok");
        task.setDescription(sendToPulsarByDefault
                ? "Scans Klok routes and publishes a KlokProjectBuildEvent to start documentation generation."
                : "Scans Klok routes and writes the documentation payload locally.");

        // Configure default source directories, classpath, and target package
        // from Java plugin extension (for Gradle scan)
        JavaPluginExtension javaExtension = project.getExtensions().getByType(JavaPluginExtension.class);
        SourceSet mainSourceSet = javaExtension.getSourceSets().getByName("main");
        task.getSourceDirectories().from(mainSourceSet.getJava().getSrcDirs());
        // Added as the configuration itself, so the classpath resolves only when the task uses it.
        task.getClasspath().from(project.getConfigurations().getByName("compileClasspath"));
        task.getTargetPackage().set("dev.britetec.framework.patterns");
        task.getTenant().convention(klok.getTenant());
        task.getEnv().convention(klok.getDomain());
        // This default is the only behavioural difference between initDocsGeneration and
        // publishKlokDocs.
        task.getSendToPulsar().convention(sendToPulsarByDefault);
        task.getPulsarServiceUrl().convention(klok.getBrokerUrl());
        task.getBrokerAuthUrl().convention(project.getProviders()
                .environmentVariable("KLOK_BROKER_AUTH_URL")
                .orElse("https://auth.vendor.example/auth/realms/klok"));
        task.getBrokerAuthClientId().convention(project.getProviders()
                .environmentVariable("KLOK_BROKER_AUTH_CLIENT_ID"));
        task.getBrokerAuthClientSecret().convention(project.getProviders()
                .environmentVariable("KLOK_BROKER_AUTH_CLIENT_SECRET"));
        task.getBrokerAuthAudience().convention(project.getProviders()
                .environmentVariable("KLOK_BROKER_AUTH_AUDIENCE")
                .orElse("pulsar"));
        task.getKlokInstanceName().convention(project.getProviders()
                .environmentVariable("KLOK_INSTANCE_NAME")
                .orElse(project.getName()));
        task.getRouteId().convention(project.getProviders()
                .environmentVariable("KLOK_ROUTE_ID")
                .orElse(task.getName()));
        task.getProducerContextSuffix().convention("documentation_source_prepared");
        task.getDocumentationEventSource().convention("urn:gradle:" + project.getPath() + ":" + task.getName());
        task.getDocumentationEventSubject().convention(project.getName());
        // The task is configured lazily, after apply has set the toolchain to 21, so this normally
        // records 21.
        if (javaExtension.getToolchain() != null && javaExtension.getToolchain().getLanguageVersion().isPresent()) {
            task.getJavaComplianceLevel().set(javaExtension.getToolchain().getLanguageVersion().get().asInt());
        }
        // Both documentation tasks write this one file. Running both overwrites the first result
        // with the second.
        task.getOutputFile().set(project.getLayout().getBuildDirectory().file("klok-docs/project-documentation.json"));

        // The klokDocs DSL may be absent; in that case no overrides are read from it.
        KlokDocsExtension klokDocs = project.getExtensions().findByType(KlokDocsExtension.class);
        ProviderFactory providers = project.getProviders();

        // --- Project metadata, defaulted lazily. Resolution order: klokDocs DSL → CI variable → fallback.
        task.getProjectDir().set(project.getLayout().getProjectDirectory());
        task.getProjectName().convention(project.getName());
        // Read through a provider so the version calculated in afterEvaluate is seen, not the
        // value present at registration.
        task.getProjectVersion().convention(project.provider(() -> String.valueOf(project.getVersion())));
        task.getProjectDescription().convention(project.provider(project::getDescription));
        task.getProjectType().convention(klok.getProjectType().map(Enum::name));
        task.getProjectVisibility().convention(klok.getProjectVisibility().map(Enum::name));
        task.getDomain().convention(klok.getDomain());
        // Defaults to "dev" when KLOK_ENVIRONMENT is unset.
        task.getEnvironment().convention(providers.environmentVariable("KLOK_ENVIRONMENT").orElse("dev"));
        task.getTenantShortCode().convention(providers.environmentVariable("KLOK_TENANT_SHORT")
                .orElse(providers.gradleProperty("klokTenantShort")));
        task.getCommitSha().convention(providers.environmentVariable("CI_COMMIT_SHA"));
        // CI_COMMIT_BRANCH is preferred. CI_COMMIT_REF_NAME is used when it is absent.
        task.getBranch().convention(providers.environmentVariable("CI_COMMIT_BRANCH")
                .orElse(providers.environmentVariable("CI_COMMIT_REF_NAME")));
        task.getPipelineId().convention(providers.environmentVariable("CI_PIPELINE_ID"));
        task.getPipelineUrl().convention(providers.environmentVariable("CI_PIPELINE_URL"));
        task.getRepoWebUrl().convention(providers.environmentVariable("CI_PROJECT_URL"));
        // The plugin's own version, from the Implementation-Version of its jar's manifest.
        task.getGeneratorVersion().convention("klok-gradle-plugin/" + KlokPlugin.class.getPackage().getImplementationVersion());

        // These conventions replace the defaults set above. The topic suffix replaces
        // "documentation_source_prepared".
        if (klokDocs != null) {
            task.getSolutionKey().convention(klokDocs.getSolutionKey());
            task.getOpenApiSpec().convention(klokDocs.getOpenApiSpec());
            task.getIncludeKlokDocs().convention(klokDocs.getIncludeKlokDocs());
            task.getIncludeSources().convention(klokDocs.getIncludeSources());
            task.getMaxInlinePayloadBytes().convention(klokDocs.getMaxInlinePayloadBytes());
            task.getFailOnPublishError().convention(klokDocs.getFailOnPublishError());
            task.getProducerContextSuffix().convention(klokDocs.getTopicSuffix());
        }

        // repoPath: the klokDocs DSL override wins, otherwise CI_PROJECT_PATH.
        Provider<String> dslRepoPath = klokDocs == null
                ? providers.provider(() -> null)
                : klokDocs.getRepoPath();
        Provider<String> repoPath = dslRepoPath.orElse(providers.environmentVariable("CI_PROJECT_PATH"));
        task.getRepoPath().convention(repoPath);

        // The documentation identity is derived from repoPath; an invalid path yields no identity.
        Provider<DocsNaming.DocsIdentity> identity = repoPath.map(path -> {
            try {
                return DocsNaming.docsNaming(path);
            } catch (IllegalArgumentException e) {
                project.getLogger()
                        .warn("[KlokPlugin] Cannot derive the documentation identity from \"{}\": {}", path, e.getMessage());
                return null;
            }
        });
        // An explicit DSL value wins. The derived identity fills in only when the DSL leaves the
        // property unset.
        task.getDocsRepoPath().convention(orExplicit(klokDocs == null ? null : klokDocs.getDocsRepoPath(),
                identity.map(DocsNaming.DocsIdentity::docsRepoPath)));
        task.getDocId().convention(orExplicit(klokDocs == null ? null : klokDocs.getDocId(),
                identity.map(DocsNaming.DocsIdentity::docId)));
        task.getDocScope().convention(orExplicit(klokDocs == null ? null : klokDocs.getDocScope(),
                identity.map(i -> i.scope().name())));
    }

    /**
     * Overloaded method to add dependencies from a specified bundle in the version catalog.
     * This defaults to not enforcing platform BOMs.
     *
     * @param dependencyScope The target Gradle configuration (e.g., "implementation").
     * @param targetBundleName The name of the bundle in the version catalog (e.g., "klokIntegrationImpl").
     * @param project The Gradle project to add dependencies to.
     */
    private static void addDependencyFromBundle(String dependencyScope, String targetBundleName, Project project){
        addDependencyFromBundle(dependencyScope, targetBundleName, project, false);
    }

    /**
     * Adds dependencies from a specified bundle in the version catalog to the given Gradle project.
     * Optionally enforces platform BOMs for certain dependencies like Quarkus.
     *
     * @param dependencyScope The target Gradle configuration (e.g., "implementation").
     * @param targetBundleName The name of the bundle in the version catalog (e.g., "klokIntegrationImpl").
     * @param project The Gradle project to add dependencies to.
     * @param enforcedPlatform If true, enforces platform BOMs for Quarkus, otherwise regular.
     */
    private static void addDependencyFromBundle(String dependencyScope, String targetBundleName, Project project, boolean enforcedPlatform){
        // Without version catalogs, or without the klokLibs catalog, no bundle dependencies are
        // added and only an info message is logged.
        VersionCatalogsExtension versionCatalogs = project.getExtensions().findByType(VersionCatalogsExtension.class);
        if (versionCatalogs == null) {
            // Debug: Log a message if the version catalogs are not found
            project.getLogger().info("[KlokGradlePlugin] VersionCatalogsExtension not found. Skipping for project '{}'.", project.getName());
            return;
        }
        Optional<VersionCatalog> klokLibsOpt = versionCatalogs.find("klokLibs");
        if (!klokLibsOpt.isPresent()) {
            // Debug: Log a message if the 'klokLibs' catalog is not found
            project.getLogger().info("[KlokGradlePlugin] Version catalog 'libs' not found. Skipping for project '{}'.", project.getName());
            return;
        }

        VersionCatalog libs = klokLibsOpt.get();
        // Find the bundle specified by targetBundleName
        Optional<Provider<ExternalModuleDependencyBundle>> bundleProviderOpt = libs.findBundle(targetBundleName);

        DependencyHandler dependencies = project.getDependencies();

        bundleProviderOpt.ifPresentOrElse(bundleProvider -> {
            // Debug: Log that the bundle is being applied
            project.getLogger().lifecycle("[KlokConventionPlugin] Project '{}': Applying libs bundle '{}' to configuration.",
                    project.getName(), targetBundleName);

            if(enforcedPlatform){
                // Log that platform enforcement is occurring
                project.getLogger().lifecycle("[KlokPlugin] Enforcing platform for quarkus and camel-quarkus");
                Optional<Provider<MinimalExternalModuleDependency>> quarkusBom = libs.findLibrary("quarkus-bom");
                Optional<Provider<MinimalExternalModuleDependency>> quarkusCamelBom = libs.findLibrary("quarkus-camel-bom");
                // The catalog must define quarkus-bom and quarkus-camel-bom. Optional.get() throws
                // NoSuchElementException otherwise. The enforced platforms override versions
                // requested transitively by the bundle.
                dependencies.add(dependencyScope, dependencies.enforcedPlatform( quarkusBom.get() ) );
                dependencies.add(dependencyScope, dependencies.enforcedPlatform( quarkusCamelBom.get() ) );
                // Debug: Log completion of platform enforcement and next steps
                project.getLogger().lifecycle("[KlokPlugin] Done Enforcing platform for quarkus and camel-quarkus, now adding bundle provider to scope '{}'", dependencyScope );
                // Added as a provider, so the bundle contents resolve lazily.
                project.getDependencies().add(dependencyScope, bundleProvider);
                // Log the addition of the bundle
                project.getLogger().lifecycle("Done adding bundle, now adding source jars for bundle libs", dependencyScope);
                
                // Also add sources for documentation generation
                if (bundleProvider.isPresent()) {
                    bundleProvider.get().forEach(dependency -> {
                        // For a bundle entry org.x:core:1.2.3, this adds
                        // "org.x:core:1.2.3:sources@jar". The "@jar" suffix fetches only that
                        // artifact, without transitive dependencies.
                        project.getDependencies().add(FRAMEWORK_SOURCES_CONFIG_NAME, 
                                dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion() + ":sources@jar");
                        // Debug: Log sources added for each dependency
                        project.getLogger().lifecycle("[KlokPlugin] Added source jar for dependency: {}:{}:{}:sources@jar",
                                dependency.getGroup(), dependency.getName(), dependency.getVersion());
                    });
                }
            } else {
                // Standard bundle addition without platform enforcement
                project.getDependencies().add(dependencyScope, bundleProvider);
            }
        }, () -> {
            // Debug: Log if the bundle was not found in the TOML file
            project.getLogger().info("[KlokConventionPlugin] Project '{}': Bundle '{}' not found in klok-libs.versions.toml. Skipping.",
                    project.getName(), targetBundleName);
        });
    }

}
