package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.VersionCatalogsExtension;
import org.gradle.api.initialization.Settings;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.file.FileCollectionFactory;
import org.gradle.api.internal.initialization.ScriptHandlerFactory;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.properties.GradleProperties;
import org.gradle.api.internal.tasks.properties.DefaultTaskProperties;
import org.gradle.api.internal.tasks.properties.OutputFilePropertySpec;
import org.gradle.api.internal.tasks.properties.TaskScheme;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.groovy.scripts.TextResourceScriptSource;
import org.gradle.initialization.SettingsFactory;
import org.gradle.internal.file.TreeType;
import org.gradle.internal.instantiation.InstantiatorFactory;
import org.gradle.internal.operations.BuildOperationContext;
import org.gradle.internal.operations.BuildOperationDescriptor;
import org.gradle.internal.operations.BuildOperationRunner;
import org.gradle.internal.operations.RunnableBuildOperation;
import org.gradle.internal.properties.bean.PropertyWalker;
import org.gradle.internal.resource.TextFileResourceLoader;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.jvm.toolchain.JavaLanguageVersion;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.workers.WorkerExecutor;

/**
 * Stand-in for the {@code gradle} command (no Gradle distribution can be had here). It drives
 * Gradle's own runtime from the gradle-api jar and does the host's part only: evaluate
 * {@code settings.gradle} on a Settings object, build the project (named after its folder), set
 * its properties, read the {@code klokLibs} catalog, apply {@code build.gradle}, fire the
 * after-evaluate listeners, and run the named tasks in Gradle's order, output folders first.
 * Toolchains can't be provisioned here, so a compile task's release defaults to the toolchain's
 * version.
 *
 * <p>Usage: {@code GradleStandIn [-p DIR] [-PKEY=VALUE ...] TASK...}</p>
 */
public final class GradleStandIn {

    private GradleStandIn() {
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /** Runs a build as the command line gives it; returns the exit code. */
    public static int run(String... args) {
        File dir = new File(".");
        Map<String, String> properties = new LinkedHashMap<>();
        List<String> tasks = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-p")) {
                dir = new File(args[++i]);
            } else if (args[i].startsWith("-P")) {
                String[] pair = args[i].substring(2).split("=", 2);
                properties.put(pair[0], pair.length > 1 ? pair[1] : "");
            } else {
                tasks.add(args[i]);
            }
        }
        try {
            execute(load(dir, properties), tasks);
            System.out.println("BUILD SUCCESSFUL");
            return 0;
        } catch (Exception e) {
            Throwable cause = e;
            StringBuilder message = new StringBuilder();
            while (cause != null) {
                message.append("\n> ").append(cause.getMessage());
                cause = cause.getCause() == cause ? null : cause.getCause();
            }
            System.out.println("BUILD FAILED" + message);
            return 1;
        }
    }

    /** Builds and evaluates the project in {@code dir}, with {@code properties} as -P values. */
    public static Project load(File dir, Map<String, String> properties) throws IOException {
        // The project is named after its folder, so a rootProject.name set in settings.gradle does
        // not rename it as it would in Gradle, and include() in settings adds no subproject here.
        File projectDir = dir.getCanonicalFile();
        String userHome = System.getenv().getOrDefault("GRADLE_USER_HOME",
                System.getProperty("user.home") + "/.gradle");
        Project project = ProjectBuilder.builder()
                .withProjectDir(projectDir)
                .withName(projectDir.getName())
                .withGradleUserHomeDir(new File(userHome))
                .build();
        File settingsFile = new File(projectDir, "settings.gradle");
        if (settingsFile.isFile()) {
            evaluateSettings(project, settingsFile);
        }

        // Only the project folder's gradle.properties is read, not the one in the Gradle user home
        // that Gradle also reads.
        Properties gradleProperties = new Properties();
        File propertiesFile = new File(projectDir, "gradle.properties");
        if (propertiesFile.isFile()) {
            try (InputStream in = Files.newInputStream(propertiesFile.toPath())) {
                gradleProperties.load(in);
            }
        }
        gradleProperties.forEach((key, value) -> project.getExtensions().getExtraProperties().set((String) key, value));
        properties.forEach(project.getExtensions().getExtraProperties()::set);

        // Gradle builds catalogs only from gradle/libs.versions.toml or from those declared in
        // settings, but this file is always registered as klokLibs, whether or not settings
        // declare it.
        File catalog = new File(projectDir, "gradle/klok-libs.versions.toml");
        if (catalog.isFile()) {
            project.getExtensions().add(VersionCatalogsExtension.class, "versionCatalogs",
                    new StandInCatalogs(project, "klokLibs", catalog));
        }

        project.getPluginManager().withPlugin("java", java -> project.getTasks().withType(JavaCompile.class)
                .configureEach(task -> task.getOptions().getRelease().convention(project.getExtensions()
                        .getByType(JavaPluginExtension.class).getToolchain().getLanguageVersion()
                        .map(JavaLanguageVersion::asInt))));

        File buildFile = new File(projectDir, "build.gradle");
        if (buildFile.isFile()) {
            project.apply(Map.of("from", buildFile));
        }
        ProjectInternal internal = (ProjectInternal) project;
        internal.getProjectEvaluationBroadcaster().afterEvaluate(project, internal.getState());
        return project;
    }

    /** Evaluates {@code settingsFile} on a new Settings object of the project's build. */
    public static Settings evaluateSettings(Project project, File settingsFile) {
        GradleInternal gradle = (GradleInternal) project.getGradle();
        ServiceRegistry services = gradle.getServices();
        SettingsFactory factory = new SettingsFactory(services.get(InstantiatorFactory.class).decorateLenient(services),
                services, services.get(ScriptHandlerFactory.class));
        Settings settings = factory.createSettings(gradle, settingsFile.getParentFile(),
                new TextResourceScriptSource(services.get(TextFileResourceLoader.class).loadFile("settings file", settingsFile)),
                services.get(GradleProperties.class), gradle.getStartParameter(), gradle.getClassLoaderScope()).getSettings();
        project.apply(action -> action.from(settingsFile).to(settings));
        return settings;
    }

    /**
     * Runs each named task after the tasks it depends on and after the scheduled tasks it must run
     * after, each task once; creates a task's output folders before its actions run.
     */
    public static void execute(Project project, List<String> taskNames) {
        Set<Task> scheduled = new LinkedHashSet<>();
        for (String name : taskNames) {
            // Task names must match exactly, because Gradle's camel-case abbreviations are not
            // resolved here.
            addInOrder(project.getTasks().getByName(name), scheduled, Set.of());
        }
        Set<Task> order = new LinkedHashSet<>();
        for (Task task : scheduled) {
            addInOrder(task, order, scheduled);
        }
        ServiceRegistry services = ((ProjectInternal) project).getServices();
        BuildOperationRunner runner = services.get(BuildOperationRunner.class);
        WorkerExecutor workers = services.get(WorkerExecutor.class);
        PropertyWalker walker = services.get(TaskScheme.class).getInspectionScheme().getPropertyWalker();
        FileCollectionFactory fileCollections = services.get(FileCollectionFactory.class);
        for (Task task : order) {
            System.out.println("> Task " + task.getPath());
            for (OutputFilePropertySpec output : DefaultTaskProperties.resolve(walker, fileCollections,
                    (TaskInternal) task).getOutputFileProperties()) {
                File file = output.getOutputFile();
                if (file != null) {
                    (output.getOutputType() == TreeType.DIRECTORY ? file : file.getParentFile()).mkdirs();
                }
            }
            // Gradle skips a task that is disabled or whose onlyIf fails, and may skip it as up to
            // date or from the build cache, but here every scheduled task's actions always run.
            runner.run(new RunnableBuildOperation() {
                @Override
                public void run(BuildOperationContext context) {
                    for (Action<? super Task> action : task.getActions()) {
                        action.execute(task);
                    }
                    workers.await();
                }

                @Override
                public BuildOperationDescriptor.Builder description() {
                    return BuildOperationDescriptor.displayName("Task " + task.getPath());
                }
            });
        }
    }

    private static void addInOrder(Task task, Set<Task> order, Set<Task> scheduled) {
        if (order.contains(task)) {
            return;
        }
        // Only dependsOn and mustRunAfter order tasks here. Unlike in Gradle, finalizedBy tasks
        // are not added, shouldRunAfter is ignored, and a dependency cycle is not reported but
        // recurses without end.
        Set<Task> before = new LinkedHashSet<>(task.getTaskDependencies().getDependencies(task));
        task.getMustRunAfter().getDependencies(task).stream().filter(scheduled::contains).forEach(before::add);
        for (Task other : before) {
            addInOrder(other, order, scheduled);
        }
        order.add(task);
    }
}
