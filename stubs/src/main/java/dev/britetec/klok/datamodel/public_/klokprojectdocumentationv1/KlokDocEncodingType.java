package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

/**
 * Stand-in for the content encoding of a shipped file of the generated Klok data model.
 */
public enum KlokDocEncodingType {
    NONE, BASE64, GZIP_BASE64
}
