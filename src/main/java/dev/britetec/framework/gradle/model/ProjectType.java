/*
 * Enumerates four project kinds: integration, data model, application, other.
 */
package dev.britetec.framework.gradle.model;

public enum ProjectType {
    INTEGRATION, DATAMODEL, APPLICATION, OTHER
}
