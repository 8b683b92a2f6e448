package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

/**
 * Stand-in for the project type of the generated Klok data model.
 */
public enum KlokProjectTypeType {
    INTEGRATION, DATAMODEL, APPLICATION, OTHER
}
