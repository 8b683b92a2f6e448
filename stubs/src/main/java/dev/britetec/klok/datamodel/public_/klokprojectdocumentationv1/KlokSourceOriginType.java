package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

/**
 * Stand-in for the provenance of a source file of the generated Klok data model.
 */
public enum KlokSourceOriginType {
    PROJECT, FRAMEWORK_JAR, DATAMODEL_JAR
}
