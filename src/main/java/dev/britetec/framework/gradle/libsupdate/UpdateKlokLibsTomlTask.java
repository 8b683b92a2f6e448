package dev.britetec.framework.gradle.libsupdate;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.RegularFile;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

/**
 * Downloads the file at getFileUrl and replaces getTargetFile with it. The task is never up to
 * date and never cached, so every run fetches again.
 */
public abstract class UpdateKlokLibsTomlTask extends DefaultTask {

    public UpdateKlokLibsTomlTask() {
        // Never consider the output up to date, so the task always runs
        getOutputs().upToDateWhen(task -> false);
        getOutputs().cacheIf(task -> false); // Also explicitly state not to cache
    }

    @Input
    public abstract Property<String> getFileUrl();

    @OutputFile
    public abstract RegularFileProperty getTargetFile();

    @TaskAction
    public void fetchAndReplaceFile() throws IOException {
        String urlString = getFileUrl().get();
        Path targetPath = getTargetFile().get().getAsFile().toPath();

        getLogger().lifecycle("Fetching Klok TOML from: {}", urlString);
        getLogger().info("Target file: {}", targetPath);

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");

        try {
            // Only status 200 is accepted. Any other code, including other 2xx codes, fails the task
            // and leaves the target file as it was.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { // 200 OK
                // Ensure the parent directory for the target file exists
                Path parentDir = targetPath.getParent();
                if (parentDir != null && !Files.exists(parentDir)) {
                    Files.createDirectories(parentDir);
                    getLogger().info("Created directory: {}", parentDir);
                }

                // Download to a temporary file first
                Path tempFile = Files.createTempFile(parentDir, targetPath.getFileName().toString() + ".", ".tmp");
                // The temp file sits beside the target, so a partial download never truncates the
                // target, and the move below stays on one file system.
                try (InputStream in = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream fileOutputStream = new FileOutputStream(tempFile.toFile())) {
                    byte[] dataBuffer = new byte[1024];
                    int bytesRead;
                    // Only bytesRead bytes of each 1024-byte chunk are written, so a short final read
                    // adds no stale bytes.
                    while ((bytesRead = in.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                    }
                } catch (IOException e) {
                    // Clean up temp file if download/write fails
                    Files.deleteIfExists(tempFile);
                    throw new IOException("Error downloading file from " + urlString, e);
                }

                // Atomically (if possible) move temp file to target, replacing existing
                try {
                    // With ATOMIC_MOVE, readers see either the old file or the whole new one. If it
                    // throws, the plain REPLACE_EXISTING move below is tried.
                    Files.move(tempFile, targetPath,
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                    getLogger().lifecycle("Successfully updated: {}", targetPath);
                } catch (IOException e) {
                    // Fallback to non-atomic move if ATOMIC_MOVE is not supported or fails for other reasons
                    try {
                        Files.move(tempFile, targetPath, StandardCopyOption.REPLACE_EXISTING);
                        getLogger().lifecycle("Successfully updated (non-atomic): {}", targetPath);
                    } catch (IOException moveEx) {
                        // Clean up temp file if move fails
                        Files.deleteIfExists(tempFile);
                        throw new IOException("Error moving temp file to " + targetPath, moveEx);
                    }
                }
            } else {
                throw new IOException("Failed to download file from " + urlString
                        + ". Server responded with code: " + responseCode);
            }
        } finally {
            // Also on failure, so the connection is released in the long-lived build process.
            connection.disconnect();
        }
    }
}
