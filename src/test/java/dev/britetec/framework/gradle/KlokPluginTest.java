/*
 * Tests that applying dev.britetec.klok to a temporary project registers its plugins, extensions,
 * configurations and tasks. They also check that the after-evaluate step derives version, group,
 * release file, publication, JReleaser setup, dependencies and repositories from the klok block
 * and Gradle properties. Each test writes build files with the Builds helpers and inspects the
 * evaluated Project. Cases that read environment variables instead run a forked JVM and check its
 * output. The shared CATALOG is written to gradle/klok-libs.versions.toml where bundle
 * dependencies are checked.
 */
package dev.britetec.framework.gradle;

import static dev.britetec.framework.gradle.Builds.fork;
import static dev.britetec.framework.gradle.Builds.load;
import static dev.britetec.framework.gradle.Builds.read;
import static dev.britetec.framework.gradle.Builds.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.api.credentials.HttpHeaderCredentials;
import org.gradle.api.artifacts.repositories.PasswordCredentials;
import org.gradle.api.initialization.Settings;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.publish.maven.internal.publication.MavenPomInternal;

import org.gradle.api.tasks.testing.junitplatform.JUnitPlatformOptions;
import org.jreleaser.gradle.plugin.JReleaserExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GradleStandIn;

/** Applying dev.britetec.klok and what its after-evaluate step derives. */
class KlokPluginTest {

    /**
     * Bundles list library keys, and the version.ref values resolve the three framework libraries
     * to 1.4.0 and both quarkus BOMs to 3.15.1, the versions expected in the coordinate
     * assertions.
     */
    private static final String CATALOG = """
            [versions]
            klok = "1.4.0"
            quarkus = "3.15.1"

            [libraries]
            core = { module = "dev.britetec.framework:core", version.ref = "klok" }
            camel = { module = "dev.britetec.framework:camel", version.ref = "klok" }
            model = { module = "dev.britetec.framework:model", version.ref = "klok" }
            quarkus-bom = { module = "io.quarkus.platform:quarkus-bom", version.ref = "quarkus" }
            quarkus-camel-bom = { module = "io.quarkus.platform:quarkus-camel-bom", version.ref = "quarkus" }

            [bundles]
            klokIntegrationImpl = ["core", "camel"]
            klokDatamodelImpl = ["model"]
            klokApplicationImpl = ["core"]
            """;

    /**
     * A fresh temp directory per test serves as the project root; extra projects are written into
     * subfolders of it.
     */
    @TempDir
    Path dir;

    /**
     * With only the apply line, no klok block and no properties, the plugin must still add
     * java-library and maven-publish, JReleaser, the five extensions, both framework
     * configurations and every listed task.
     */
    @Test
    void applyingThePluginSetsUpTheBuild() {
        write(dir, "build.gradle", "apply plugin: 'dev.britetec.klok'\n");
        Project project = load(dir);

        assertTrue(project.getPlugins().hasPlugin("java-library"));
        assertTrue(project.getPlugins().hasPlugin("maven-publish"));
        assertNotNull(project.getExtensions().findByType(JReleaserExtension.class));
        // The name klokRespositories is checked as spelled, the same spelling the build scripts
        // below call.
        for (String extension : List.of("klok", "klokRespositories", "klokLibsUpdate", "pulsarNotifierConfig", "klokDocs")) {
            assertNotNull(project.getExtensions().findByName(extension), extension);
        }
        assertNotNull(project.getConfigurations().findByName(KlokPlugin.FRAMEWORK_SOURCES_CONFIG_NAME));
        assertNotNull(project.getConfigurations().findByName(KlokPlugin.DATA_MODEL_JARS_CONFIG_NAME));
        for (String task : List.of("updateKlokLibsToml", "updateKlokAgents", "initKlokAgents", "initDocsGeneration",
                "publishKlokDocs", "publishKlokContext", "sendPulsarNotification", "sourcesJar", "javadocJar")) {
            assertNotNull(project.getTasks().findByName(task), task);
        }
        // The toolchain is pinned to Java 21, and the test task must be set to the JUnit Platform.
        assertEquals(21, project.getExtensions().getByType(JavaPluginExtension.class)
                .getToolchain().getLanguageVersion().get().asInt());
        org.gradle.api.tasks.testing.Test test = (org.gradle.api.tasks.testing.Test) project.getTasks().getByName("test");
        assertInstanceOf(JUnitPlatformOptions.class, test.getOptions());
    }

    /**
     * javadocJar is absent both when the klokDisableJavaDocGeneration property is true and when
     * the klok block sets disableJavaDocGeneration to the string 'true'.
     */
    @Test
    void javadocJarIsLeftOutUnlessTheSwitchIsFalse() {
        write(dir, "build.gradle", "apply plugin: 'dev.britetec.klok'\n");
        assertEquals(null, load(dir, "klokDisableJavaDocGeneration=true").getTasks().findByName("javadocJar"));
        // Writing build.gradle again replaces the first script, so this load sees only the klok
        // block switch and no property.
        write(dir, "build.gradle", "apply plugin: 'dev.britetec.klok'\nklok { disableJavaDocGeneration = 'true' }\n");
        assertEquals(null, load(dir).getTasks().findByName("javadocJar"));
    }

    /**
     * Version is major.minor.patch plus -build. plus the timestamp, and group is dev.britetec, the
     * tenant and the lowercased project type joined by dots; both are also written to
     * build/klok-release.properties.
     */
    @Test
    void afterEvaluationTheVersionGroupAndReleasePropertiesAreSet() {
        write(dir, "build.gradle", """
                apply plugin: 'dev.britetec.klok'
                klok {
                    tenant.set('t1')
                    projectType = 'integration'
                    majorVersion.set('1')
                    minorVersion.set('4')
                    patchVersion.set('2')
                }
                """);
        // The property value has spaces around it; the expected 1.4.2-build.260101120000 shows
        // they are trimmed before the stamp is appended.
        Project project = load(dir, "klokBuildTimestamp= 260101120000 ");

        assertEquals("1.4.2-build.260101120000", project.getVersion());
        assertEquals("dev.britetec.t1.integration", project.getGroup());
        // The release file has one key per line: group, artifact as the project directory name,
        // then version.
        assertEquals("group=dev.britetec.t1.integration\nartifact=" + dir.getFileName() + "\nversion=1.4.2-build.260101120000\n",
                read(dir.resolve("build/klok-release.properties")));
    }

    /**
     * Any value other than exactly false disables the metadata, so FALSE in upper case leaves the
     * plain default 0.1.0. With no tenant given, the group set in the script stays org.acme.
     */
    @Test
    void timestampMetadataIsDroppedUnlessTheSwitchIsExactlyFalse() {
        write(dir, "build.gradle", "apply plugin: 'dev.britetec.klok'\ngroup = 'org.acme'\n");
        Project project = load(dir, "klokDisableTimestampVersionMetadata=FALSE");
        assertEquals("0.1.0", project.getVersion());
        assertEquals("org.acme", project.getGroup());
    }

    /**
     * Without a timestamp property a 12-digit stamp is generated. The same stamp must come back
     * from sharedBuildTimestamp for the project.
     */
    @Test
    void theGeneratedStampIsSharedThroughTheRootProject() {
        write(dir, "build.gradle", "apply plugin: 'dev.britetec.klok'\n");
        Project project = load(dir);
        // For a version such as 0.1.0-build.260101120000, the replacement strips everything
        // through -build. and leaves 260101120000.
        String stamp = String.valueOf(project.getVersion()).replaceAll(".*-build\\.", "");
        assertTrue(stamp.matches("\\d{12}"), stamp);
        assertEquals(stamp, KlokPlugin.sharedBuildTimestamp(project));
    }

    /**
     * Display name, web URL and maintainer fill the maven publication's POM. Visibility public
     * makes JReleaser deploy to Maven Central through the local staging folder, with no GitLab
     * deployer.
     */
    @Test
    void thePublicationAndJReleaserFollowTheKlokBlock() {
        write(dir, "build.gradle", """
                apply plugin: 'dev.britetec.klok'
                klok {
                    projectDisplayName.set('Orders')
                    repoWebUrl.set('https://git.example.com/abc/orders')
                    maintainer.set('Ada')
                    maintainerEmail.set('ada@example.com')
                    projectVisibility = 'public'
                }
                """);
        Project project = load(dir);

        PublishingExtension publishing = project.getExtensions().getByType(PublishingExtension.class);
        MavenPublication maven = (MavenPublication) publishing.getPublications().getByName("maven");
        MavenPomInternal pom = (MavenPomInternal) maven.getPom();
        assertEquals("Orders", pom.getName().get());
        // The SCM connection is the web URL with scm:git: in front and .git appended.
        assertEquals("scm:git:https://git.example.com/abc/orders.git", pom.getScm().getConnection().get());
        assertEquals("Ada", pom.getDevelopers().get(0).getName().get());
        assertEquals("Apache License, Version 2.0", pom.getLicenses().get(0).getName().get());
        MavenArtifactRepository staging = (MavenArtifactRepository) publishing.getRepositories().getByName("JReleaserStaging");
        // The JReleaserStaging repository points at build/staging-deploy under the project, the
        // same folder that is named relative as the sonatype staging repository below.
        assertEquals(dir.resolve("build/staging-deploy").toUri(), staging.getUrl());

        JReleaserExtension jreleaser = project.getExtensions().getByType(JReleaserExtension.class);
        // The author is formatted as name, then email in angle brackets, and the JReleaser project
        // version equals the Gradle version.
        assertEquals(List.of("Ada <ada@example.com>"), jreleaser.getProject().getAuthors().get());
        assertEquals(project.getVersion(), jreleaser.getProject().getVersion().get());
        assertEquals(List.of("build/staging-deploy"), jreleaser.getDeploy().getMaven().getMavenCentral()
                .getByName("sonatype").getStagingRepositories().get());
        assertTrue(jreleaser.getDeploy().getMaven().getGitlab().isEmpty());
        // GitLab releases use the conventional-commits changelog preset and do not overwrite an
        // existing release.
        assertEquals("conventional-commits", jreleaser.getRelease().getGitlab().getChangelog().getPreset().get());
        assertFalse(jreleaser.getRelease().getGitlab().getOverwrite().get());
    }

    /**
     * With no visibility set, deployment goes through a GitLab deployer named klokGitlab and no
     * Maven Central deployer is configured.
     */
    @Test
    void anyOtherVisibilityDeploysThroughGitLab() {
        write(dir, "build.gradle", "apply plugin: 'dev.britetec.klok'\n");
        JReleaserExtension jreleaser = load(dir).getExtensions().getByType(JReleaserExtension.class);
        assertNotNull(jreleaser.getDeploy().getMaven().getGitlab().findByName("klokGitlab"));
        assertTrue(jreleaser.getDeploy().getMaven().getMavenCentral().isEmpty());
    }

    /**
     * Project type INTEGRATION in upper case still selects the klokIntegrationImpl bundle. The two
     * quarkus BOMs come first in implementation, then core and camel. The same two libraries also
     * go into the framework sources configuration.
     */
    @Test
    void anIntegrationProjectGetsItsBundlePlatformsAndSources() {
        write(dir, "build.gradle", "apply plugin: 'dev.britetec.klok'\nklok { projectType = 'INTEGRATION' }\n",
                "gradle/klok-libs.versions.toml", CATALOG);
        Project project = load(dir);

        List<Dependency> implementation = List.copyOf(project.getConfigurations().getByName("implementation").getAllDependencies());
        assertEquals(List.of("io.quarkus.platform:quarkus-bom:3.15.1", "io.quarkus.platform:quarkus-camel-bom:3.15.1",
                "dev.britetec.framework:core:1.4.0", "dev.britetec.framework:camel:1.4.0"), coordinates(implementation));
        // Only the first entry, the quarkus BOM, is checked for the enforced-platform category.
        assertEquals("enforced-platform", ((org.gradle.api.artifacts.ModuleDependency) implementation.get(0)).getAttributes()
                .getAttribute(org.gradle.api.attributes.Category.CATEGORY_ATTRIBUTE).getName());
        // Compared as a set, so the order inside the sources configuration is not asserted.
        assertEquals(Set.of("dev.britetec.framework:core:1.4.0", "dev.britetec.framework:camel:1.4.0"),
                Set.copyOf(coordinates(project.getConfigurations().getByName(KlokPlugin.FRAMEWORK_SOURCES_CONFIG_NAME).getAllDependencies())));
        // The sources classifier is checked on the first sources dependency only.
        assertEquals("sources", ((org.gradle.api.artifacts.ModuleDependency) project.getConfigurations()
                .getByName(KlokPlugin.FRAMEWORK_SOURCES_CONFIG_NAME).getAllDependencies().iterator().next())
                .getArtifacts().iterator().next().getClassifier());
    }

    /**
     * The klokProjectType property picks the datamodel bundle, so implementation holds just the
     * model library at 1.4.0.
     */
    @Test
    void otherProjectTypesGetTheirOwnBundleAndNoCatalogMeansNone() {
        write(dir, "build.gradle", "apply plugin: 'dev.britetec.klok'\n",
                "gradle/klok-libs.versions.toml", CATALOG);
        assertEquals(List.of("dev.britetec.framework:model:1.4.0"), coordinates(load(dir, "klokProjectType=datamodel")
                .getConfigurations().getByName("implementation").getAllDependencies()));

        // A project type wired to an empty provider defaults to APPLICATION.
        Path bare = write(dir.resolve("bare"), "build.gradle", "apply plugin: 'dev.britetec.klok'\n"
                + "klok.projectType.set(providers.gradleProperty('unsetType').map { it as dev.britetec.framework.gradle.model.ProjectType })\n");
        // The bare subfolder has no gradle/klok-libs.versions.toml of its own, and klokTenant
        // supplies the t1 segment of dev.britetec.t1.application.
        Project bareProject = load(bare, "klokTenant=t1");
        assertEquals("dev.britetec.t1.application", bareProject.getGroup());
        assertTrue(bareProject.getConfigurations().getByName("implementation").getAllDependencies().isEmpty());
    }

    @Test
    void repositoriesUseTheConfiguredBaseUrlAndCredentials() {
        write(dir, "build.gradle", """
                apply plugin: 'dev.britetec.klok'
                klokRespositories.klokDefaultRepositories()
                klokRespositories.klokSpecificTenantGitlabRepository('abc')
                """);
        Project project = load(dir, "klokGitlabBaseUrl=git.example.com", "klokTenant=t1",
                "klokGitlabDeployUser=deployer", "klokGitlabDeployToken=secret");

        List<String> urls = project.getRepositories().stream()
                .map(repository -> ((MavenArtifactRepository) repository).getUrl().toString()).toList();
        assertEquals("https://repo.maven.apache.org/maven2/", urls.get(0));
        assertEquals(List.of("https://git.example.com/api/v4/groups/t1/-/packages/maven",
                "https://git.example.com/api/v4/groups/klok/-/packages/maven",
                "https://git.example.com/api/v4/groups/abc/-/packages/maven"), urls.subList(2, 5));
        // Repository names are GitLab plus the group plus Packages. With deploy user and token
        // properties set, the tenant repository uses password credentials.
        MavenArtifactRepository tenant = (MavenArtifactRepository) project.getRepositories().getByName("GitLabt1Packages");
        PasswordCredentials credentials = tenant.getCredentials(PasswordCredentials.class);
        assertEquals("deployer", credentials.getUsername());
        assertEquals("secret", credentials.getPassword());

        // Given klokGitAuthToken, the klok repository uses a Private-Token header credential with
        // that token instead.
        Path token = write(dir.resolve("token"), "build.gradle",
                "apply plugin: 'dev.britetec.klok'\nklokRespositories.klokGitlabRepository()\n");
        HttpHeaderCredentials header = ((MavenArtifactRepository) load(token, "klokGitAuthToken=glpat-1")
                .getRepositories().getByName("GitLabklokPackages")).getCredentials(HttpHeaderCredentials.class);
        assertEquals("Private-Token", header.getName());
        assertEquals("glpat-1", header.getValue());

        // The base URL can also come from KLOK_GITLAB_BASE_URL, so this build runs in a forked JVM
        // that has the variable set. The script prints the repository URLs for the assertion.
        Path fromEnv = write(dir.resolve("env"), "build.gradle", "apply plugin: 'dev.britetec.klok'\n"
                + "klokRespositories.klokGitlabRepository()\nprintln repositories.collect { it.url }\n");
        String printed = fork(fromEnv, Map.of("KLOK_GITLAB_BASE_URL", "git.acme.test")).output();
        assertTrue(printed.contains("[https://git.acme.test/api/v4/groups/klok/-/packages/maven]"), printed);

        // A handler given another repository container adds its repositories there.
        Path buildscript = write(dir.resolve("buildscript"), "build.gradle", "apply plugin: 'dev.britetec.klok'\n"
                + "new dev.britetec.framework.gradle.KlokRepositoryHandler(project, project.buildscript.repositories).klokGitlabRepository()\n");
        // Only the buildscript container gets GitLabklokPackages; the project's own repository
        // container stays empty.
        Project withBuildscript = load(buildscript);
        assertNotNull(withBuildscript.getBuildscript().getRepositories().findByName("GitLabklokPackages"));
        assertTrue(withBuildscript.getRepositories().isEmpty());
    }

    /**
     * With CI_JOB_TOKEN in the environment, the klok repository gets a JOB-TOKEN header with that
     * value even though deploy user and token properties are passed. The credentials task prints
     * the header so the forked build's output can be checked.
     */
    @Test
    void aCiJobTokenWinsOverTheDeployToken() {
        write(dir, "build.gradle", """
                apply plugin: 'dev.britetec.klok'
                klokRespositories.klokGitlabRepository()
                tasks.register('credentials') {
                    doLast { println 'header ' + repositories.GitLabklokPackages.getCredentials(HttpHeaderCredentials).with { name + '=' + value } }
                }
                """);
        Builds.Forked build = Builds.fork(dir, java.util.Map.of("CI_JOB_TOKEN", "job-1"),
                "-PklokGitlabDeployUser=deployer", "-PklokGitlabDeployToken=secret", "credentials");
        // The output is passed as the failure message, so a failed forked build shows its log.
        assertEquals(0, build.exitCode(), build.output());
        assertTrue(build.output().contains("header JOB-TOKEN=job-1"), build.output());
    }

    /**
     * The settings plugin is applied by its id from settings.gradle, and the evaluated Settings
     * must report it by class.
     */
    @Test
    void theSettingsPluginAppliesByItsId() {
        write(dir, "settings.gradle", "apply plugin: 'dev.britetec.klok-settings'\n", "build.gradle", "");
        Settings settings = GradleStandIn.evaluateSettings(load(dir), dir.resolve("settings.gradle").toFile());
        assertTrue(settings.getPlugins().hasPlugin(KlokSettingsPlugin.class));
    }

    /**
     * Formats each dependency as group:name:version in iteration order, which the list assertions
     * above rely on.
     */
    private static List<String> coordinates(Iterable<Dependency> dependencies) {
        List<String> result = new java.util.ArrayList<>();
        dependencies.forEach(dependency -> result.add(dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion()));
        return result;
    }
}
