/*
 * Enumerates four visibility levels: public, tenant, domain and system.
 */
package dev.britetec.framework.gradle.model;

public enum ProjectVisibility {
    PUBLIC, TENANT, DOMAIN, SYSTEM
}
