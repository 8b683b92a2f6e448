package dev.britetec.framework.gradle.documentation;

import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokSourceFileType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokSourceOriginType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deduplicating builder for the {@link KlokSourceFileType} parts, keyed by qualified name.
 *
 * <p>The registry both collects the parts and exposes {@link #contains} so callers can see
 * which qualified names are already registered.
 */
public final class SourceRegistry {

    /**
     * The first registration of a name wins. Insertion order matters only for that, since toList
     * sorts.
     */
    private final Map<String, KlokSourceFileType> byQualifiedName = new LinkedHashMap<>();

    /**
     * Register one source file. A later file for an already registered qualified name is ignored.
     *
     * @param qualifiedName fully-qualified dotted name, e.g. {@code com.example.Foo}; the part's
     *                      identity
     * @param origin        provenance of the source
     * @param artifact      source artifact path
     * @param relativePath  source path relative to that artifact
     * @param sourceCode    full, verbatim file text
     * @return the qualified name when it is registered (now or before), or {@code null} when the
     *         name or the source code is missing or blank
     */
    public String register(String qualifiedName, KlokSourceOriginType origin, String artifact,
                           String relativePath, String sourceCode) {
        // A blank name is rejected before the duplicate check, so it can never be stored.
        if (qualifiedName == null || qualifiedName.isBlank()) {
            return null;
        }
        // This comes before the source check: a later call with blank source still returns an
        // already registered name, and whatever origin came first is kept.
        if (byQualifiedName.containsKey(qualifiedName)) {
            return qualifiedName;
        }
        // Blank source is not stored, so a later call with real source for the same name can still
        // register it.
        if (sourceCode == null || sourceCode.isBlank()) {
            return null;
        }
        // The hash, encoding and content all come from the same encoded payload, named by the
        // simple name: "com.example.Foo" gives "Foo.java".
        PayloadFile encoded = PayloadFile.of(
                fileNameOf(qualifiedName), sourceCode.getBytes(StandardCharsets.UTF_8));

        KlokSourceFileType sourceFile = new KlokSourceFileType();
        sourceFile.setQualifiedName(qualifiedName);
        sourceFile.setSimpleName(simpleNameOf(qualifiedName));
        sourceFile.setPackageName(packageNameOf(qualifiedName));
        sourceFile.setOrigin(origin);
        sourceFile.setArtifact(artifact);
        sourceFile.setRelativePath(relativePath);
        sourceFile.setSha256(encoded.sha256());
        sourceFile.setEncoding(EncodingMapper.toDatamodel(encoded.encoding()));
        sourceFile.setSourceCode(encoded.content());
        byQualifiedName.put(qualifiedName, sourceFile);
        return qualifiedName;
    }

    /** Returns true when {@code qualifiedName} has already been registered (any origin). */
    public boolean contains(String qualifiedName) {
        return byQualifiedName.containsKey(qualifiedName);
    }

    /** Number of registered parts. */
    public int size() {
        return byQualifiedName.size();
    }

    /** The registered parts, sorted by qualified name. */
    public List<KlokSourceFileType> toList() {
        // A fresh list each call; changing it does not touch the registry.
        List<KlokSourceFileType> files = new ArrayList<>(byQualifiedName.values());
        files.sort(Comparator.comparing(KlokSourceFileType::getQualifiedName));
        return files;
    }

    /** {@code com.example.Foo} -> {@code Foo}. */
    static String simpleNameOf(String qualifiedName) {
        // A name without a dot is returned whole; a trailing dot gives "".
        int dot = qualifiedName.lastIndexOf('.');
        return dot < 0 ? qualifiedName : qualifiedName.substring(dot + 1);
    }

    /** {@code com.example.Foo} -> {@code com.example}; {@code null} for the default package. */
    static String packageNameOf(String qualifiedName) {
        int dot = qualifiedName.lastIndexOf('.');
        // The default package gives null, not "".
        return dot < 0 ? null : qualifiedName.substring(0, dot);
    }

    private static String fileNameOf(String qualifiedName) {
        return simpleNameOf(qualifiedName) + ".java";
    }
}
