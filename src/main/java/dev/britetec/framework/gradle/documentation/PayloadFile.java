package dev.britetec.framework.gradle.documentation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

/**
 * One file as it travels in the documentation payload: its path, content type, digest, size and
 * content. Valid UTF-8 text is carried as text ({@code NONE}); any other bytes as Base64
 * ({@code BASE64}), the labels {@link EncodingMapper} maps.
 */
public record PayloadFile(String path, String contentType, String sha256, long sizeBytes,
                          String encoding, String content) {

    /** Content types by file extension; anything else is {@code application/octet-stream}. */
    private static final Map<String, String> CONTENT_TYPES = Map.ofEntries(
            Map.entry("md", "text/markdown"),
            Map.entry("txt", "text/plain"),
            Map.entry("properties", "text/plain"),
            Map.entry("java", "text/x-java-source"),
            Map.entry("json", "application/json"),
            Map.entry("avsc", "application/json"),
            Map.entry("yaml", "application/yaml"),
            Map.entry("yml", "application/yaml"),
            Map.entry("xml", "application/xml"),
            Map.entry("xsd", "application/xml"),
            Map.entry("html", "text/html"),
            Map.entry("csv", "text/csv"),
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("svg", "image/svg+xml"),
            Map.entry("pdf", "application/pdf"));

    /** Reads {@code file}; a read failure is unchecked. */
    public static PayloadFile of(String path, Path file) {
        try {
            return of(path, Files.readAllBytes(file));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    public static PayloadFile of(String name, byte[] bytes) {
        String text = utf8(bytes);
        return new PayloadFile(name, contentTypeOf(name), sha256(bytes), bytes.length,
                text == null ? "BASE64" : "NONE",
                text == null ? Base64.getEncoder().encodeToString(bytes) : text);
    }

    /** Lowercase hex SHA-256 of {@code bytes}. */
    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes as text when they are valid UTF-8, else {@code null}. */
    private static String utf8(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    private static String contentTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return CONTENT_TYPES.getOrDefault(extension, "application/octet-stream");
    }
}
