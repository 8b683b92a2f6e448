package dev.britetec.framework.gradle.documentation;

import java.io.File;
import java.io.IOException;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.TaskAction;

/**
 * Follows {@code initDocsGeneration} or {@code publishKlokDocs}: uploads the documentation payload to
 * the portal.
 *
 * <p><b>Missing token.</b> When {@code KLOK_INTEGRATION_CONTEXT_TOKEN} is not set, the task only
 * logs that the update is skipped and never fails the build. Other publish problems fail the
 * build only when {@code failOnPublishError} is set.</p>
 *
 * <p><b>Up-to-date.</b> Always re-posts.</p>
 */
public abstract class PublishKlokContextTask extends DefaultTask {

    private static final String LOG_PREFIX = "[KlokPlugin - Publish Klok Context] ";

    /**
     * Publishing is a side effect with no tracked output, so Gradle must never treat the task as
     * up to date.
     */
    public PublishKlokContextTask() {
        // Re-run the publish on every invocation.
        getOutputs().upToDateWhen(task -> false);
    }

    /** The payload file written by {@code initDocsGeneration} or {@code publishKlokDocs}. */
    @Internal
    public abstract RegularFileProperty getPayloadFile();

    /** Portal endpoint. */
    @Input
    @Optional
    public abstract Property<String> getContextUrl();

    /**
     * API token used as the publishing credential; deliberately excluded from the task's
     * up-to-date inputs.
     */
    @Internal
    public abstract Property<String> getContextToken();

    /**
     * Whether context publishing is enabled for this project; supplied from
     * {@code klokDocs.publishContext}.
     */
    @Input
    public abstract Property<Boolean> getPublishEnabled();

    /** Mirrors {@code klokDocs.failOnPublishError}. */
    @Input
    public abstract Property<Boolean> getFailOnPublishError();

    @TaskAction
    public void publish() throws InterruptedException {
        // An absent value counts as enabled, matching the extension's convention of true.
        if (!getPublishEnabled().getOrElse(true)) {
            System.out.println(LOG_PREFIX
                    + "Disabled for this project; nothing is posted.");
            return;
        }
        // The token is checked before the payload and the URL, so without a token the task always
        // returns quietly, even if nothing else is configured.
        String token = getContextToken().getOrNull();
        if (token == null || token.isBlank()) {
            System.out.println(LOG_PREFIX
                    + "KLOK_INTEGRATION_CONTEXT_TOKEN is not set; skipping the context graph update.");
            return;
        }

        // get() throws if no payload file was wired into the task.
        File payload = getPayloadFile().get().getAsFile();
        if (!payload.isFile()) {
            report("the documentation payload " + payload.getAbsolutePath()
                    + " does not exist. Run initDocsGeneration or publishKlokDocs first.", null);
            return;
        }

        String url = getContextUrl().getOrNull();
        if (url == null || url.isBlank()) {
            report("no portal URL is configured (KLOK_DEV_URL or klokDocs.contextUrl).", null);
            return;
        }

        System.out.println(LOG_PREFIX
                + "Posting " + payload.length() + " bytes to " + ContextPublisher.endpoint(url));
        try {
            ContextPublisher.Result result = new ContextPublisher().publish(payload.toPath(), url, token);
            // A refused payload goes through report, so it fails the build only when
            // failOnPublishError is set.
            if (result.accepted()) {
                System.out.println(LOG_PREFIX + "Accepted: " + result.body());
            } else {
                report("the portal refused the payload (HTTP " + result.status()
                        + "): " + result.body(), null);
            }
        } catch (IOException e) {
            // I/O failures keep their cause for the GradleException; InterruptedException is not
            // caught and propagates.
            report("the portal could not be reached: " + e.getMessage(), e);
        }
    }

    /** Report a portal problem; fails the build only when {@code failOnPublishError} is set. */
    private void report(String problem, Exception cause) {
        String message = LOG_PREFIX + "Could not publish the integration context: " + problem;
        // An absent value counts as false, so problems only warn.
        if (getFailOnPublishError().getOrElse(false)) {
            throw new GradleException(message, cause);
        }
        System.out.println("WARNING: " + message
                + " The build is not failed; set " + KlokDocsExtension.NAME
                + ".failOnPublishError to change that.");
    }
}
