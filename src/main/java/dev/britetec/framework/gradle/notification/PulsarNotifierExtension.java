/*
 * Holds the build settings for sending notifications to Pulsar: the service URL, the topic, and
 * the authentication plugin class and its parameters. Gradle supplies the property
 * implementations, and the constructor only sets conventions, which apply until a build script
 * assigns a value.
 */
package dev.britetec.framework.gradle.notification;

import org.gradle.api.provider.Property;

public abstract class PulsarNotifierExtension {

    public abstract Property<String> getServiceUrl();

    public abstract Property<String> getTopic();

    public abstract Property<String> getAuthPluginClassName(); // e.g., org.apache.pulsar.client.impl.auth.oauth2.AuthenticationOAuth2
    public abstract Property<String> getAuthParams(); // e.g., {"tokenFilePath":"/path/to/token.json"} or {"clientId":"...","clientSecret":"...","issuerUrl":"...","audience":"..."}

    /**
     * Auth params get no convention here, so they stay unset unless configured.
     */
    public PulsarNotifierExtension() {
        getServiceUrl().convention("pulsar://localhost:6650");
        getTopic().convention("CloudEventV1_klok_build_notifications");

        getAuthPluginClassName().convention("org.apache.pulsar.client.impl.auth.oauth2.AuthenticationOAuth2");
    }
}
