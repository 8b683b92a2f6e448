package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

/**
 * Stand-in for the documentation scope of the generated Klok data model.
 */
public enum KlokDocScopeType {
    GLOBAL, TENANT, DOMAIN, SYSTEM
}
