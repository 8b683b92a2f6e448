package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

/**
 * Stand-in for the provenance of a solution key of the generated Klok data model.
 */
public enum KlokSolutionDeclaredInType {
    SOLUTION_META, GRADLE, ROUTE_NAME
}
