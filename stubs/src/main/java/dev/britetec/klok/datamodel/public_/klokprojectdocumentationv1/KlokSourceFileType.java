package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the source file part of the generated Klok data model (the maker's
 * library, which can't be had here): a plain bean with the members the plugin calls; Jackson
 * writes its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class KlokSourceFileType {

    private String qualifiedName;
    private String simpleName;
    private String packageName;
    private KlokSourceOriginType origin;
    private String artifact;
    private String relativePath;
    private String sha256;
    private KlokDocEncodingType encoding;
    private String sourceCode;

    public String getQualifiedName() {
        return qualifiedName;
    }

    public void setQualifiedName(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setOrigin(KlokSourceOriginType origin) {
        this.origin = origin;
    }

    public void setArtifact(String artifact) {
        this.artifact = artifact;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setEncoding(KlokDocEncodingType encoding) {
        this.encoding = encoding;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }
}
