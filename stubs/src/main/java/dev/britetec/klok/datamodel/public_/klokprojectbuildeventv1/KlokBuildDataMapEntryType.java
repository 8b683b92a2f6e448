package dev.britetec.klok.datamodel.public_.klokprojectbuildeventv1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the key/value entry of the build event data of the generated Klok data model (the maker's
 * library, which can't be had here): a plain bean with the members the plugin calls; Jackson
 * writes its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class KlokBuildDataMapEntryType {

    private String key;
    private String value;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
