package dev.britetec.framework.gradle.model.tomlpojos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

public class PluginEntry {
    private String id;
    /**
     * The dotted key version.ref, which TOML reads as the table version = { ref = ... }; it is
     * bound through that table below, and Jackson writes it back as the dotted key.
     */
    @JsonIgnore
    private String versionRef;

    // Default constructor for Jackson
    public PluginEntry() {}

    public PluginEntry(String id, String versionRef) {
        this.id = id;
        this.versionRef = versionRef;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersionRef() {
        return versionRef;
    }

    public void setVersionRef(String versionRef) {
        this.versionRef = versionRef;
    }

    @JsonProperty("version")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, String> getVersionTable() {
        return versionRef == null ? null : Map.of("ref", versionRef);
    }

    @JsonProperty("version")
    private void setVersionTable(Map<String, String> version) {
        this.versionRef = version.get("ref");
    }

    /**
     * Value equality on both fields lets the updater see that an existing entry already matches
     * and skip the rewrite. hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PluginEntry that = (PluginEntry) o;
        return Objects.equals(id, that.id) && Objects.equals(versionRef, that.versionRef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, versionRef);
    }
}
