package dev.britetec.framework.gradle.documentation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Collects the documentation payload from {@code ./klok-docs} in the project directory.
 *
 * <p>Every regular file below the folder is taken as-is, sorted by its relative path. Files with
 * an ignored name or inside an ignored directory are left out. Files that cannot be sized or are
 * larger than {@link #MAX_FILE_BYTES} are not included but listed under {@code skipped}.</p>
 */
public final class KlokDocsCollector {

    /** The canned payload root folder: {@code ./klok-docs}. */
    public static final String KLOK_DOCS_DIR = "klok-docs";

    /**
     * Names are compared after lowercasing with Locale.ROOT, so ".DS_Store" and "Thumbs.db" are
     * left out as well.
     */
    private static final Set<String> IGNORED_NAMES = Set.of(".ds_store", "thumbs.db", ".gitkeep");
    // Noise directories that commonly sit inside (or next to) a documentation folder.
    private static final Set<String> IGNORED_DIRS = Set.of(".git", "node_modules", ".idea", ".gradle", "build");

    /** Individual files above this are left out of the payload and listed as skipped. */
    public static final long MAX_FILE_BYTES = 2 * 1024 * 1024;

    private KlokDocsCollector() {
    }

    /** The collected canned tree, plus anything skipped because it was too large or unreadable. */
    public record Result(List<PayloadFile> files, List<String> skipped) {
    }

    /** Collect the canned payload from {@code <projectDir>/klok-docs}. */
    public static Result collect(Path projectDir) {
        Path root = projectDir.resolve(KLOK_DOCS_DIR);
        List<PayloadFile> files = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        // A missing folder, or a plain file with that name, gives an empty result rather than an
        // error.
        if (!Files.isDirectory(root)) {
            return new Result(List.of(), List.of());
        }

        // try-with-resources closes the walk, which keeps directory handles open until closed.
        try (Stream<Path> walk = Files.walk(root)) {
            List<Path> candidates = walk
                    .filter(Files::isRegularFile)
                    .filter(p -> !isIgnored(root, p))
                    .sorted(Comparator.comparing(p -> root.relativize(p).toString()))
                    .toList();
            for (Path file : candidates) {
                // Backslashes become forward slashes, so Windows and Unix give the same entry,
                // e.g. "klok-docs/guide/intro.md".
                String relative = KLOK_DOCS_DIR + "/"
                        + root.relativize(file).toString().replace('\\', '/');
                long size;
                try {
                    size = Files.size(file);
                } catch (IOException e) {
                    skipped.add(relative + " (could not be read: " + e.getMessage() + ")");
                    continue;
                }
                // A file of exactly 2,097,152 bytes (2 MiB) is still included; only larger files
                // are skipped.
                if (size > MAX_FILE_BYTES) {
                    skipped.add(relative + " (" + size + " bytes, larger than the "
                            + MAX_FILE_BYTES + " byte limit)");
                    continue;
                }
                files.add(PayloadFile.of(relative, file));
            }
        } catch (IOException e) {
            // A failure of the walk itself aborts the whole collection, unlike a per-file sizing
            // failure.
            throw new UncheckedIOException("Could not read " + root, e);
        }
        return new Result(List.copyOf(files), List.copyOf(skipped));
    }

    private static boolean isIgnored(Path root, Path file) {
        if (IGNORED_NAMES.contains(file.getFileName().toString().toLowerCase(Locale.ROOT))) {
            return true;
        }
        // Every segment is checked, the file name included, so a file named "build" is also
        // ignored.
        for (Path segment : root.relativize(file)) {
            if (IGNORED_DIRS.contains(segment.toString().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
