package dev.britetec.framework.gradle.model.tomlpojos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

/**
 * One {@code [libraries]} entry of a version catalog: the module coordinates and the key of the
 * version it refers to.
 */
public class LibraryEntry {
    private String module;
    /**
     * The dotted key version.ref, which TOML reads as the table version = { ref = ... }; it is
     * bound through that table below, and Jackson writes it back as the dotted key.
     */
    @JsonIgnore
    private String versionRef;

    // Default constructor for Jackson
    public LibraryEntry() {}

    public LibraryEntry(String module, String versionRef) {
        this.module = module;
        this.versionRef = versionRef;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LibraryEntry that = (LibraryEntry) o;
        return Objects.equals(module, that.module) && Objects.equals(versionRef, that.versionRef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(module, versionRef);
    }
}
