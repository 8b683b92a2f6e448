package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the documented configuration key of the generated Klok data model (the maker's
 * library, which can't be had here): a plain bean with the members the plugin calls; Jackson
 * writes its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class KlokConfigKeyType {

    private String key;
    private String value;
    private Boolean masked;
    private String routeId;
    private String comment;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setMasked(Boolean masked) {
        this.masked = masked;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
