package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

/**
 * Stand-in for the route leg type of the generated Klok data model.
 */
public enum KlokLegTypeType {
    INGRESS, PROCESSING, EGRESS, API, SUBROUTE, TIMER, UNKNOWN
}
