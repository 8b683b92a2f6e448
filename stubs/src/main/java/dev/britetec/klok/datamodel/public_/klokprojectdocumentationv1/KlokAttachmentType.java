package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the attachment of the generated Klok data model (the maker's
 * library, which can't be had here): a plain bean with the members the plugin calls; Jackson
 * writes its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class KlokAttachmentType {

    private String path;
    private String kind;
    private String contentType;
    private String sha256;
    private Long sizeBytes;
    private KlokDocEncodingType encoding;
    private String content;

    public void setPath(String path) {
        this.path = path;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setSizeBytes(Long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setEncoding(KlokDocEncodingType encoding) {
        this.encoding = encoding;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
