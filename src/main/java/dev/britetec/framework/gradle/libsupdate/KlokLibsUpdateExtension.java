/*
 * Holds the source URL and target path used for the libs update as lazy Gradle properties. Their
 * conventions supply the defaults until a build script sets a value.
 */
package dev.britetec.framework.gradle.libsupdate;

import javax.inject.Inject;

import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

public abstract class KlokLibsUpdateExtension {

    public static final String DEFAULT_URL = "https://git.acme.example/framework/dependency-catalog/-/raw/main/libs.versions.toml?ref_type=heads";

    public static final String DEFAULT_TARGET_PATH = "gradle/klok-libs.versions.toml";

    private final Property<String> url;
    private final Property<String> targetPath;

    @Inject
    public KlokLibsUpdateExtension(ObjectFactory objects) {
        // A convention is only a fallback: a value set in the build script takes precedence over
        // DEFAULT_URL.
        this.url = objects.property(String.class).convention(DEFAULT_URL);
        this.targetPath = objects.property(String.class).convention(DEFAULT_TARGET_PATH);
    }

    public Property<String> getUrl() {
        return url;
    }

    public Property<String> getTargetPath() {
        return targetPath;
    }
}
