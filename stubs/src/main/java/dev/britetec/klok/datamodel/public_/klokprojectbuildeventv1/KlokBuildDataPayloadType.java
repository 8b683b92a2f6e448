package dev.britetec.klok.datamodel.public_.klokprojectbuildeventv1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

/**
 * Stand-in for the build event data of the generated Klok data model (the maker's
 * library, which can't be had here): a plain bean with the members the plugin calls; Jackson
 * writes its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class KlokBuildDataPayloadType {

    private List<KlokBuildDataMapEntryType> metadata;

    public void setMetadata(List<KlokBuildDataMapEntryType> metadata) {
        this.metadata = metadata;
    }
}
