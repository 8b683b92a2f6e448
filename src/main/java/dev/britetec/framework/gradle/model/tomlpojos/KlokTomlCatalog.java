package dev.britetec.framework.gradle.model.tomlpojos;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Jackson binding for a version catalog file, with one map per top-level table. Every map starts
 * empty, so a table missing from the file reads as an empty map, not null. Only a setter given
 * null makes a getter return null.
 */
public class KlokTomlCatalog {

    // Using LinkedHashMap to preserve insertion order, similar to how TOML tables are typically read.
    // Though for [versions] it might matter for human readability, not functionality.
    private Map<String, String> versions = new LinkedHashMap<>();
    private Map<String, LibraryEntry> libraries = new LinkedHashMap<>();
    private Map<String, PluginEntry> plugins = new LinkedHashMap<>();
    private Map<String, List<String>> bundles = new LinkedHashMap<>(); // If you use bundles

    // This field will hold the comment block at the top of the TOML file.
    // Jackson does not map this, so it is handled separately.
    @JsonIgnore
    private String headerCommentContent;


    public Map<String, String> getVersions() {
        return versions;
    }

    public void setVersions(Map<String, String> versions) {
        this.versions = versions;
    }

    public Map<String, LibraryEntry> getLibraries() {
        return libraries;
    }

    public void setLibraries(Map<String, LibraryEntry> libraries) {
        this.libraries = libraries;
    }

    public Map<String, PluginEntry> getPlugins() {
        return plugins;
    }

    public void setPlugins(Map<String, PluginEntry> plugins) {
        this.plugins = plugins;
    }

    public Map<String, List<String>> getBundles() {
        return bundles;
    }

    public void setBundles(Map<String, List<String>> bundles) {
        this.bundles = bundles;
    }

    public String getHeaderCommentContent() {
        return headerCommentContent;
    }

    public void setHeaderCommentContent(String headerCommentContent) {
        this.headerCommentContent = headerCommentContent;
    }
}
