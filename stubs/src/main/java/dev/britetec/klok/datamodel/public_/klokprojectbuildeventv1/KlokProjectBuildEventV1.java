package dev.britetec.klok.datamodel.public_.klokprojectbuildeventv1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.time.Instant;

/**
 * Stand-in for the build event (a CloudEvent) of the generated Klok data model (the maker's
 * library, which can't be had here): a plain bean with the members the plugin calls; Jackson
 * writes its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class KlokProjectBuildEventV1 {

    private String id;
    private String source;
    private String specversion;
    private String type;
    private String subject;
    private Instant time;
    private String datacontenttype;
    private String dataschema;
    private KlokBuildDataPayloadType data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSpecversion(String specversion) {
        this.specversion = specversion;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTime(Instant time) {
        this.time = time;
    }

    public void setDatacontenttype(String datacontenttype) {
        this.datacontenttype = datacontenttype;
    }

    public void setDataschema(String dataschema) {
        this.dataschema = dataschema;
    }

    public void setData(KlokBuildDataPayloadType data) {
        this.data = data;
    }
}
