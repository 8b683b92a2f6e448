/*
 * Registers Maven repositories for a Gradle build: Maven Central, the local Maven cache, and
 * GitLab group package registries whose URLs all share the one base URL read when the handler is
 * built. Each GitLab repository goes through setupGitLabMavenRepo, which names it after its group
 * and picks one authentication scheme from environment variables and project properties.
 */
package dev.britetec.framework.gradle;

import java.util.Objects;

import org.gradle.api.Project;
import org.gradle.api.artifacts.dsl.RepositoryHandler;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.api.artifacts.repositories.PasswordCredentials;
import org.gradle.api.credentials.HttpHeaderCredentials;
import org.gradle.authentication.http.BasicAuthentication;
import org.gradle.authentication.http.HttpHeaderAuthentication;

public class KlokRepositoryHandler {
    private final Project project;
    private final RepositoryHandler repositories;
    private final String baseUrl;

    public KlokRepositoryHandler(Project project, RepositoryHandler repositories) {
        this.project = project;
        this.repositories = repositories;
        // klokGitlabBaseUrl or KLOK_GITLAB_BASE_URL may omit the scheme. It is read once, so every
        // repository added by this handler shares one base URL.
        this.baseUrl = KlokPlugin.gitlabBaseUrl(project);
    }

    /**
     * Gradle searches repositories in the order they are declared, so dependencies are looked up
     * in Central and the local cache before either GitLab group.
     */
    public void klokDefaultRepositories() {
        repositories.mavenCentral();
        repositories.mavenLocal();
        klokTenantGitlabRepository();
        klokGitlabRepository();
    }

    public void klokTenantGitlabRepository() {
        repositories.maven(m -> {
            // Reads only the klokTenant project property, not KLOK_TENANT or the extension's
            // tenant, and uses an empty group name when that property is absent.
            String group = project.findProperty("klokTenant") != null
                    ? Objects.requireNonNull(project.findProperty("klokTenant")).toString()
                    : "";
            setupGitLabMavenRepo(m, baseUrl, group);
        });
    }

    public void klokSpecificTenantGitlabRepository(String tenant) {
        repositories.maven(m -> setupGitLabMavenRepo(m, baseUrl, tenant));
    }

    public void klokGitlabRepository() {
        repositories.maven(m -> setupGitLabMavenRepo(m, baseUrl, "klok"));
    }

    private void setupGitLabMavenRepo(final MavenArtifactRepository m, final String baseUrl, final String group) {
        // For group "klok" this gives the name "GitLabklokPackages" and the path
        // /api/v4/groups/klok/-/packages/maven under the base URL.
        m.setName("GitLab" + group + "Packages");
        m.setUrl(project.uri(baseUrl + "/api/v4/groups/" + group + "/-/packages/maven"));
        
        // Precedence: a CI_JOB_TOKEN that is set at all, even to an empty string, selects the
        // job-token header. Otherwise a deploy user and a deploy token, each from a project
        // property or its environment variable, select basic auth. Otherwise a private-token
        // header is used.
        boolean hasCiJobToken = System.getenv("CI_JOB_TOKEN") != null;
        boolean hasDeploy = (project.findProperty("klokGitlabDeployUser") != null || System.getenv("KLOK_GITLAB_DEPLOY_USER") != null) &&
                (project.findProperty("klokGitlabDeployToken") != null || System.getenv("KLOK_GITLAB_DEPLOY_TOKEN") != null);
        
        if (hasCiJobToken) {
            project.getLogger().lifecycle("Using CI_JOB_TOKEN for authentication");
            m.getAuthentication().create("header", HttpHeaderAuthentication.class);
            m.credentials(HttpHeaderCredentials.class, c -> {
                c.setName("JOB-TOKEN");
                c.setValue(System.getenv("CI_JOB_TOKEN"));
            });
        } else if (hasDeploy) {
            project.getLogger().lifecycle("Using deploy token for authentication");
            m.getAuthentication().create("basic", BasicAuthentication.class);
            m.credentials(PasswordCredentials.class, c -> {
                // Each field prefers its project property independently, so the user may come from
                // a property while the token comes from the environment.
                String user = project.hasProperty("klokGitlabDeployUser") ? project.property("klokGitlabDeployUser").toString() : System.getenv("KLOK_GITLAB_DEPLOY_USER");
                String pass = project.hasProperty("klokGitlabDeployToken") ? project.property("klokGitlabDeployToken").toString() : System.getenv("KLOK_GITLAB_DEPLOY_TOKEN");
                c.setUsername(user);
                c.setPassword(pass);
            });
        } else {
            project.getLogger().lifecycle("Using private access token for authentication");
            m.getAuthentication().create("header", HttpHeaderAuthentication.class);
            m.credentials(HttpHeaderCredentials.class, c -> {
                c.setName("Private-Token");
                String token = (project.findProperty("klokGitAuthToken") != null)
                    ? project.findProperty("klokGitAuthToken").toString()
                    : System.getenv("GITLAB_TOKEN");

                // When neither the property nor GITLAB_TOKEN gives a non-empty token, CI_JOB_TOKEN
                // is tried; if that also gives nothing, a warning is logged and the header value
                // is still set to whatever was found, which may be null.
                if (token == null || token.isEmpty()) {
                    token = System.getenv("CI_JOB_TOKEN");
                    if (token == null || token.isEmpty()) {
                        project.getLogger().warn("GitLab authentication token not found, tried property 'klokGitAuthToken' and environment variable 'GITLAB_TOKEN' and 'CI_JOB_TOKEN'. Authentication for GitLab repository will be skipped.");
                    }
                }
                
                c.setValue(token);
            });
        }
    }
}
