package dev.britetec.framework.gradle;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gradle.api.Project;

import standin.GradleStandIn;
import standin.StandInServer;

/**
 * Test helper: writes project folders and runs builds through the Gradle stand-in, in this JVM
 * or, where a job reads environment variables, in a new one.
 */
public final class Builds {

    /**
     * What was printed since the last run. Gradle's loggers keep the standard output they find
     * when Gradle starts, so it is replaced before that, by one that copies into this buffer.
     */
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    static {
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                original.write(bytes, offset, length);
                synchronized (PRINTED) {
                    PRINTED.write(bytes, offset, length);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    private Builds() {
    }

    /** Writes each relative path of {@code pathsAndContents} under {@code dir} with the content after it. */
    public static Path write(Path dir, String... pathsAndContents) {
        try {
            for (int i = 0; i < pathsAndContents.length; i += 2) {
                Path file = dir.resolve(pathsAndContents[i]);
                Files.createDirectories(file.getParent());
                Files.writeString(file, pathsAndContents[i + 1]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Builds and evaluates the project in {@code dir}; {@code properties} are KEY=VALUE pairs. */
    public static Project load(Path dir, String... properties) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String property : properties) {
            String[] pair = property.split("=", 2);
            values.put(pair[0], pair[1]);
        }
        try {
            return GradleStandIn.load(dir.toFile(), values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the project and runs {@code tasks}, returning what they printed. */
    public static String run(Path dir, List<String> properties, String... tasks) {
        Project project = load(dir, properties.toArray(String[]::new));
        synchronized (PRINTED) {
            PRINTED.reset();
        }
        GradleStandIn.execute(project, List.of(tasks));
        synchronized (PRINTED) {
            return PRINTED.toString(StandardCharsets.UTF_8);
        }
    }

    public record Forked(int exitCode, String output) {
    }

    /** Runs the stand-in as the {@code gradle} command in a new JVM with {@code env} added. */
    public static Forked fork(Path dir, Map<String, String> env, String... args) {
        String classpath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.endsWith(".pom"))
                .collect(Collectors.joining(File.pathSeparator));
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", classpath, GradleStandIn.class.getName(), "-p", dir.toString()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(env);
        try {
            Process process = builder.start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            System.out.print(output);
            return new Forked(process.waitFor(), output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stand-in server on a free port of 127.0.0.1 for {@code folder}. */
    public static HttpServer server(Path folder) {
        try {
            return StandInServer.start(0, folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies the server received, in order. */
    public static List<String> received(Path folder) {
        Path received = folder.resolve("received");
        if (!Files.isDirectory(received)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(received)) {
            return files.sorted().map(Builds::read).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
