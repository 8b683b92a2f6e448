/*
 * Writes the project's version string as UTF-8 text to a fixed-name file in the build directory,
 * where ReleaseGitLabTask reads it back.
 */
package dev.britetec.framework.gradle.deprecated;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.RegularFile;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

public class GenerateReleaseVersionFileTask extends DefaultTask {

    private static final String VERSION_FILENAME = "klokBuildVersion.txt";

    /**
     * Marked as the task output so Gradle can track the file for up-to-date checks. The path is
     * resolved from the build directory on each call.
     */
    @OutputFile
    public File getVersionFile() {
        return getProject().getLayout().getBuildDirectory().file(VERSION_FILENAME).get().getAsFile();
    }

    @TaskAction
    public void generate() {
        String version = getProject().getVersion().toString();
        File versionFile = getVersionFile();

        // Ensure parent directory exists
        //noinspection ResultOfMethodCallIgnored
        versionFile.getParentFile().mkdirs();

        getLogger().lifecycle("Writing version {} to {}", version, versionFile);
        try {
            // Replaces any existing content. An IOException is rethrown unchecked so the task
            // fails instead of going on silently.
            Files.writeString(versionFile.toPath(), version, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write version file", e);
        }
    }
}
