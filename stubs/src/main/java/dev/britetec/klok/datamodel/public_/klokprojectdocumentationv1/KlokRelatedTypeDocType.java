package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the related type of a route of the generated Klok data model (the maker's
 * library, which can't be had here): a plain bean with the members the plugin calls; Jackson
 * writes its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class KlokRelatedTypeDocType {

    private String qualifiedName;
    private String simpleName;
    private String relation;
    private String sourceRef;

    public void setQualifiedName(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }
}
