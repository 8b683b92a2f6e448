/*
 * Wraps a project's DependencyHandler so a build script can declare a system-model dependency with
 * one call.
 */
package dev.britetec.framework.gradle.deprecated;

import org.gradle.api.Project;
import org.gradle.api.artifacts.dsl.DependencyHandler;

/**
 * Custom dependency handler for Klok-specific extensions.
 */
public class KlokDependencyHandler {
    private final Project project;
    private final DependencyHandler dependencies;

    public KlokDependencyHandler(Project project, DependencyHandler dependencies) {
        this.project = project;
        this.dependencies = dependencies;
    }

    /**
     * The notation is passed unchanged to the implementation configuration, e.g. a
     * group:name:version string.
     */
    public void systemModel(String notation) {
        dependencies.add("implementation", notation);
    }
}
