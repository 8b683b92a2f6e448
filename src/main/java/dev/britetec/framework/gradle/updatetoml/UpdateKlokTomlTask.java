/*
 * Writes the current project version into a shared TOML version catalog and commits the result
 * through the GitLab commits API. updateToml drives the flow: it downloads the catalog over HTTP
 * and hands it to modifyTomlContentWithJackson. It calls commitFileToGitlab only when the returned
 * text differs from what was fetched. The modify step parses the catalog into KlokTomlCatalog,
 * sets the version key and the library or plugin entry, and serializes it again. It carries the
 * leading comment block across by hand through extractHeaderComment, because the mapper drops
 * comments.
 */
package dev.britetec.framework.gradle.updatetoml;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;

import dev.britetec.framework.gradle.model.tomlpojos.KlokTomlCatalog;
import dev.britetec.framework.gradle.model.tomlpojos.LibraryEntry;
import dev.britetec.framework.gradle.model.tomlpojos.PluginEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.TaskAction;

public abstract class UpdateKlokTomlTask extends DefaultTask {

    /**
     * Selects whether the entry goes under libraries or plugins; an unset property is treated as
     * LIBRARY.
     */
    public enum LibraryType {
        LIBRARY,
        PLUGIN
    }

    /**
     * Read with a plain GET that sends no token, so the file has to be readable without
     * credentials.
     */
    @Input
    public abstract Property<String> getTomlFileUrl();

    /**
     * The commit endpoint path is appended to this base after a single slash.
     */
    @Input
    public abstract Property<String> getGitlabApiBaseUrl();

    /**
     * Inserted into the request path as given, without any encoding.
     */
    @Input
    public abstract Property<String> getGitlabProjectId();

    @Input
    public abstract Property<String> getGitlabPrivateToken();

    /**
     * Defaults to main when unset.
     */
    @Input
    @Optional
    public abstract Property<String> getGitlabTargetBranch();

    /**
     * When unset, a message naming the library key and the project version is built instead.
     */
    @Input
    @Optional
    public abstract Property<String> getGitlabCommitMessage();

    /**
     * Author name and email are sent only when both are set; either one alone is ignored.
     */
    @Input
    @Optional
    public abstract Property<String> getGitlabAuthorName();

    @Input
    @Optional
    public abstract Property<String> getGitlabAuthorEmail();

    /**
     * Key under versions that receives the project version; the same key is also written as the
     * entry's version reference.
     */
    @Input
    public abstract Property<String> getVersionKeyInToml();

    /**
     * Key of the entry under libraries or plugins, depending on getLibraryType.
     */
    @Input
    public abstract Property<String> getLibraryKeyInToml();

    /**
     * Used as the module for a library entry and as the id for a plugin entry.
     */
    @Input
    public abstract Property<String> getLibraryIdentifier();

    @Input
    @Optional
    public abstract Property<LibraryType> getLibraryType();

    /**
     * These are created with the task instance and reused by every step; transient keeps them out
     * of Java serialization.
     */
    private transient TomlMapper tomlMapper = new TomlMapper();
    private transient ObjectMapper jsonMapper = new ObjectMapper(); // For GitLab API payload
    /**
     * HTTP/1.1 is used for both the download and the commit request, and the client keeps the
     * default redirect policy, which does not follow redirects.
     */
    private transient HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    @TaskAction
    public void updateToml() throws IOException, InterruptedException {
        final String tomlRawUrl = getTomlFileUrl().get();
        // Read at execution time through toString, so any version object set on the project works.
        final String currentProjectVersion = getProject().getVersion().toString();

        // Gradle reports unspecified when no version was set, and writing that into the catalog is
        // refused.
        if (currentProjectVersion.equals("unspecified")) {
            throw new GradleException("Project version is 'unspecified'. Cannot update TOML.");
        }
        getLogger().lifecycle("Starting TOML update for {} version {}", getLibraryKeyInToml().get(), currentProjectVersion);

        getLogger().lifecycle("Fetching TOML from raw URL: {}", tomlRawUrl);
        String originalTomlContent = downloadFileViaHttp(tomlRawUrl);
        // Math.min keeps substring in range for files shorter than 500 characters.
        getLogger().debug("Original TOML content snippet:\n{}", originalTomlContent.substring(0, Math.min(500, originalTomlContent.length())));

        String modifiedTomlContent = modifyTomlContentWithJackson(originalTomlContent, currentProjectVersion);

        // The modify step returns the very same string when nothing changed, so equality here
        // means no commit is made.
        if (originalTomlContent.equals(modifiedTomlContent)) {
            getLogger().lifecycle("TOML content is already up-to-date or no logical changes required for {}. No changes to push.", getLibraryKeyInToml().get());
            return;
        }
        getLogger().info("TOML content modified. Preparing to push via GitLab API.");
        getLogger().debug("Modified TOML content snippet:\n{}", modifiedTomlContent.substring(0, Math.min(500, modifiedTomlContent.length())));

        commitFileToGitlab(modifiedTomlContent);
        getLogger().lifecycle("Successfully updated and pushed {} to version {} via GitLab API", getLibraryKeyInToml().get(), currentProjectVersion);
    }

    /**
     * Only status 200 counts as success; any other code, including a 3xx or another 2xx, throws
     * IOException with the body attached.
     */
    private String downloadFileViaHttp(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url)).GET().build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("Failed to download file from " + url + ". Status: " + response.statusCode() + "\nBody: " + response.body());
        }
        return response.body();
    }

    private String modifyTomlContentWithJackson(String originalToml, String newVersion) throws IOException {
        KlokTomlCatalog catalog;
        try {
            catalog = tomlMapper.readValue(originalToml, KlokTomlCatalog.class);
        } catch (Exception e) { // Catch more generic exceptions during parsing
            // Failures of any kind while parsing become a GradleException, keeping the cause, so
            // the build stops before anything is written.
            throw new GradleException("Failed to parse TOML content into KlokTomlCatalog POJO using Jackson: " + e.getMessage(), e);
        }

        // Preserve the header comment separately as Jackson does not keep comments
        String header = extractHeaderComment(originalToml);
        // The header is taken from the raw text before any change; it is written only by the
        // manual step below, since the field is ignored by Jackson.
        catalog.setHeaderCommentContent(header);


        final String versionKey = getVersionKeyInToml().get();
        final String libraryKey = getLibraryKeyInToml().get();
        final String libraryIdentifier = getLibraryIdentifier().get();
        // A missing type means LIBRARY.
        final LibraryType type = getLibraryType().getOrElse(LibraryType.LIBRARY);

        boolean changed = false;

        // Update Version
        String existingVersionInToml = catalog.getVersions().get(versionKey);
        // A missing key reads as null, which never equals newVersion, so an absent version is
        // added. For example, with core=1.2.0 and version 1.3.0, the value is replaced and changed
        // becomes true.
        if (!newVersion.equals(existingVersionInToml)) {
            catalog.getVersions().put(versionKey, newVersion);
            getLogger().info("Version for '{}' in [versions] will be updated from '{}' to '{}'", versionKey, existingVersionInToml, newVersion);
            changed = true;
        } else {
            getLogger().info("Version for '{}' in [versions] is already '{}'", versionKey, newVersion);
        }

        // Update Library/Plugin Entry
        if (type == LibraryType.LIBRARY) {
            LibraryEntry newLibEntry = new LibraryEntry(libraryIdentifier, versionKey);
            LibraryEntry existingLibEntry = catalog.getLibraries().get(libraryKey);
            // Comparing against null gives false, so a missing entry is added, while put replaces
            // a present one as a whole.
            if (!newLibEntry.equals(existingLibEntry)) {
                catalog.getLibraries().put(libraryKey, newLibEntry);
                getLogger().info("Library entry for '{}' will be added/updated: module='{}', version.ref='{}'", libraryKey, libraryIdentifier, versionKey);
                changed = true;
            } else {
                getLogger().info("Library entry for '{}' is already correct.", libraryKey);
            }
        } else { // PLUGIN
            PluginEntry newPluginEntry = new PluginEntry(libraryIdentifier, versionKey);
            PluginEntry existingPluginEntry = catalog.getPlugins().get(libraryKey);
            // PluginEntry equality compares only id and versionRef, so an entry matching both is
            // left as it is.
            if (!newPluginEntry.equals(existingPluginEntry)) {
                catalog.getPlugins().put(libraryKey, newPluginEntry);
                getLogger().info("Plugin entry for '{}' will be added/updated: id='{}', version.ref='{}'", libraryKey, libraryIdentifier, versionKey);
                changed = true;
            } else {
                getLogger().info("Plugin entry for '{}' is already correct.", libraryKey);
            }
        }

        // Returning the input untouched lets updateToml detect the no-op by string equality;
        // serializing again would drop comments other than the header.
        if (!changed) {
            getLogger().info("No logical data changes required for {}. Returning original content.", libraryKey);
            return originalToml; // Return original if no semantic changes were made by our POJO manipulation
        }

        StringWriter stringWriter = new StringWriter();
        // The header comment is written manually before the Jackson output.
        if (catalog.getHeaderCommentContent() != null && !catalog.getHeaderCommentContent().isEmpty()) {
            // For example, a header holding "# a" and then a blank line arrives as "# a\n" on a
            // system using \n, after extractHeaderComment trimmed it.
            stringWriter.write(catalog.getHeaderCommentContent());
            // Ensure there's a newline after the comment if it doesn't end with one
            if (!catalog.getHeaderCommentContent().endsWith("\n") && !catalog.getHeaderCommentContent().endsWith("\r\n")) {
                // This runs only for a header not ending in a line break, so that Jackson's first
                // table does not start on the comment's line.
                stringWriter.write(System.lineSeparator());
            }
            // Add an extra newline for separation unless the comment block already ends with a blank line
            if (!catalog.getHeaderCommentContent().endsWith("\n\n") && !catalog.getHeaderCommentContent().endsWith("\r\n\r\n")) {
                // Continuing the example, "# a\n" does not end in two breaks, so one separator is
                // added, giving "# a\n\n" and the blank line before the first table again.
                stringWriter.write(System.lineSeparator());
            }
        }

        try {
            // Jackson writes into the same writer after the header, so the header stays at the
            // top.
            tomlMapper.writeValue(stringWriter, catalog);
        } catch (Exception e) { // Catch more generic exceptions during serialization
            throw new GradleException("Failed to serialize KlokTomlCatalog POJO to TOML string using Jackson: " + e.getMessage(), e);
        }

        return stringWriter.toString();
    }

    // Helper to extract the initial comment block.
    // This is a very basic implementation and might need to be more robust.
    private String extractHeaderComment(String originalToml) {
        // Collects every line before the first one whose trimmed text starts with a bracket, which
        // marks a table. This includes non-comment lines such as top-level keys, and if no such
        // line exists the whole text is collected. readLine strips line ends, so each line is
        // joined again with the platform separator.
        StringBuilder header = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new StringReader(originalToml))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("[")) { // Start of a table
                    // If the header ends with a blank line, drop one trailing line separator
                    if (header.length() > 0 && (header.toString().endsWith(System.lineSeparator() + System.lineSeparator()) || header.toString().endsWith("\n\n") || header.toString().endsWith("\r\n\r\n"))) {
                        // One separator is removed because the writer adds one back. On a \n
                        // system, "# a" followed by a blank line builds "# a\n\n", which is
                        // trimmed to "# a\n".
                        header.setLength(header.length() - System.lineSeparator().length());
                    }
                    break;
                }
                header.append(line).append(System.lineSeparator());
            }
        } catch (IOException e) {
            // Should not happen with StringReader
        }
        return header.toString();
    }


    private void commitFileToGitlab(String newTomlContent) throws IOException, InterruptedException {
        final String projectId = getGitlabProjectId().get();
        final String branch = getGitlabTargetBranch().getOrElse("main");
        // The commit always targets this fixed path at the repository root, whatever URL the file
        // was downloaded from.
        final String filePath = "klok-libs.versions.toml";
        final String privateToken = getGitlabPrivateToken().get();
        final String apiBaseUrl = getGitlabApiBaseUrl().get();

        // Uses the same project version that updateToml wrote into the catalog.
        final String commitMessage = getGitlabCommitMessage().getOrElse(
                String.format("chore(deps): Update %s to version %s via API", getLibraryKeyInToml().get(), getProject().getVersion().toString())
        );

        ObjectNode actionNode = jsonMapper.createObjectNode();
        // An update action replaces the whole content of the file at file_path with the new text.
        actionNode.put("action", "update");
        actionNode.put("file_path", filePath);
        actionNode.put("content", newTomlContent);

        ObjectNode payloadNode = jsonMapper.createObjectNode();
        payloadNode.put("branch", branch);
        payloadNode.put("commit_message", commitMessage);

        // Both values must be present for either to be sent.
        if (getGitlabAuthorName().isPresent() && getGitlabAuthorEmail().isPresent()) {
            payloadNode.put("author_name", getGitlabAuthorName().get());
            payloadNode.put("author_email", getGitlabAuthorEmail().get());
        }
        // The commits API takes its actions as an array, and this payload holds one element.
        payloadNode.set("actions", jsonMapper.createArrayNode().add(actionNode));

        String payloadJson = jsonMapper.writeValueAsString(payloadNode);

        // With base B and project id 42, the request goes to B/projects/42/repository/commits, and
        // the token travels only in the PRIVATE-TOKEN header.
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(String.format("%s/projects/%s/repository/commits", apiBaseUrl, projectId)))
                .header("PRIVATE-TOKEN", privateToken)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payloadJson));

        getLogger().info("Committing file to GitLab Project ID: {}, Branch: {}, FilePath: {}", projectId, branch, filePath);
        getLogger().debug("GitLab API Commit Payload: {}", payloadJson);

        HttpResponse<String> response = httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString());

        // Any 2xx counts as success, unlike the download, which needs exactly 200; otherwise the
        // status and body are logged and the build fails.
        if (response.statusCode() >= 200 && response.statusCode() < 300) {
            getLogger().lifecycle("Successfully committed to GitLab. Response: {}", response.body());
        } else {
            String errorMessage = String.format("Failed to commit file to GitLab. Status: %d, Response: %s", response.statusCode(), response.body());
            getLogger().error(errorMessage);
            throw new GradleException(errorMessage);
        }
    }
}
