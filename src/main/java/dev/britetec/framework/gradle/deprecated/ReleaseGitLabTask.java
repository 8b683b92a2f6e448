/*
 * Creates a GitLab release for the current build. It reads the version left by
 * GenerateReleaseVersionFileTask, so that task must run first. It then checks four CI environment
 * variables, builds a description from the latest git commit message, and POSTs a JSON release to
 * the GitLab REST API. If git fails, only a warning is logged. A missing input, a non-2xx response
 * or an I/O error stops the build with a GradleException.
 */
package dev.britetec.framework.gradle.deprecated;

import groovy.json.JsonOutput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.RegularFile;
import org.gradle.api.tasks.TaskAction;
import org.gradle.process.ExecOperations;
import org.gradle.process.ExecSpec;

public class ReleaseGitLabTask extends DefaultTask {

    private static final String ENV_CI_API_V4_URL = "CI_API_V4_URL";
    private static final String ENV_CI_PROJECT_ID = "CI_PROJECT_ID";
    private static final String ENV_CI_COMMIT_SHA = "CI_COMMIT_SHA";
    private static final String ENV_RELEASE_TOKEN = "RELEASE_TOKEN";
    /**
     * Must match the name written by GenerateReleaseVersionFileTask, since both resolve it in the
     * build directory.
     */
    private static final String VERSION_FILENAME = "klokBuildVersion.txt";

    /**
     * GitLab's authentication header for access tokens.
     */
    private static final String HEADER_PRIVATE_TOKEN = "PRIVATE-TOKEN";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_JSON = "application/json";

    private final ExecOperations execOperations;

    /**
     * Gradle supplies ExecOperations by injection, and it is used below to run git.
     */
    @Inject
    public ReleaseGitLabTask(ExecOperations execOperations) {
        this.execOperations = execOperations;
    }

    @TaskAction
    public void release() {
        File versionFile = getProject().getLayout().getBuildDirectory().file(VERSION_FILENAME).get().getAsFile();
        if (!versionFile.exists()) {
            throw new GradleException("Version file not found: " + versionFile);
        }

        String version;
        try {
            // Trimmed so a trailing newline or spaces do not reach the tag name. An empty file
            // yields an empty tag.
            version = Files.readString(Paths.get(versionFile.toURI())).trim();
        } catch (IOException e) {
            throw new GradleException("Failed to read version file: " + versionFile, e);
        }

        getLogger().lifecycle("Starting release for " + version);

        String apiUrl = System.getenv(ENV_CI_API_V4_URL);
        String projectId = System.getenv(ENV_CI_PROJECT_ID);
        String commitSha = System.getenv(ENV_CI_COMMIT_SHA);
        String releaseToken = System.getenv(ENV_RELEASE_TOKEN);

        // The variables are checked in this order, and the first missing or empty one stops the
        // task before git or the network is touched.
        if (apiUrl == null || apiUrl.isEmpty()) {
            throw new GradleException("GitLab API URL is not set (" + ENV_CI_API_V4_URL + " environment variable)");
        }
        if (projectId == null || projectId.isEmpty()) {
            throw new GradleException("GitLab Project ID is not set (" + ENV_CI_PROJECT_ID + " environment variable)");
        }
        if (commitSha == null || commitSha.isEmpty()) {
            throw new GradleException("GitLab Commit SHA is not set (" + ENV_CI_COMMIT_SHA + " environment variable)");
        }
        if (releaseToken == null || releaseToken.isEmpty()) {
            throw new GradleException("Release token is not set or empty (" + ENV_RELEASE_TOKEN + " must be set in GitLab CI/CD variables and have api scope)");
        }

        getLogger().lifecycle("Using personal access token for API calls");

        String latestCommitMessage;
        ByteArrayOutputStream msgOut = new ByteArrayOutputStream();
        try {
            // %B prints the raw subject and body of the most recent commit into msgOut. A non-zero
            // git exit makes exec throw, which falls through to the default message.
            execOperations.exec(spec -> {
                spec.commandLine("git", "log", "-1", "--pretty=%B");
                spec.setStandardOutput(msgOut);
            });
            latestCommitMessage = msgOut.toString(StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            getLogger().warn("Failed to get latest commit message using git: " + e.getMessage() + ". Using default message.");
            latestCommitMessage = "Could not retrieve commit message.";
        }
        // For example, version 1.4.0 and commit message "Fix build" give a header line, a blank
        // line, the label line, then "Fix build".
        String description = "Automated release for version " + version + "\n\nLatest commit message:\n" + latestCommitMessage;

        // The keys follow the GitLab Releases API. tag_name names the tag, and ref is the commit
        // it is created from if the tag does not exist yet.
        Map<String, Object> payload = new HashMap<>();
        payload.put("name", "Release " + version);
        payload.put("tag_name", version);
        payload.put("description", description);
        payload.put("ref", commitSha);

        String json = JsonOutput.toJson(payload);

        try {
            // apiUrl is joined as given. For example, an API root ending in /api/v4 with project
            // 42 targets .../api/v4/projects/42/releases.
            URI uri = URI.create(apiUrl + "/projects/" + projectId + "/releases");
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty(HEADER_PRIVATE_TOKEN, releaseToken);
            conn.setRequestProperty(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);
            // Must be set before getOutputStream so the connection accepts the JSON request body.
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }

            // Returns the HTTP status. A 4xx or 5xx status does not throw here, so the range check
            // decides between success and failure.
            int responseCode = conn.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                getLogger().lifecycle("Release created successfully, response code: " + responseCode);
            } else {
                String errorMsg = getErrorMsgString(conn);
                throw new GradleException("Failed to create release, response code: " + responseCode + ", message: " + errorMsg);
            }
        } catch (IOException e) {
            throw new GradleException("Failed to send HTTP request to GitLab API", e);
        }
    }

    /**
     * Copies the whole error body into memory in 1024-byte chunks. It returns an empty string when
     * the server sent no error stream.
     */
    private static String getErrorMsgString(HttpURLConnection conn) throws IOException {
        ByteArrayOutputStream errorOut = new ByteArrayOutputStream();
        try (InputStream is = conn.getErrorStream()) {
            if (is != null) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    errorOut.write(buffer, 0, len);
                }
            }
        }
        return errorOut.toString(StandardCharsets.UTF_8);
    }
}
