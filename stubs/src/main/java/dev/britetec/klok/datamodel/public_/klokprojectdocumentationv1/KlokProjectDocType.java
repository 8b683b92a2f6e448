/*
 * Holds the project and repository facts of a documentation payload in private fields that only
 * setters reach. The annotation with field visibility ANY lets Jackson write them, since the class
 * has no getters.
 */
package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.time.Instant;

/**
 * Stand-in for the project part of the documentation payload of the generated Klok data model (the maker's
 * library, which can't be had here): a plain bean with the members the plugin calls; Jackson
 * writes its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class KlokProjectDocType {

    private String tenant;
    private String domain;
    private String environment;
    private String projectName;
    private KlokProjectTypeType projectType;
    private String projectVisibility;
    private String projectVersion;
    private String projectDescription;
    private String tenantShortCode;
    private String repoPath;
    private String repoWebUrl;
    private String gitServerHint;
    private String commitSha;
    private String branch;
    private String pipelineId;
    private String pipelineUrl;
    private String docsRepoPath;
    private String docId;
    private KlokDocScopeType docScope;
    private Instant generatedAt;
    private String generatorVersion;

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setProjectType(KlokProjectTypeType projectType) {
        this.projectType = projectType;
    }

    public void setProjectVisibility(String projectVisibility) {
        this.projectVisibility = projectVisibility;
    }

    public void setProjectVersion(String projectVersion) {
        this.projectVersion = projectVersion;
    }

    public void setProjectDescription(String projectDescription) {
        this.projectDescription = projectDescription;
    }

    public void setTenantShortCode(String tenantShortCode) {
        this.tenantShortCode = tenantShortCode;
    }

    public void setRepoPath(String repoPath) {
        this.repoPath = repoPath;
    }

    public void setRepoWebUrl(String repoWebUrl) {
        this.repoWebUrl = repoWebUrl;
    }

    public void setGitServerHint(String gitServerHint) {
        this.gitServerHint = gitServerHint;
    }

    public void setCommitSha(String commitSha) {
        this.commitSha = commitSha;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setPipelineId(String pipelineId) {
        this.pipelineId = pipelineId;
    }

    public void setPipelineUrl(String pipelineUrl) {
        this.pipelineUrl = pipelineUrl;
    }

    public void setDocsRepoPath(String docsRepoPath) {
        this.docsRepoPath = docsRepoPath;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setDocScope(KlokDocScopeType docScope) {
        this.docScope = docScope;
    }

    public void setGeneratedAt(Instant generatedAt) {
        this.generatedAt = generatedAt;
    }

    public void setGeneratorVersion(String generatorVersion) {
        this.generatorVersion = generatorVersion;
    }
}
