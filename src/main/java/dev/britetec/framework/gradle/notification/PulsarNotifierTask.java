/*
 * Builds one build event from this task's inputs and publishes it to a broker topic, failing the
 * Gradle build if the send fails. The task action gathers metadata entries first: an optional git
 * diff from computeGitDiff, then any eventData pairs. It then fills the event's fields and hands
 * the event to sendMessageToPulsar. That method opens a client for this one send, blocks until the
 * send completes, and closes the client.
 */
package dev.britetec.framework.gradle.notification;

import dev.britetec.brokerclient.KlokBrokerClient;
import dev.britetec.brokerclient.KlokBrokerClientConfig;
import dev.britetec.framework.common.KlokFastID;
import dev.britetec.klok.datamodel.public_.klokprojectbuildeventv1.KlokBuildDataMapEntryType;
import dev.britetec.klok.datamodel.public_.klokprojectbuildeventv1.KlokBuildDataPayloadType;
import dev.britetec.klok.datamodel.public_.klokprojectbuildeventv1.KlokProjectBuildEventV1;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.pulsar.client.api.PulsarClientException;
import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.provider.MapProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.TaskAction;
import org.gradle.process.ExecResult;

public abstract class PulsarNotifierTask extends DefaultTask {

    // --- Pulsar Connection Properties ---
    @Input
    public abstract Property<String> getPulsarServiceUrl();

    /**
     * Read both as the send destination and in the success log line, so it must be set before the
     * task runs.
     */
    @Input
    public abstract Property<String> getPulsarTopic();

    @Input
    @Optional
    public abstract Property<String> getPulsarAuthPluginClassName();

    @Input
    @Optional
    public abstract Property<String> getPulsarAuthParams();

    // --- CloudEvent Properties ---
    // These map to the fields of KlokProjectBuildEventV1
    @Input
    public abstract Property<String> getEventType();

    /**
     * Required; get() fails the task if it has no value.
     */
    @Input
    public abstract Property<String> getEventSource();

    @Input
    @Optional
    public abstract Property<String> getEventSubject();

    /**
     * Each pair becomes a metadata entry whose value is String.valueOf of the object, so an
     * Integer 3 is sent as "3".
     */
    @Input
    @Optional
    public abstract MapProperty<String, Object> getEventData();

    @Input
    @Optional
    public abstract Property<String> getSpecVersion(); // Default is applied in task execution if not provided

    /**
     * When absent, the event's dataschema is explicitly set to null.
     */
    @Input
    @Optional
    public abstract Property<String> getDataSchema();

    // --- Git Diff Properties ---
    @Input
    @Optional
    public abstract Property<Boolean> getIncludeGitDiff();

    /**
     * The diff needs both this and previousCommitSha; if either is missing the task only warns and
     * still sends the event without a diff.
     */
    @Input
    @Optional
    public abstract Property<String> getCurrentCommitSha();

    @Input
    @Optional
    public abstract Property<String> getPreviousCommitSha();

    /**
     * A new client is built and closed on every call. Auth settings come from environment
     * variables, and envOrDefault supplies the fallbacks: the project name for the instance and
     * this task's name for the route. The join() blocks the task until the send finishes or fails.
     */
    private void sendMessageToPulsar(KlokProjectBuildEventV1 klokBuildEvent) throws PulsarClientException {
        try {
            // The message key is a fresh random ID, separate from the event's own UUID id.
            try (KlokBrokerClient<KlokProjectBuildEventV1> klokBrokerClient = new KlokBrokerClient<>(
                    KlokBrokerClientConfig.builder()
                            .serviceUrl(getPulsarServiceUrl().get())
                            .authUrl(envOrDefault("KLOK_BROKER_AUTH_URL", "https://auth.sso.example/auth/realms/klok"))
                            .authClientId(System.getenv("KLOK_BROKER_AUTH_CLIENT_ID"))
                            .authClientSecret(System.getenv("KLOK_BROKER_AUTH_CLIENT_SECRET"))
                            .authAudience(envOrDefault("KLOK_BROKER_AUTH_AUDIENCE", "pulsar"))
                            .klokInstance(envOrDefault("KLOK_INSTANCE_NAME", this.getProject().getName()))
                            .routeId(envOrDefault("KLOK_ROUTE_ID", this.getName()))
                            .build(),
                    KlokProjectBuildEventV1.class, null)) {

                // Send the message
                klokBrokerClient
                        .sendMessage(KlokProjectBuildEventV1.class, klokBuildEvent,
                                getPulsarTopic().get(), KlokFastID.randomUUID().toString())
                        .join(); // Block until the send is complete

                // Logs the event id, not the message key used for the send.
                getLogger().lifecycle("Sent notification to Pulsar context '{}': ID {}", getPulsarTopic().get(), klokBuildEvent.getId());
            }
        } catch (Exception e) { // Catching generic Exception for serialization issues
            // Any failure, including one from join() or from closing the client, is rewrapped
            // here. The caller turns it into a GradleException.
            throw new PulsarClientException("Failed to serialize or send Pulsar message: " + e.getMessage(), e);
        }
    }

    /**
     * A blank value counts as unset, so a variable holding only spaces yields the default.
     */
    private String envOrDefault(String name, String defaultValue) {
        String value = System.getenv(name);
        return (value != null && !value.isBlank()) ? value : defaultValue;
    }

    @TaskAction
    public void executeNotification() {
        getLogger().lifecycle("Preparing Pulsar notification using custom CloudEvent class...");

        List<KlokBuildDataMapEntryType> dynamicEventData = new ArrayList<>();

        // An unset includeGitDiff means false, so no git process runs by default.
        if (getIncludeGitDiff().getOrElse(false)) {
            String currentSha = getCurrentCommitSha().getOrNull();
            String previousSha = getPreviousCommitSha().getOrNull();

            if (currentSha == null) {
                getLogger().warn("Cannot include git diff: currentCommitSha is not set.");
            } else if (previousSha == null) {
                // The Gradle task property for previousCommitSha is Optional, so it won't fail if it's missing.
                getLogger().warn("Cannot include git diff: previousCommitSha is not set. For a new branch, ensure CI_COMMIT_BEFORE_SHA is passed (even if it's 0000...).");
            } else {
                // Entries go into a list rather than a map. An eventData key of "gitDiff"
                // therefore adds a second entry instead of replacing this one.
                KlokBuildDataMapEntryType gitDiffEntry = new KlokBuildDataMapEntryType();
                gitDiffEntry.setKey("gitDiff");
                gitDiffEntry.setValue(computeGitDiff(previousSha, currentSha));
                dynamicEventData.add(gitDiffEntry);
            }
        }
        // Each eventData entry is added beside the diff, its value as text.
        getEventData().getOrElse(Map.of()).forEach((key, value) -> {
            KlokBuildDataMapEntryType dataEntry = new KlokBuildDataMapEntryType();
            dataEntry.setKey(key);
            dataEntry.setValue(String.valueOf(value));
            dynamicEventData.add(dataEntry);
        });

        // Fields are filled only after all metadata is collected, so the payload decision below
        // sees the final list.
        KlokProjectBuildEventV1 klokBuildEvent = new KlokProjectBuildEventV1();

        // Basic fields
        klokBuildEvent.setId(UUID.randomUUID().toString());
        klokBuildEvent.setSource(getEventSource().get());
        klokBuildEvent.setSpecversion(getSpecVersion().getOrElse("1.0"));
        klokBuildEvent.setType(getEventType().get());

        // Optional fields
        if (getEventSubject().isPresent()) {
            klokBuildEvent.setSubject(getEventSubject().get());
        }
        // Stamped when the task executes, not when the message is actually sent.
        klokBuildEvent.setTime(Instant.now());
        klokBuildEvent.setDataschema(getDataSchema().getOrNull());
        // data and datacontenttype are set together or not at all. Without a diff or eventData
        // entry, the event carries neither.
        if (!dynamicEventData.isEmpty()) {
            KlokBuildDataPayloadType klokBuildDataPayloadType = new KlokBuildDataPayloadType();
            klokBuildDataPayloadType.setMetadata(dynamicEventData);
            klokBuildEvent.setData(klokBuildDataPayloadType);
            klokBuildEvent.setDatacontenttype("application/json");
        }

        try {
            sendMessageToPulsar(klokBuildEvent);
        } catch (PulsarClientException e) {
            // Rethrowing as a GradleException fails the build with the original cause attached.
            throw new GradleException("Failed to send Pulsar notification: " + e.getMessage(), e);
        }
    }

    /**
     * Always returns text and never throws on a git failure; errors and empty diffs become
     * messages with the same prefix. The caller stores the result as the "gitDiff" entry.
     */
    private String computeGitDiff(String oldCommit, String newCommit) {
        getLogger().info("Computing git diff. Old: '{}', New: '{}'", oldCommit, newCommit);
        ByteArrayOutputStream diffOutputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream errorOutputStream = new ByteArrayOutputStream();

        final String effectiveOldCommit;
        String diffMessagePrefix = "";

        // Git's well-known empty tree SHA, so 'git diff' can compare a commit against "nothing".
        final String GIT_EMPTY_TREE_SHA = "4b825dc642cb6eb9a060e54bf8d69288fbee4904";

        // Matches the all-zero previous SHA that the warning above says to pass for a new branch.
        if ("0000000000000000000000000000000000000000".equals(oldCommit)) {
            // This is for a new branch/ref push.
            // Diff the new commit against a conceptual empty base.
            getLogger().info("Previous commit is 0000..., indicating a new branch or a force push that removed history.");
            getLogger().info("Showing changes introduced by the new branch '{}' from an empty tree.", newCommit);
            effectiveOldCommit = GIT_EMPTY_TREE_SHA; // Use the standard empty tree SHA
            diffMessagePrefix = "Changes for new branch (diff against empty tree):\n";
        } else {
            effectiveOldCommit = oldCommit;
            // Each SHA is cut to at most 12 characters; a 40-character SHA shows its first 12, and
            // a shorter one is left whole.
            diffMessagePrefix = String.format("Changes between %s and %s:\n",
                    oldCommit.substring(0, Math.min(oldCommit.length(), 12)),
                    newCommit.substring(0, Math.min(newCommit.length(), 12)));
        }

        // Runs through the project's exec support. With setIgnoreExitValue, a non-zero exit
        // returns a result here instead of failing the task.
        ExecResult result = getProject().exec(execSpec -> {
            execSpec.commandLine("git", "diff", effectiveOldCommit, newCommit);
            execSpec.setStandardOutput(diffOutputStream);
            execSpec.setErrorOutput(errorOutputStream);
            execSpec.setIgnoreExitValue(true); // Handle non-zero exit codes manually
        });

        // Both streams are decoded with the platform default charset and trimmed.
        String diffOutput = diffOutputStream.toString().trim();
        String errorOutput = errorOutputStream.toString().trim();

        // Stderr containing a warning is not treated as an error.
        if (result.getExitValue() != 0 && !errorOutput.isEmpty() && !errorOutput.toLowerCase().contains("warning")) {
            // Reached only with a non-zero exit and stderr that does not mention "warning". For
            // example, exit 1 with stderr "warning: x" skips this branch and returns the prefix
            // plus whatever stdout held, possibly nothing.
            getLogger().warn("Git diff command finished with exit code {}. Stderr: {}", result.getExitValue(), errorOutput);
            return diffMessagePrefix + "Error computing diff: " + errorOutput;
        }

        // Requires exit 0 as well. A non-zero exit with empty or warning-only stderr and no stdout
        // falls through and returns the bare prefix.
        if (diffOutput.isEmpty() && result.getExitValue() == 0) { // Exit code 0 and empty diff means no changes
            return diffMessagePrefix + "No changes detected.";
        }
        return diffMessagePrefix + diffOutput;
    }
}
