/*
 * Gathers the parts of a documentation payload as lists, plus two stamp values. Jackson writes
 * every private field through field visibility ANY, and only klokDocs, solutions and
 * payloadSizeBytes have getters.
 */
package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

/**
 * Stand-in for the documentation payload of the generated Klok data model (the maker's
 * library, which can't be had here): a plain bean with the members the plugin calls; Jackson
 * writes its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class KlokProjectDocumentationPayloadType {

    private KlokProjectDocType project;
    private List<KlokRouteDocType> routes;
    private List<KlokSourceFileType> sources;
    private List<KlokDocsFileType> klokDocs;
    private List<KlokConfigKeyType> configKeys;
    private List<KlokAttachmentType> attachments;
    private List<KlokSolutionDocType> solutions;
    private List<Object> dataModelDocs;
    private String payloadSha256;
    private Long payloadSizeBytes;

    public void setProject(KlokProjectDocType project) {
        this.project = project;
    }

    public void setRoutes(List<KlokRouteDocType> routes) {
        this.routes = routes;
    }

    public void setSources(List<KlokSourceFileType> sources) {
        this.sources = sources;
    }

    public List<KlokDocsFileType> getKlokDocs() {
        return klokDocs;
    }

    public void setKlokDocs(List<KlokDocsFileType> klokDocs) {
        this.klokDocs = klokDocs;
    }

    public void setConfigKeys(List<KlokConfigKeyType> configKeys) {
        this.configKeys = configKeys;
    }

    public void setAttachments(List<KlokAttachmentType> attachments) {
        this.attachments = attachments;
    }

    public List<KlokSolutionDocType> getSolutions() {
        return solutions;
    }

    public void setSolutions(List<KlokSolutionDocType> solutions) {
        this.solutions = solutions;
    }

    public void setDataModelDocs(List<Object> dataModelDocs) {
        this.dataModelDocs = dataModelDocs;
    }

    public void setPayloadSha256(String payloadSha256) {
        this.payloadSha256 = payloadSha256;
    }

    public Long getPayloadSizeBytes() {
        return payloadSizeBytes;
    }

    public void setPayloadSizeBytes(Long payloadSizeBytes) {
        this.payloadSizeBytes = payloadSizeBytes;
    }
}
