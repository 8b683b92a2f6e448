/*
 * Holds the Klok build settings as lazy Gradle properties, each created empty from the project's
 * object factory and then given a convention in the constructor. Each convention is a provider
 * that, when queried, looks first for an environment variable, then a Gradle project property,
 * then a built-in default, so a value set in the build script replaces all three. The project type
 * and visibility are parsed from text into enums. The two SCM connections fall back to a string
 * built from the repository web URL property, so they follow whatever that property holds when
 * they are read. Setters either bind a property to another provider or, for the enum and flag
 * settings, accept plain strings.
 */
package dev.britetec.framework.gradle;

import dev.britetec.framework.gradle.model.ProjectType;
import dev.britetec.framework.gradle.model.ProjectVisibility;

import org.gradle.api.Project;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.Provider;

/**
 * The Klok Framework plugin extension. This class is used to configure the Klok framework for a project.
 * All {@link Property} objects in this class support a convention mechanism where a {@link Provider} function can be used to
 * provide a default value for the extension. The convention will be overridden by any value set in the extension. This also
 * allows for the values to be set via a project-local properties file as well as environment variables.
 */
@SuppressWarnings("unused")
public class KlokExtension {

    /**
     * Kept only so getProject can hand the owning project to callers; the convention providers use
     * the project passed to them as a parameter.
     */
    private final Project project;

    private final Property<String> tenant;
    private final Property<String> domain;
    private final Property<ProjectType> projectType;
    private final Property<ProjectVisibility> projectVisibility;

    public Property<String> getGitAuthToken() {
        return gitAuthToken;
    }

    /**
     * Unlike every other setting here it gets no convention, so it holds a value only when a
     * caller sets it through getGitAuthToken.
     */
    private final Property<String> gitAuthToken;
    private final Property<String> projectDesc;
    private final Property<String> majorVersion;
    private final Property<String> minorVersion;
    private final Property<String> patchVersion;
    private final Property<String> baseNamespace;
    private final Property<String> repoWebUrl;
    private final Property<String> maintainer;
    private final Property<String> maintainerEmail;
    private final Property<String> brokerUrl;
    private final Property<String> projectDisplayName;
    private final Property<String> projectLicenseName;
    private final Property<String> projectLicenseUrl;
    private final Property<String> scmConnection;
    private final Property<String> scmDeveloperConnection;
    /**
     * These two flags are kept as text rather than booleans: both default to "false", and their
     * setters store the given string unchanged, so any parsing is left to whoever reads them.
     */
    private final Property<String> disableTimestampVersionMetadata;
    private final Property<String> disableJavaDocGeneration;

    /**
     * Constructs a new {@link KlokExtension} associated with the given {@link Project}.
     *
     * @param project the {@link Project} instance to associate with this extension
     */
    public KlokExtension(final Project project) {
        this.project = project;

        tenant = project.getObjects().property(String.class);
        domain = project.getObjects().property(String.class);
        projectType = project.getObjects().property(ProjectType.class);
        projectVisibility = project.getObjects().property(ProjectVisibility.class);
        gitAuthToken = project.getObjects().property(String.class);
        projectDesc = project.getObjects().property(String.class);

        majorVersion = project.getObjects().property(String.class);
        minorVersion = project.getObjects().property(String.class);
        patchVersion = project.getObjects().property(String.class);

        baseNamespace = project.getObjects().property(String.class);

        repoWebUrl = project.getObjects().property(String.class);

        maintainer = project.getObjects().property(String.class);
        maintainerEmail = project.getObjects().property(String.class);

        brokerUrl = project.getObjects().property(String.class);
        projectDisplayName = project.getObjects().property(String.class);
        projectLicenseName = project.getObjects().property(String.class);
        projectLicenseUrl = project.getObjects().property(String.class);
        scmConnection = project.getObjects().property(String.class);
        scmDeveloperConnection = project.getObjects().property(String.class);

        disableTimestampVersionMetadata = project.getObjects().property(String.class);
        disableJavaDocGeneration = project.getObjects().property(String.class);

        // Example: with KLOK_TENANT unset and the build run with -PklokTenant=team-a, this
        // provider yields "team-a"; with neither set, it yields "default-tenant".
        tenant.convention(resolveConvention(project, "KLOK_TENANT", "klokTenant", "default-tenant"));
        domain.convention(resolveConvention(project, "KLOK_DOMAIN", "klokDomain", "default-domain"));

        // An unknown type name in the environment or project property is not caught here;
        // ProjectType.valueOf throws IllegalArgumentException when the property is first read, not
        // when the extension is built.
        projectType.convention(
                resolveProjectTypeConvention(project, "KLOK_PROJECT_TYPE", "klokProjectType", ProjectType.APPLICATION)
        );

        projectVisibility.convention(
                resolveProjectVisibilityConvention(
                        project, "KLOK_PROJECT_VISIBILITY", "klokProjectVisibility", ProjectVisibility.TENANT)
        );

        projectDesc.convention(
                resolveConvention(project, "KLOK_PROJECT_DESC", "klokProjectDesc", "My Klok Project Description")
        );

        majorVersion.convention(resolveConvention(project, "KLOK_MAJOR_VERSION", "klokMajorVersion", "0"));
        minorVersion.convention(resolveConvention(project, "KLOK_MINOR_VERSION", "klokMinorVersion", "1"));
        patchVersion.convention(resolveConvention(project, "KLOK_PATCH_VERSION", "klokPatchVersion", "0"));

        // The group default is evaluated now, as an argument, and not inside the provider, so a
        // group assigned after the extension is created does not reach this convention; only
        // KLOK_BASE_NAMESPACE or klokBaseNamespace can change it later.
        baseNamespace.convention(
                resolveConvention(
                        project,
                        "KLOK_BASE_NAMESPACE",
                        "klokBaseNamespace",
                        project.getGroup() != null ? project.getGroup().toString() : "dev.britetec.example"
                )
        );

        repoWebUrl.convention(
                resolveConvention(project, "KLOK_REPO_WEB_URL", "klokRepoWebUrl", "https://example.com/klok")
        );

        maintainer.convention(resolveConvention(project, "KLOK_MAINTAINER", "klokMaintainer", "Klok Maintainer"));
        maintainerEmail.convention(
                resolveConvention(project, "KLOK_MAINTAINER_EMAIL", "klokMaintainerEmail", "maintainer@example.com")
        );

        brokerUrl.convention(
                resolveConvention(
                        project,
                        "KLOK_BROKER_SERVICE_URL",
                        "klokBrokerUrl",
                        "pulsar+ssl://broker1.messaging.example"
                )
        );

        projectDisplayName.convention(
                resolveConvention(project, "KLOK_PROJECT_DISPLAY_NAME", "klokProjectDisplayName", project.getName())
        );

        projectLicenseName.convention(
                resolveConvention(
                        project, "KLOK_PROJECT_LICENSE_NAME", "klokProjectLicenseName", "Apache License, Version 2.0"
                )
        );

        projectLicenseUrl.convention(
                resolveConvention(
                        project,
                        "KLOK_PROJECT_LICENSE_URL",
                        "klokProjectLicenseUrl",
                        "https://www.apache.org/licenses/LICENSE-2.0.txt"
                )
        );

        // These two have no fixed default; with the web URL left at its convention, both resolve
        // to that URL prefixed with "scm:git:" and suffixed with ".git".
        scmConnection.convention(resolveScmConvention(project, "KLOK_SCM_CONNECTION", "klokScmConnection"));

        scmDeveloperConnection.convention(
                resolveScmConvention(project, "KLOK_SCM_DEVELOPER_CONNECTION", "klokScmDeveloperConnection")
        );

        disableTimestampVersionMetadata.convention(
                resolveConvention(
                        project,
                        "KLOK_DISABLE_TIMESTAMP_VERSION_METADATA",
                        "klokDisableTimestampVersionMetadata", "false"
                )
        );

        disableJavaDocGeneration.convention(
                resolveConvention(
                        project,
                        "KLOK_DISABLE_JAVADOC_GENERATION",
                        "klokDisableJavaDocGeneration", "false"
                )
        );
    }

    /**
     * The environment and project property are read inside the provider, so they are looked up
     * when the property is queried, not when the extension is built. These overrides apply only
     * when the default is a String, because both lookups return text; for any other T the default
     * comes back untouched. A variable that is set but empty is still non-null and wins over the
     * project property.
     */
    private <T> Provider<T> resolveConvention(
            Project project,
            String envVarName,
            String projectPropName,
            T defaultValue
    ) {
        //noinspection unchecked
        return project.getProviders().provider(
                () -> {
                    String envVar = System.getenv(envVarName);
                    if (envVar != null && defaultValue instanceof String) {
                        // The unchecked cast holds because T is String whenever this branch runs.
                        return (T) envVar;
                    }

                    // findProperty returns null for a missing name instead of throwing, which is
                    // what lets the lookup fall through to the default.
                    Object projectProp = project.findProperty(projectPropName);
                    if (projectProp != null && defaultValue instanceof String) {
                        return (T) projectProp.toString();
                    }

                    return defaultValue;
                }
        );
    }

    /**
     * Same lookup order as resolveConvention, but the text is upper-cased and parsed with
     * ProjectType.valueOf, so "application" and "APPLICATION" both give APPLICATION.
     */
    private Provider<ProjectType> resolveProjectTypeConvention(
            Project project,
            String envVarName,
            String projectPropName,
            ProjectType defaultValue
    ) {
        return project.getProviders().provider(
                () -> {
                    String envVar = System.getenv(envVarName);
                    if (envVar != null) {
                        return ProjectType.valueOf(envVar.toUpperCase());
                    }

                    Object projectProp = project.findProperty(projectPropName);
                    if (projectProp != null) {
                        return ProjectType.valueOf(projectProp.toString().toUpperCase());
                    }

                    return defaultValue;
                }
        );
    }

    /**
     * Mirrors resolveProjectTypeConvention for ProjectVisibility: "tenant" maps to TENANT, and a
     * name not in the enum makes valueOf throw when the property is read.
     */
    private Provider<ProjectVisibility> resolveProjectVisibilityConvention(
            Project project,
            String envVarName,
            String projectPropName,
            ProjectVisibility defaultValue
    ) {
        return project.getProviders().provider(
                () -> {
                    String envVar = System.getenv(envVarName);
                    if (envVar != null) {
                        return ProjectVisibility.valueOf(envVar.toUpperCase());
                    }

                    Object projectProp = project.findProperty(projectPropName);
                    if (projectProp != null) {
                        return ProjectVisibility.valueOf(projectProp.toString().toUpperCase());
                    }

                    return defaultValue;
                }
        );
    }

    /**
     * Tries the environment and the project property first, then derives a Maven SCM string from
     * repoWebUrl as it stands at query time, so a web URL set later in the build script is
     * reflected here.
     */
    private Provider<String> resolveScmConvention(
            Project project,
            String envVarName,
            String projectPropName
    ) {
        return project.getProviders().provider(
                () -> {
                    String envVar = System.getenv(envVarName);
                    if (envVar != null) {
                        return envVar;
                    }

                    Object projectProp = project.findProperty(projectPropName);
                    if (projectProp != null) {
                        return projectProp.toString();
                    }

                    String url = getRepoWebUrl().getOrNull();
                    // Example: a web URL ending in "/klok" gives "scm:git:" plus the URL plus
                    // ".git", while one already ending in ".git" only gets the prefix; a null or
                    // empty URL gives an empty string rather than a bare prefix.
                    return url == null || url.isEmpty() ? "" : "scm:git:" + url + (url.endsWith(".git") ? "" : ".git");
                }
        );
    }

    public Property<String> getBrokerUrl() {
        return this.brokerUrl;
    }

    /**
     * Each setter that takes a Property binds to that provider instead of copying its current
     * value, so later changes to the source show through, and any bound value replaces the
     * convention.
     */
    public void setBrokerUrl(Property<String> brokerUrl) {
        this.brokerUrl.set(brokerUrl);
    }

    public Property<String> getProjectDisplayName() {
        return this.projectDisplayName;
    }

    public void setProjectDisplayName(Property<String> projectDisplayName) {
        this.projectDisplayName.set(projectDisplayName);
    }

    public Property<String> getProjectLicenseName() {
        return this.projectLicenseName;
    }

    public void setProjectLicenseName(Property<String> projectLicenseName) {
        this.projectLicenseName.set(projectLicenseName);
    }

    public Property<String> getProjectLicenseUrl() {
        return this.projectLicenseUrl;
    }

    public void setProjectLicenseUrl(Property<String> projectLicenseUrl) {
        this.projectLicenseUrl.set(projectLicenseUrl);
    }

    public Property<String> getScmConnection() {
        return this.scmConnection;
    }

    public void setScmConnection(Property<String> scmConnection) {
        this.scmConnection.set(scmConnection);
    }

    public Property<String> getScmDeveloperConnection() {
        return this.scmDeveloperConnection;
    }

    public void setScmDeveloperConnection(Property<String> scmDeveloperConnection) {
        this.scmDeveloperConnection.set(scmDeveloperConnection);
    }

    public Project getProject() {
        return this.project;
    }

    public Property<String> getTenant() {
        return this.tenant;
    }

    public void setTenant(Property<String> tenant) {
        this.tenant.set(tenant);
    }

    public Property<String> getDomain() {
        return this.domain;
    }

    public void setDomain(Property<String> domain) {
        this.domain.set(domain);
    }

    public Property<ProjectType> getProjectType() {
        return this.projectType;
    }

    public void setProjectType(Property<ProjectType> projectType) {
        this.projectType.set(projectType);
    }

    /**
     * Accepts the name in any letter case and throws IllegalArgumentException at once for an
     * unknown one, unlike the convention, which fails only when read. The cast on null selects the
     * set(T) overload over set(Provider); passing null discards the set value so the convention
     * applies again.
     */
    public void setProjectType(String projectTypeName) {
        if (projectTypeName != null) {
            this.projectType.set(ProjectType.valueOf(projectTypeName.toUpperCase()));
        } else {
            this.projectType.set((ProjectType) null);
        }
    }

    public Property<String> getProjectDesc() {
        return this.projectDesc;
    }

    public void setProjectDesc(Property<String> projectDesc) {
        this.projectDesc.set(projectDesc);
    }

    public Property<String> getMajorVersion() {
        return this.majorVersion;
    }

    public void setMajorVersion(Property<String> majorVersion) {
        this.majorVersion.set(majorVersion);
    }

    public Property<String> getMinorVersion() {
        return this.minorVersion;
    }

    public void setMinorVersion(Property<String> minorVersion) {
        this.minorVersion.set(minorVersion);
    }

    public Property<String> getPatchVersion() {
        return this.patchVersion;
    }

    public void setPatchVersion(Property<String> patchVersion) {
        this.patchVersion.set(patchVersion);
    }

    public Property<String> getBaseNamespace() {
        return this.baseNamespace;
    }

    public void setBaseNamespace(Property<String> baseNamespace) {
        this.baseNamespace.set(baseNamespace);
    }

    public Property<String> getRepoWebUrl() {
        return this.repoWebUrl;
    }

    public void setRepoWebUrl(Property<String> repoWebUrl) {
        this.repoWebUrl.set(repoWebUrl);
    }

    public Property<String> getMaintainer() {
        return this.maintainer;
    }

    public void setMaintainer(Property<String> maintainer) {
        this.maintainer.set(maintainer);
    }

    public Property<String> getMaintainerEmail() {
        return this.maintainerEmail;
    }

    public void setMaintainerEmail(Property<String> maintainerEmail) {
        this.maintainerEmail.set(maintainerEmail);
    }

    public Property<ProjectVisibility> getProjectVisibility() {
        return this.projectVisibility;
    }

    public void setProjectVisibility(Property<ProjectVisibility> projectVisibility) {
        this.projectVisibility.set(projectVisibility);
    }

    /**
     * Same rules as setProjectType(String): the name is upper-cased before valueOf, and null
     * clears the explicit value.
     */
    public void setProjectVisibility(String projectVisibilityName) {
        if (projectVisibilityName != null) {
            this.projectVisibility.set(ProjectVisibility.valueOf(projectVisibilityName.toUpperCase()));
        } else {
            this.projectVisibility.set((ProjectVisibility) null);
        }
    }
    /**
     * Stores the string as given with no check, so any text, not only "true" or "false", replaces
     * the convention.
     */
    public void setDisableTimestampVersionMetadata(String disableTimestampVersionMetadata) {
        this.disableTimestampVersionMetadata.set(disableTimestampVersionMetadata);
    }

    public Property<String> getDisableTimestampVersionMetadata() {
        return this.disableTimestampVersionMetadata;
    }

    /**
     * Like the timestamp flag, the value is kept as given and overrides the "false" convention.
     */
    public void setDisableJavaDocGeneration(String disableJavaDocGeneration) {
        this.disableJavaDocGeneration.set(disableJavaDocGeneration);
    }

    public Property<String> getDisableJavaDocGeneration() {
        return this.disableJavaDocGeneration;
    }
}
