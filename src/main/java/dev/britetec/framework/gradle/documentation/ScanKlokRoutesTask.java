/*
 * Parses the project's Java sources with Spoon and finds concrete classes whose direct superclass
 * sits in the target package or one of its subpackages. Each such class becomes a route document
 * holding its builder superclass, the superclass's generic data-model arguments, its pattern
 * interfaces, its sub-routes and its related types. The task action only logs the configuration
 * and copies every property into SpoonScanAction, which runs on a Gradle worker. The action gets
 * source text from the Spoon model or from sources jars and registers it in one shared
 * SourceRegistry. It then builds a payload and writes it as JSON, and only afterwards, if
 * sendToPulsar is on, publishes it as an event through the broker client.
 */
package dev.britetec.framework.gradle.documentation;

import dev.britetec.brokerclient.KlokBrokerClient;
import dev.britetec.brokerclient.KlokBrokerClientConfig;
import dev.britetec.framework.common.KlokFastID;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokLegTypeType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokProjectDocumentationPayloadType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokProjectDocumentationV1;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokRelatedTypeDocType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokRouteDocType;
import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokSourceOriginType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.workers.WorkAction;
import org.gradle.workers.WorkParameters;
import org.gradle.workers.WorkerExecutor;

import spoon.Launcher;
import spoon.reflect.CtModel;
import spoon.reflect.code.CtFieldRead;
import spoon.reflect.code.CtInvocation;
import spoon.reflect.code.CtTypeAccess;
import spoon.reflect.cu.SourcePosition;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.declaration.CtCompilationUnit;
import spoon.reflect.declaration.CtConstructor;
import spoon.reflect.declaration.CtField;
import spoon.reflect.declaration.CtMethod;
import spoon.reflect.declaration.CtParameter;
import spoon.reflect.declaration.CtType;
import spoon.reflect.reference.CtTypeReference;
import spoon.reflect.visitor.filter.TypeFilter;

/**
 * Abstract so that Gradle can generate the abstract property getters; Gradle creates the instance
 * and injects the WorkerExecutor through the constructor.
 */
public abstract class ScanKlokRoutesTask extends DefaultTask {

    /**
     * Set once by injection and used only in scan(), to queue the work action with no class loader
     * isolation.
     */
    private final WorkerExecutor workerExecutor;

    // Core Gradle-backed inputs
    @InputFiles
    @PathSensitive(PathSensitivity.RELATIVE)
    public abstract ConfigurableFileCollection getSourceDirectories();

    /**
     * Given to Spoon as the source classpath, minus any .pom entries. It is also the last place
     * searched for source text, and only its .jar entries are read for that.
     */
    @InputFiles
    @PathSensitive(PathSensitivity.RELATIVE)
    public abstract ConfigurableFileCollection getClasspath();

    /**
     * Searched first for superclass source text, and it is the only place pattern-interface source
     * is looked up. With absolute path sensitivity, moving a jar to a new path makes the task run
     * again even if the jar's content is unchanged.
     */
    @InputFiles
    @PathSensitive(PathSensitivity.ABSOLUTE)
    public abstract ConfigurableFileCollection getFrameworkSourcesJars();

    /**
     * Merged after the framework sources jars for data-model, sub-route and related-type lookups.
     * A lookup hits only if a jar holds a .java entry laid out by package.
     */
    @InputFiles
    @PathSensitive(PathSensitivity.ABSOLUTE)
    public abstract ConfigurableFileCollection getDataModelJars();

    /**
     * A class counts as a route when its direct superclass is in this package or a subpackage.
     * Directly implemented interfaces whose qualified name starts with this string are recorded as
     * processing patterns.
     */
    @Input
    public abstract Property<String> getTargetPackage();

    @Input
    public abstract Property<String> getTenant();

    @Input
    public abstract Property<String> getEnv();

    @Input
    public abstract Property<Integer> getJavaComplianceLevel();

    /**
     * The worker reads this with get(), so it must hold a value. The constructor's false
     * convention keeps publishing off unless the build turns it on.
     */
    @Input
    public abstract Property<Boolean> getSendToPulsar();

    /**
     * Checked at publish time under the display name klok.brokerUrl; a blank value ends the
     * publish attempt before any client is created.
     */
    @Input
    public abstract Property<String> getPulsarServiceUrl();

    @Input
    @Optional
    public abstract Property<String> getBrokerAuthUrl();

    /**
     * Has no convention. If publishing is enabled and this is unset, requiredString throws, and
     * the publish ends as a warning, or as a build failure when failOnPublishError is true.
     */
    @Input
    @Optional
    public abstract Property<String> getBrokerAuthClientId();

    /**
     * Written to the log only as its length, through previewSecret, and checked by requiredString
     * like the other broker settings.
     */
    @Input
    @Optional
    public abstract Property<String> getBrokerAuthClientSecret();

    @Input
    @Optional
    public abstract Property<String> getBrokerAuthAudience();

    @Input
    @Optional
    public abstract Property<String> getKlokInstanceName();

    /**
     * Defaults to the task name; it must be non-blank whenever publishing is attempted.
     */
    @Input
    @Optional
    public abstract Property<String> getRouteId();

    /**
     * Passed to sendMessage on each publish and named in the success log line.
     */
    @Input
    @Optional
    public abstract Property<String> getProducerContextSuffix();

    // Documentation event emitted once analysis is complete
    @Input
    public abstract Property<String> getDocumentationEventType();

    /**
     * The default built in the constructor makes each task's event source distinct by combining
     * the project path and the task name.
     */
    @Input
    public abstract Property<String> getDocumentationEventSource();

    /**
     * Set on the event only when present; otherwise the event carries no subject.
     */
    @Input
    @Optional
    public abstract Property<String> getDocumentationEventSubject();

    /**
     * A declared output, so Gradle tracks it for up-to-date checks. The worker creates its parent
     * directories before writing to it.
     */
    @OutputFile
    public abstract RegularFileProperty getOutputFile();

    // Project identity / location.
    @Internal
    public abstract DirectoryProperty getProjectDir();

    /**
     * The identity and correlation values from here down are all optional. Each reaches the
     * payload builder as null when unset, in the order identityFromParameters passes them.
     */
    @Input
    @Optional
    public abstract Property<String> getRepoPath();

    @Input
    @Optional
    public abstract Property<String> getRepoWebUrl();

    @Input
    @Optional
    public abstract Property<String> getGitServerHint();

    @Input
    @Optional
    public abstract Property<String> getDomain();

    @Input
    @Optional
    public abstract Property<String> getEnvironment();

    @Input
    @Optional
    public abstract Property<String> getProjectName();

    @Input
    @Optional
    public abstract Property<String> getProjectType();

    @Input
    @Optional
    public abstract Property<String> getProjectVisibility();

    @Input
    @Optional
    public abstract Property<String> getProjectVersion();

    @Input
    @Optional
    public abstract Property<String> getProjectDescription();

    @Input
    @Optional
    public abstract Property<String> getTenantShortCode();

    // Build correlation.
    @Input
    @Optional
    public abstract Property<String> getCommitSha();

    @Input
    @Optional
    public abstract Property<String> getBranch();

    @Input
    @Optional
    public abstract Property<String> getPipelineId();

    @Input
    @Optional
    public abstract Property<String> getPipelineUrl();

    @Input
    @Optional
    public abstract Property<String> getDocsRepoPath();

    // Which docs and which scope the payload carries.
    @Input
    @Optional
    public abstract Property<String> getDocId();

    @Input
    @Optional
    public abstract Property<String> getDocScope();

    /**
     * Passed straight to DocumentationPayloadBuilder.build as its own argument, apart from the
     * identity record.
     */
    @Input
    @Optional
    public abstract Property<String> getSolutionKey();

    // OpenAPI spec handed to the payload builder.
    @Input
    @Optional
    public abstract Property<String> getOpenApiSpec();

    @Input
    @Optional
    public abstract Property<String> getGeneratorVersion();

    // Include the klok-docs files in the payload (true when unset).
    @Input
    @Optional
    public abstract Property<Boolean> getIncludeKlokDocs();

    // Register the route, superclass, pattern, sub-route, data-model and related-type
    // sources in the payload (true when unset).
    @Input
    @Optional
    public abstract Property<Boolean> getIncludeSources();

    // Payload size above which a warning is printed.
    @Input
    @Optional
    public abstract Property<Long> getMaxInlinePayloadBytes();

    /**
     * Whether to fail the build when the event cannot be published to the broker.
     * <p>
     * Off when unset: an unreachable or misconfigured broker does not break the build.
     * The payload is still written to {@link #getOutputFile()} either way.
     */
    @Input
    @Optional
    public abstract Property<Boolean> getFailOnPublishError();

    /**
     * Conventions take effect only while a property has no explicit value. getProject() is read
     * here, at configuration time. For example, project path :app and task scanKlokRoutes give the
     * event source urn:gradle::app:scanKlokRoutes, and the route id defaults to scanKlokRoutes.
     */
    @Inject
    public ScanKlokRoutesTask(WorkerExecutor workerExecutor) {
        this.workerExecutor = workerExecutor;

        getTargetPackage().convention("dev.britetec.framework.patterns");
        getTenant().convention("defaultTenant");
        getEnv().convention("defaultEnv");
        getJavaComplianceLevel().convention(21);
        // The default lands under the build directory, so a clean removes the payload.
        getOutputFile().convention(
                getProject().getLayout().getBuildDirectory().file("klokRoutes/docs.json")
        );
        getSendToPulsar().convention(Boolean.FALSE);
        getPulsarServiceUrl().convention("https://broker1.broker-host.example");
        getBrokerAuthUrl().convention("https://auth.broker-host.example/auth/realms/klok");
        getBrokerAuthAudience().convention("pulsar");
        // The instance name defaults to the project's name, not its path.
        getKlokInstanceName().convention(getProject().getName());
        getRouteId().convention(getName());
        getProducerContextSuffix().convention("documentation_source_prepared");

        getDocumentationEventType().convention("dev.britetec.documentation.source.prepared");
        getDocumentationEventSource().convention("urn:gradle:" + getProject().getPath() + ":" + getName());
    }

    /**
     * A mirror of the task's properties for the worker, because a work action cannot see the task.
     * A new property the action needs takes a getter here and a matching set or from line in
     * scan(); without that line it arrives unset.
     */
    public interface SpoonScanParameters extends WorkParameters {
        ConfigurableFileCollection getSourceDirectories();
        ConfigurableFileCollection getClasspath();
        ConfigurableFileCollection getFrameworkSourcesJars();
        ConfigurableFileCollection getDataModelJars();
        Property<String> getTargetPackage();
        Property<String> getTenant();
        Property<String> getEnv();
        Property<Integer> getJavaComplianceLevel();
        Property<Boolean> getSendToPulsar();
        Property<String> getPulsarServiceUrl();
        Property<String> getBrokerAuthUrl();
        Property<String> getBrokerAuthClientId();
        Property<String> getBrokerAuthClientSecret();
        Property<String> getBrokerAuthAudience();
        Property<String> getKlokInstanceName();
        Property<String> getRouteId();
        Property<String> getProducerContextSuffix();
        Property<String> getDocumentationEventType();
        Property<String> getDocumentationEventSource();
        Property<String> getDocumentationEventSubject();
        RegularFileProperty getOutputFile();

        // Project identity / location.
        DirectoryProperty getProjectDir();
        Property<String> getRepoPath();
        Property<String> getRepoWebUrl();
        Property<String> getGitServerHint();
        Property<String> getDomain();
        Property<String> getEnvironment();
        Property<String> getProjectName();
        Property<String> getProjectType();
        Property<String> getProjectVisibility();
        Property<String> getProjectVersion();
        Property<String> getProjectDescription();
        Property<String> getTenantShortCode();
        // Build correlation.
        Property<String> getCommitSha();
        Property<String> getBranch();
        Property<String> getPipelineId();
        Property<String> getPipelineUrl();
        // Structured-payload controls.
        Property<String> getDocsRepoPath();
        Property<String> getDocId();
        Property<String> getDocScope();
        Property<String> getSolutionKey();
        Property<String> getOpenApiSpec();
        Property<String> getGeneratorVersion();
        Property<Boolean> getIncludeKlokDocs();
        Property<Boolean> getIncludeSources();
        Property<Long> getMaxInlinePayloadBytes();
        Property<Boolean> getFailOnPublishError();
    }

    /**
     * Gradle creates this abstract class and supplies getParameters(). execute() runs the scan,
     * the write and the publish in one pass on a worker thread.
     */
    public static abstract class SpoonScanAction implements WorkAction<SpoonScanParameters> {
        @Override
        public void execute() {
            // Holds one document per qualifying class, in the order the model's types are
            // iterated.
            List<KlokRouteDocType> klokRouteDocs = new ArrayList<>();
            Launcher launcher = new Launcher();

            // Entries that don't exist or aren't directories are skipped quietly. A source set
            // with a missing directory still builds a model from the others.
            getParameters().getSourceDirectories().getFiles().forEach(dir -> {
                if (dir.exists() && dir.isDirectory()) {
                    launcher.addInputResource(dir.getAbsolutePath());
                }
            });

            // Kept as File objects because they feed both the Spoon classpath and the fallback jar
            // lookup in getSourceForType.
            Set<File> classpathFiles = getParameters().getClasspath().getFiles();

            // Spoon's classpath accepts both .jar files and class directories;
            // only .pom files (metadata) are excluded.
            String[] classpathArray = classpathFiles
                    .stream()
                    .map(File::getAbsolutePath)
                    .filter(path -> !path.endsWith(".pom"))  // Exclude POM files
                    .toArray(String[]::new);

            launcher.getEnvironment().setSourceClasspath(classpathArray);
            // Classpath mode is on, so Spoon resolves referenced types against classpathArray
            // instead of leaving them unresolved.
            launcher.getEnvironment().setNoClasspath(false);
            launcher.getEnvironment().setComplianceLevel(getParameters().getJavaComplianceLevel().get());
            // Only the model is needed; no class files are produced.
            launcher.getEnvironment().setShouldCompile(false);
            launcher.getEnvironment().setAutoImports(true);

            System.out.println("Spoon: Building model for sources: " + getParameters().getSourceDirectories().getAsPath());
            System.out.println("Spoon: Using classpath: " + classpathFiles.stream().map(File::getName).collect(Collectors.joining(", ")));
            System.out.println("Spoon: Target package: " + getParameters().getTargetPackage().get());
            
            // Parses every added source directory; most of the task's time goes into this call.
            CtModel model = launcher.buildModel();

            // A null model makes the action return early, with no payload, no output file and no
            // publish.
            if (model == null) {
                System.err.println("Spoon model is null. Check input sources and classpath.");
                return;
            }

            // One registry of source files shared across all routes in this payload;
            // routes, processing patterns, sub-routes and related types reference files by ref.
            SourceRegistry sources = new SourceRegistry();
            String targetPkg = getParameters().getTargetPackage().get();
            Set<File> frameworkSourceJars = getParameters().getFrameworkSourcesJars().getFiles();
            Set<File> dataModelJars = getParameters().getDataModelJars().getFiles();
            // Framework jars come first in the merged set, so when both sets hold the same entry
            // path, the framework copy is returned.
            Set<File> sourceLookupJars = mergeFiles(frameworkSourceJars, dataModelJars);

            // Each type must pass three checks: it is a concrete class, its superclass reference
            // has a package, and that package matches the target. With target
            // dev.britetec.framework.patterns, a class extending a type in
            // dev.britetec.framework.patterns.rest qualifies, while a class extending a type in
            // dev.britetec.framework.patternsx does not.
            for (CtType<?> type : model.getAllTypes()) {

                if (!(type instanceof CtClass) || type.isAbstract() || type.isInterface()) {
                    continue;
                }

                CtClass<?> ctClass = (CtClass<?>) type;

                // 1. Get the superclass reference DIRECTLY from the AST.
                CtTypeReference<?> superClassRef = ctClass.getSuperclass();

                // A class with no extends clause has no superclass reference here, so it is
                // skipped.
                if (superClassRef == null || superClassRef.getPackage() == null) {
                    continue;
                }

                String superClassFqcn = superClassRef.getQualifiedName();
                String superPackageName = superClassRef.getPackage().getQualifiedName();

                // 2. Check if the superclass's package matches the target.
                if (isKlokPattern(targetPkg, superPackageName)) {

                    System.out.println("Found matching class: " + ctClass.getQualifiedName() + " extends " + superClassRef.getQualifiedName());

                    // 3. Get the source code for the class AND its superclass.
                    String sourceCode = getSourceCode(type);
                    // The superclass text comes from the model if the superclass is a project
                    // source, then from the framework sources jars, then from classpath jars. An
                    // empty result means none matched, and only a warning follows.
                    String superClassSourceCode = getSourceForType(superClassFqcn, model,
                            frameworkSourceJars, classpathFiles);
                    if (superClassSourceCode.isEmpty()) {
                        System.out.println("[KlokPlugin - Scan Klok Routes] WARNING: Could not retrieve source code for superclass " + superClassFqcn);
                    }


                    // Generic type arguments of the superclass are the route's data models.
                    List<String> dataModelSourceList = new ArrayList<>();
                    List<String> dataModels = new ArrayList<>();
                    // These are the type arguments as written in the extends clause. For extends
                    // Builder<Order, Reply>, dataModels gets Order's and Reply's qualified names
                    // in that order, and dataModelSourceList holds their texts at the same
                    // indexes.
                    List<CtTypeReference<?>> typeReferenceList = superClassRef.getActualTypeArguments();
                    if (typeReferenceList != null && !typeReferenceList.isEmpty()) {
                        System.out.println("[KlokPlugin - Scan Klok Routes] Found type arguments for " + ctClass.getQualifiedName() + ": " + typeReferenceList);
                        for (CtTypeReference<?> typeArg : typeReferenceList) {

                            String typeArgQualifiedName = typeArg.getQualifiedName();

                            // Retrieve the source for the type argument
                            String dataModelSource = getSourceForType(typeArgQualifiedName, model,
                                    sourceLookupJars, classpathFiles);

                            // Both lists grow together so that index i stays aligned for
                            // registration later; when no source was found, an empty string is
                            // stored.
                            dataModelSourceList.add(dataModelSource);
                            dataModels.add(typeArgQualifiedName);
                        }
                    }

                    List<String> processingPatterns = new ArrayList<>();
                    List<String> processingPatternsSourceCode = new ArrayList<>();
                    List<String> subRoutes = new ArrayList<>();
                    List<String> subRoutesSourceCode = new ArrayList<>();


                    // Iterate over ALL directly implemented interfaces.

                    Set<CtTypeReference<?>> classSuperInterfaces = ctClass.getSuperInterfaces();

                    // Only interfaces named on this class are inspected, not those it inherits
                    // through the superclass. The match is a plain prefix test on the qualified
                    // name.
                    for (CtTypeReference<?> superInterface : classSuperInterfaces) {
                        String superInterfaceQualifiedName = superInterface.getQualifiedName();
                        if (superInterfaceQualifiedName.startsWith(targetPkg)) {
                            System.out.println("Found matching interface: " + ctClass.getQualifiedName() + " implements " + superInterfaceQualifiedName);
                            // Resolve the pattern interface's source from the framework sources jars.
                            String superInterfaceSourceCode = getSourceFromJars(superInterfaceQualifiedName, frameworkSourceJars);

                            // A pattern interface's source is looked up only in the framework
                            // sources jars, never in the model or on the classpath.
                            processingPatterns.add(superInterfaceQualifiedName);
                            processingPatternsSourceCode.add(superInterfaceSourceCode);
                        }
                    }

                    // Sub-routes come from class literals in directUriOf or subRoute calls. Their
                    // source is resolved like data models: the model first, then the merged jars,
                    // then the classpath.
                    for (String subRouteFqcn : findSubRoutes(ctClass)) {
                        subRoutes.add(subRouteFqcn);
                        subRoutesSourceCode.add(getSourceForType(subRouteFqcn, model,
                                sourceLookupJars, classpathFiles));
                    }

                    // When sources are included, this call registers related-type sources in the
                    // shared registry before the route's own entries are registered below.
                    List<KlokRelatedTypeDocType> relatedTypes = collectRelatedTypes(
                            ctClass,
                            model,
                            sourceLookupJars,
                            classpathFiles,
                            targetPkg,
                            superClassFqcn,
                            sources,
                            getParameters().getIncludeSources().getOrElse(true)
                    );


                    // 4. Build the typed route document.
                    boolean includeSources = getParameters().getIncludeSources().getOrElse(true);

                    // The id is the fully qualified class name, so two routes share an id only if
                    // they are the same class.
                    KlokRouteDocType doc = new KlokRouteDocType();
                    doc.setId(ctClass.getQualifiedName());
                    doc.setName(ctClass.getSimpleName());
                    // Guarded because the package reference may be absent; the document then has a
                    // null package name.
                    doc.setPackageName(ctClass.getPackage() == null ? null
                            : ctClass.getPackage().getQualifiedName());
                    doc.setKlokRouteBuilderType(superClassFqcn);
                    doc.setKlokRouteBuilderSimpleName(SourceRegistry.simpleNameOf(superClassFqcn));
                    // Derive leg id, leg type and solution key from the class name.
                    RouteId.Parts parts = RouteId.parse(ctClass.getSimpleName());
                    // A null parse result means the simple name did not fit RouteId's format. The
                    // route then gets leg type UNKNOWN, and no leg id or solution key.
                    if (parts != null) {
                        doc.setLegId(parts.legId());
                        // Mapped by constant name, so every constant the parser can return must
                        // also exist in KlokLegTypeType; otherwise Enum.valueOf throws and the
                        // whole scan stops.
                        doc.setLegType(KlokLegTypeType.valueOf(parts.legType().name()));
                        doc.setSolutionKey(parts.solutionKey());
                    } else {
                        doc.setLegType(KlokLegTypeType.UNKNOWN);
                    }
                    // The route is registered as PROJECT and its superclass as FRAMEWORK_JAR,
                    // whichever place the text came from. With sources off, the document keeps its
                    // names but carries no refs.
                    if (includeSources) {
                        doc.setSourceRef(sources.register(ctClass.getQualifiedName(),
                                KlokSourceOriginType.PROJECT, null, null, sourceCode));
                        doc.setSuperClassRef(sources.register(superClassFqcn,
                                KlokSourceOriginType.FRAMEWORK_JAR, null, null, superClassSourceCode));
                    }
                    // These reference lists hold qualified names only; the matching texts, if any,
                    // live in the registry.
                    doc.setProcessingPatternRefs(processingPatterns);
                    doc.setSubRouteRefs(subRoutes);
                    doc.setDataModelRefs(dataModels);
                    doc.setRelatedTypes(relatedTypes);

                    // The same includeSources value controlled collectRelatedTypes, so related
                    // types and these entries are registered or skipped together.
                    if (includeSources) {
                        registerAll(sources, processingPatterns, processingPatternsSourceCode,
                                KlokSourceOriginType.FRAMEWORK_JAR);
                        registerAll(sources, subRoutes, subRoutesSourceCode,
                                KlokSourceOriginType.PROJECT);
                        // Both lists are filled in step. If they ever diverged, this guard would
                        // register a missing body as null instead of throwing.
                        for (int i = 0; i < dataModels.size(); i++) {
                            sources.register(dataModels.get(i), KlokSourceOriginType.DATAMODEL_JAR,
                                    null, null,
                                    i < dataModelSourceList.size() ? dataModelSourceList.get(i) : null);
                        }
                    }

                    klokRouteDocs.add(doc);
                }
            }


            // The payload is assembled once, after every class has been scanned, so all routes
            // share the one registry.
            DocumentationPayloadBuilder.ProjectIdentity identity = identityFromParameters();
            // The builder gets the project directory, the identity, the route documents, the
            // registry, the solution key and the OpenAPI spec. The result pairs the payload with a
            // list of skipped items, which is only logged.
            DocumentationPayloadBuilder.Result result = DocumentationPayloadBuilder.build(
                    getParameters().getProjectDir().get().getAsFile().toPath(),
                    identity,
                    klokRouteDocs,
                    sources,
                    getParameters().getSolutionKey().getOrNull(),
                    getParameters().getOpenApiSpec().getOrNull()
            );
            KlokProjectDocumentationPayloadType payload = result.payload();
            // When unset, klokDocs are included. When turned off, the list is replaced by an empty
            // immutable list, and stampSize runs again so that whatever it records matches the
            // emptied payload.
            if (!getParameters().getIncludeKlokDocs().getOrElse(true)) {
                payload.setKlokDocs(List.of());
                DocumentationPayloadBuilder.stampSize(payload);
            }

            System.out.println("[KlokPlugin - Scan Klok Routes] Documentation payload: " + klokRouteDocs.size() + " route(s), " + sources.size()
                    + " source file(s), " + payload.getKlokDocs().size() + " klok-docs file(s), "
                    + payload.getSolutions().size() + " solution(s), "
                    + payload.getPayloadSizeBytes() + " bytes.");
            // Skipped items do not fail the build; each one only produces a warning line.
            for (String skipped : result.skipped()) {
                System.out.println("[KlokPlugin - Scan Klok Routes] WARNING: skipped " + skipped);
            }

            // The broker rejects anything over its maxMessageSize, so flag a payload that is
            // getting close.
            long limit = getParameters().getMaxInlinePayloadBytes().getOrElse(Long.MAX_VALUE);
            // With no limit configured, the limit is Long.MAX_VALUE, so the warning never fires,
            // and a null recorded size skips the check too. For example, a limit of 1,000,000 and
            // a payload of 1,200,000 bytes print the warning, but the payload is still written and
            // published.
            if (payload.getPayloadSizeBytes() != null && payload.getPayloadSizeBytes() > limit) {
                System.out.println("[KlokPlugin - Scan Klok Routes] WARNING: the payload is "
                        + payload.getPayloadSizeBytes() + " bytes, past the " + limit
                        + " byte mark. The broker rejects messages over its maxMessageSize; "
                        + "move the payload to a claim check (KlokClaimCheckRef) before it grows further.");
            }
            // Write the structured payload to the output file.
            File outFile = getParameters().getOutputFile().get().getAsFile();
            // The result of mkdirs is ignored; if the directory still doesn't exist, the write
            // below throws.
            outFile.getParentFile().mkdirs();
            try {
                // Files.writeString writes UTF-8 and replaces any existing file, so each run fully
                // overwrites the previous payload.
                Files.writeString(outFile.toPath(), DocumentationPayloadBuilder.toJson(payload));
                System.out.println("[KlokPlugin - Scan Klok Routes] Documentation payload written to " + outFile.getAbsolutePath());
            } catch (IOException e) {
                // A write failure fails the task before any publish is attempted.
                throw new RuntimeException("[KlokPlugin - Scan Klok Routes] Failed to write the documentation payload", e);
            }
            // Publishing comes after the write, so the file exists whether or not publishing
            // succeeds.
            if (getParameters().getSendToPulsar().get()) {
                sendDocumentationEvent(payload);
            } else {
                System.out.println("[KlokPlugin - Scan Klok Routes] Broker publish disabled for this task. Set sendToPulsar=true or run publishKlokDocs to publish KlokProjectBuildEventV1.");
            }
        }

        /**
         * Either argument may be null. A LinkedHashSet keeps first-seen order and holds each File
         * only once, so a jar listed in both sets keeps its position from the first set.
         */
        private static Set<File> mergeFiles(Set<File> first, Set<File> second) {
            Set<File> merged = new LinkedHashSet<>();
            if (first != null) {
                merged.addAll(first);
            }
            if (second != null) {
                merged.addAll(second);
            }
            return merged;
        }

        /**
         * Gathers the types this route uses in its fields, constructor parameters and method
         * signatures, including their generic arguments. It drops platform, framework-pattern and
         * self types, and returns one document per remaining name, registering its source when
         * includeSources is true.
         */
        private List<KlokRelatedTypeDocType> collectRelatedTypes(
                CtClass<?> ctClass,
                CtModel model,
                Set<File> sourceJars,
                Set<File> fallbackJars,
                String targetPackage,
                String superClassFqcn,
                SourceRegistry sources,
                boolean includeSources) {
            // Keyed by qualified name in insertion order. The first relation seen for a name is
            // kept, so a type used both as a field and as a method parameter is recorded as field.
            Map<String, String> references = new LinkedHashMap<>();

            for (CtField<?> field : ctClass.getFields()) {
                addReference(references, field.getType(), "field");
            }

            for (CtConstructor<?> constructor : ctClass.getConstructors()) {
                for (CtParameter<?> parameter : constructor.getParameters()) {
                    addReference(references, parameter.getType(), "constructorParameter");
                }
            }

            // Methods are read after fields and constructors, so field and constructor relations
            // take precedence over method relations.
            for (CtMethod<?> method : ctClass.getMethods()) {
                addReference(references, method.getType(), "methodReturn");
                for (CtParameter<?> parameter : method.getParameters()) {
                    addReference(references, parameter.getType(), "methodParameter");
                }
            }

            List<KlokRelatedTypeDocType> relatedTypes = new ArrayList<>();
            // Filtering happens after collection, so an excluded name still holds its map key but
            // produces no document.
            references.forEach((qualifiedName, relation) -> {
                if (!shouldIncludeRelatedType(qualifiedName, ctClass.getQualifiedName(), superClassFqcn, targetPackage)) {
                    return;
                }
                KlokRelatedTypeDocType relatedTypeDoc = new KlokRelatedTypeDocType();
                relatedTypeDoc.setQualifiedName(qualifiedName);
                relatedTypeDoc.setRelation(relation);
                relatedTypeDoc.setSimpleName(simpleName(qualifiedName));
                // Related types are registered as PROJECT, whichever place the text came from; an
                // unresolved type is registered with an empty body.
                if (includeSources) {
                    relatedTypeDoc.setSourceRef(sources.register(qualifiedName,
                            KlokSourceOriginType.PROJECT, null, null,
                            getSourceForType(qualifiedName, model, sourceJars, fallbackJars)));
                }
                relatedTypes.add(relatedTypeDoc);
            });
            return relatedTypes;
        }

        /**
         * Records the reference and then recurses into its type arguments, adding TypeArgument to
         * the relation at each level. For a field Map<String, List<Order>>, Map is recorded as
         * field, String and List as fieldTypeArgument, and Order as fieldTypeArgumentTypeArgument.
         */
        private void addReference(Map<String, String> references, CtTypeReference<?> reference, String relation) {
            if (reference == null) {
                return;
            }
            // Array markers are removed, so Order[] and Order[][] are both recorded as Order.
            String qualifiedName = normalizeQualifiedName(reference.getQualifiedName());
            if (!qualifiedName.isEmpty()) {
                references.putIfAbsent(qualifiedName, relation);
            }
            for (CtTypeReference<?> actualTypeArgument : reference.getActualTypeArguments()) {
                addReference(references, actualTypeArgument, relation + "TypeArgument");
            }
        }

        /**
         * With target dev.britetec.framework.patterns, a type such as orders.Order passes.
         * java.util.List, int, the route itself, its superclass and
         * dev.britetec.framework.patterns.rest.Helper are all dropped.
         */
        private boolean shouldIncludeRelatedType(String qualifiedName, String owningClassFqcn, String superClassFqcn, String targetPackage) {
            return qualifiedName != null
                    && !qualifiedName.isEmpty()
                    && !qualifiedName.equals(owningClassFqcn)
                    && !qualifiedName.equals(superClassFqcn)
                    && !qualifiedName.startsWith("java.")
                    && !qualifiedName.startsWith("javax.")
                    && !qualifiedName.startsWith("jakarta.")
                    && !qualifiedName.startsWith("org.gradle.")
                    && !qualifiedName.startsWith(targetPackage + ".")
                    && !isPrimitiveOrVoid(qualifiedName);
        }

        /**
         * The qualified names of primitives and void are the bare keywords, which is what this set
         * holds.
         */
        private boolean isPrimitiveOrVoid(String qualifiedName) {
            return Set.of("void", "boolean", "byte", "short", "int", "long", "float", "double", "char")
                    .contains(qualifiedName);
        }

        /**
         * Null becomes an empty string, which addReference takes as nothing to record.
         */
        private String normalizeQualifiedName(String qualifiedName) {
            if (qualifiedName == null) {
                return "";
            }
            return qualifiedName.replace("[]", "");
        }

        /**
         * Example: a.b.Order gives Order; a name with no dot is returned whole.
         */
        private String simpleName(String qualifiedName) {
            int idx = qualifiedName.lastIndexOf('.');
            return idx >= 0 ? qualifiedName.substring(idx + 1) : qualifiedName;
        }

        /**
         * The Spoon model is tried first, then sourceJars, then fallbackJars. The result is an
         * empty string when none of them has the type.
         */
        private String getSourceForType(String fqcn, CtModel model, Set<File> sourceJars, Set<File> fallbackJars) {
            // A linear scan over all model types on every lookup, matched by exact qualified name.
            CtType<?> typeInModel = model.getAllTypes().stream()
                    .filter(t -> t.getQualifiedName().equals(fqcn))
                    .findFirst()
                    .orElse(null);

            // A model hit needs a valid position and a compilation unit; a type found without them
            // falls through to the jar lookups.
            if (typeInModel != null && typeInModel.getPosition() != null && typeInModel.getPosition().isValidPosition() && typeInModel.getPosition().getCompilationUnit() != null) {
                System.out.println("[KlokPlugin - Scan Klok Routes] Found source for '" + fqcn + "' in Spoon model.");
                return getSourceCode(typeInModel);
            } else {
                // The fallback is tried only when the first jar set returns nothing.
                String sourceCode = getSourceFromJars(fqcn, sourceJars);
                if (sourceCode.isEmpty()) {
                    sourceCode = getSourceFromJars(fqcn, fallbackJars);
                }
                return sourceCode;
            }
        }

        /** Builds the structured-payload project identity from the task parameters. */
        private DocumentationPayloadBuilder.ProjectIdentity identityFromParameters() {
            // The arguments are positional, and most of them are strings, so a swapped pair would
            // still compile. The order must match ProjectIdentity's constructor.
            SpoonScanParameters p = getParameters();
            return new DocumentationPayloadBuilder.ProjectIdentity(
                    p.getTenant().getOrNull(),
                    p.getDomain().getOrNull(),
                    p.getEnvironment().getOrNull(),
                    p.getProjectName().getOrNull(),
                    p.getProjectType().getOrNull(),
                    p.getProjectVisibility().getOrNull(),
                    p.getProjectVersion().getOrNull(),
                    p.getProjectDescription().getOrNull(),
                    p.getTenantShortCode().getOrNull(),
                    p.getRepoPath().getOrNull(),
                    p.getRepoWebUrl().getOrNull(),
                    p.getGitServerHint().getOrNull(),
                    p.getCommitSha().getOrNull(),
                    p.getBranch().getOrNull(),
                    p.getPipelineId().getOrNull(),
                    p.getPipelineUrl().getOrNull(),
                    p.getDocsRepoPath().getOrNull(),
                    p.getDocId().getOrNull(),
                    p.getDocScope().getOrNull(),
                    p.getGeneratorVersion().getOrNull()
            );
        }

        /** Registers each file name with the body at the same index, when present. */
        private static void registerAll(SourceRegistry sources, List<String> names, List<String> sourceCode, KlokSourceOriginType origin) {
            // Pairs each name with the body at the same index; a missing body is registered as
            // null.
            for (int i = 0; i < names.size(); i++) {
                sources.register(names.get(i), origin, null, null,
                        i < sourceCode.size() ? sourceCode.get(i) : null);
            }
        }

        private void sendDocumentationEvent(KlokProjectDocumentationPayloadType payload) {
            KlokProjectDocumentationV1 event = new KlokProjectDocumentationV1();
            // The id is new for each publish and is also passed as the last argument to
            // sendMessage.
            event.setId(KlokFastID.randomUUID().toString());
            event.setSource(getParameters().getDocumentationEventSource().get());
            // The envelope follows CloudEvents 1.0, with the payload as JSON data.
            event.setSpecversion("1.0");
            event.setType(getParameters().getDocumentationEventType().get());
            event.setTime(Instant.now());
            event.setDatacontenttype("application/json");
            event.setData(payload);
            if (getParameters().getDocumentationEventSubject().isPresent()) {
                event.setSubject(getParameters().getDocumentationEventSubject().get());
            }

            // Defaults to false, so a publish problem only produces a warning.
            boolean failOnError = getParameters().getFailOnPublishError().getOrElse(false);
            try {
                // Every setting is checked before any client is created. The first blank one
                // throws IllegalStateException, which the catch below handles like a send failure.
                // The display names are the labels that appear in that error message.
                String serviceUrl = requiredString(getParameters().getPulsarServiceUrl(), "klok.brokerUrl");
                String authUrl = requiredString(getParameters().getBrokerAuthUrl(), "KLOK_BROKER_AUTH_URL");
                String clientId = requiredString(getParameters().getBrokerAuthClientId(), "KLOK_BROKER_AUTH_CLIENT_ID");
                String clientSecret = requiredString(getParameters().getBrokerAuthClientSecret(), "KLOK_BROKER_AUTH_CLIENT_SECRET");
                String audience = requiredString(getParameters().getBrokerAuthAudience(), "KLOK_BROKER_AUTH_AUDIENCE");
                String klokInstance = requiredString(getParameters().getKlokInstanceName(), "KLOK_INSTANCE_NAME");
                String routeId = requiredString(getParameters().getRouteId(), "KLOK_ROUTE_ID");
                String producerContextSuffix = requiredString(getParameters().getProducerContextSuffix(), "producerContextSuffix");

                KlokBrokerClientConfig config = KlokBrokerClientConfig.builder()
                        .serviceUrl(serviceUrl)
                        .authUrl(authUrl)
                        .authClientId(clientId)
                        .authClientSecret(clientSecret)
                        .authAudience(audience)
                        .klokInstance(klokInstance)
                        .routeId(routeId)
                        .build();

                // Try-with-resources closes the client after the send completes or fails; the
                // constructor's third argument is passed as null.
                try (KlokBrokerClient<KlokProjectDocumentationV1> klokBrokerClient = new KlokBrokerClient<>(
                        config,
                        KlokProjectDocumentationV1.class,
                        null
                )) {
                    // join() blocks until the send finishes and rethrows any failure as an
                    // unchecked exception, which is caught below.
                    klokBrokerClient.sendMessage(
                            KlokProjectDocumentationV1.class,
                            event,
                            producerContextSuffix,
                            event.getId()
                    ).join();
                }
                System.out.println("[KlokPlugin - Scan Klok Routes] Published " + event.getType()
                        + " (" + payload.getPayloadSizeBytes() + " bytes) on " + producerContextSuffix);
            } catch (Exception e) {
                // Catches every exception from validation, client setup, sending or closing, and
                // turns it into one message.
                String message = "[KlokPlugin - Scan Klok Routes] Could not publish the documentation payload: " + e.getMessage();
                // Only with failOnPublishError set is the exception rethrown, which fails the task
                // after the payload file has already been written.
                if (failOnError) {
                    throw new RuntimeException(message, e);
                }
                System.out.println("WARNING: " + message
                        + " The build is not failed; set klokDocs.failOnPublishError to change that.");
            }
        }


        /**
         * Looks up the .java entry for a qualified name in each jar and returns the first hit's
         * text. An empty string means nothing was found, and callers check isEmpty() to move on to
         * their fallback.
         */
        private String getSourceFromJars(String fqcn, Set<File> sourcesJarFiles) {
            // An empty or null set returns right away, with an error line whose text names
            // framework jars even when another set was passed.
            if (sourcesJarFiles == null || sourcesJarFiles.isEmpty()) {
                System.err.println("[KlokPlugin - Scan Klok Routes] JAR Source: No framework sources JARs provided.");
                return "";
            }

            // The path inside the JAR file, e.g. dev/britetec/framework/patterns/Foo.java
            String pathInJar = fqcn.replace('.', '/') + ".java";

            // Jars are tried in the set's iteration order, and the first one that has the entry
            // wins.
            for (File sourcesJarFile : sourcesJarFiles) {
                if (sourcesJarFile == null || !sourcesJarFile.exists()) {
                    System.err.println("[KlokPlugin - Scan Klok Routes] JAR Source: Skipping non-existent JAR: " + (sourcesJarFile != null ? sourcesJarFile.getAbsolutePath() : "null"));
                    continue;
                }

                // Ensures we only try to read from .jar files.
                if (!sourcesJarFile.getName().endsWith(".jar")) {
                    System.out.println("[KlokPlugin - Scan Klok Routes] JAR Source: Skipping non-JAR file: " + sourcesJarFile.getAbsolutePath());
                    continue;
                }

                // Each jar is opened and closed on every lookup; nothing is cached between calls.
                try (ZipFile zipFile = new ZipFile(sourcesJarFile)) {
                    ZipEntry entry = zipFile.getEntry(pathInJar);

                    if (entry != null) {
                        // Entry found, read it and return the content
                        try (InputStream inputStream = zipFile.getInputStream(entry);
                             InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                             BufferedReader bufferedReader = new BufferedReader(reader)) {
                            // Lines are joined again with the platform line separator, so the
                            // original line endings become the platform's and a final newline is
                            // dropped.
                            String content = bufferedReader.lines().collect(Collectors.joining(System.lineSeparator()));
                            System.out.println("[KlokPlugin - Scan Klok Routes] JAR Source: Successfully read '" + pathInJar + "' from " + sourcesJarFile.getName());
                            return content;
                        }
                    }
                    // If entry is not found in this JAR, the loop continues to the next one.
                } catch (IOException e) {
                    System.err.println("[KlokPlugin - Scan Klok Routes] JAR Source: IOException while reading '" + pathInJar + "' from " + sourcesJarFile.getName() + ": " + e.getMessage());
                    // Log the error but continue to the next JAR.
                }
            }

            // If the loop finishes without finding the entry in any JAR
            System.err.println("JAR Source: Could not find entry '" + pathInJar + "' in any of the provided framework sources JARs.");
            // Reached after every jar was missing, not a jar file, unreadable or without the
            // entry.
            return "";
        }

        /**
         * Matches the package itself or a subpackage. With target "dev.britetec.framework.patterns",
         * "dev.britetec.framework.patterns.rest" matches but "dev.britetec.framework.patternsx" does not.
         */
        private static boolean isKlokPattern(String targetPkg, String superPackageName) {
            // A null package never matches.
            return superPackageName != null
                    && (superPackageName.equals(targetPkg)
                        || superPackageName.startsWith(targetPkg + "."));
        }

        /**
         * Finds the sub-routes this route refers to: every {@code Foo.class} literal passed
         * to a {@code directUriOf(...)} or {@code subRoute(...)} call, other than the route's
         * own class, in order of first appearance and without duplicates.
         */
        private static List<String> findSubRoutes(CtClass<?> ctClass) {
            // An insertion-ordered set gives first-appearance order and drops repeats.
            Set<String> subRoutes = new LinkedHashSet<>();
            // getElements walks the class's whole subtree, so calls inside lambdas and nested or
            // anonymous classes count too.
            List<CtInvocation<?>> routeCalls = ctClass.getElements(new TypeFilter<>(CtInvocation.class));
            for (CtInvocation<?> invocation : routeCalls) {
                // An invocation with no executable reference cannot be matched by name and is
                // skipped.
                if (invocation.getExecutable() == null) {
                    continue;
                }
                String method = invocation.getExecutable().getSimpleName();
                // Matched by simple name only, whatever the receiver or the overload.
                if (!"directUriOf".equals(method) && !"subRoute".equals(method)) {
                    continue;
                }
                // Every argument is inspected, so a call that passes two class literals adds both.
                for (Object argument : invocation.getArguments()) {
                    String qualifiedName = classLiteralType(argument);
                    if (qualifiedName != null && !qualifiedName.equals(ctClass.getQualifiedName())) {
                        subRoutes.add(qualifiedName);
                    }
                }
            }
            return new ArrayList<>(subRoutes);
        }

        /** Value of a {@code Foo.class} literal, if the expression is one. */
        private static String classLiteralType(Object argument) {
            // Spoon models Foo.class as a read of a field named class whose target is a type
            // access. Anything else, such as a variable holding a Class, returns null.
            if (!(argument instanceof CtFieldRead<?> fieldRead)) {
                return null;
            }
            if (fieldRead.getVariable() == null || !"class".equals(fieldRead.getVariable().getSimpleName())) {
                return null;
            }
            if (!(fieldRead.getTarget() instanceof CtTypeAccess<?>)) {
                return null;
            }
            CtTypeReference<?> accessed = ((CtTypeAccess<?>) fieldRead.getTarget()).getAccessedType();
            // Returns the qualified name of the type named in the literal, or null when Spoon
            // gives no type reference.
            return accessed == null ? null : accessed.getQualifiedName();
        }

        /**
         * Returns the original text of the whole file that declares the type, including imports
         * and any other types in that file, not just the type's own body.
         */
        private String getSourceCode(CtType<?> type) {
            try {
                // A null type or a type with no position gives an empty string.
                if (type == null || type.getPosition() == null) {
                    return "";
                }

                // Get the CompilationUnit (file's context).
                SourcePosition p = type.getPosition();
                CtCompilationUnit cu = p.getCompilationUnit();

                // Return the original text of the whole compilation unit.
                return cu.getOriginalSourceCode();

            } catch (Exception e) {
                // Any failure, such as a position that has no compilation unit, is rethrown and
                // stops the scan.
                throw new RuntimeException("Could not get source code for " + type.getQualifiedName() + ": " + e.getMessage());
            }
        }

        /**
         * Blank counts as missing. The display name appears only in the exception message.
         */
        private String requiredString(Property<String> property, String displayName) {
            String value = property.getOrNull();
            if (value == null || value.isBlank()) {
                throw new IllegalStateException("Missing required broker configuration '" + displayName + "'.");
            }
            return value;
        }
    }

    /**
     * Used only in log lines: a null or blank value is shown as <missing>.
     */
    private static String valueOrMissing(Property<String> property) {
        String value = property.getOrNull();
        return (value == null || value.isBlank()) ? "<missing>" : value;
    }

    /**
     * Null and blank both become <not set>.
     */
    private static String nullSafe(String value) {
        return (value == null || value.isBlank()) ? "<not set>" : value;
    }

    /**
     * Example: a 12-character secret is logged as *** (length=12).
     */
    private static String previewSecret(String secret) {
        if (secret == null || secret.isBlank()) {
            return "<missing>";
        }
        // Only the length is shown; no characters of the secret reach the log.
        return "***" + " (length=" + secret.length() + ")";
    }

    /**
     * Runs at execution time. It logs the effective configuration, then queues SpoonScanAction
     * without isolation, so the action runs in the build's own class loader. Gradle waits for
     * queued work before it treats the task as finished.
     */
    @TaskAction
    public void scan() {
        // get() on the output file needs a value; the constructor's convention supplies one.
        getLogger().lifecycle("[KlokPlugin - {}] Starting documentation scan. targetPackage={}, tenant={}, env={}, javaComplianceLevel={}, outputFile={}",
                getName(),
                getTargetPackage().getOrNull(),
                getTenant().getOrNull(),
                getEnv().getOrNull(),
                getJavaComplianceLevel().getOrNull(),
                getOutputFile().get().getAsFile().getAbsolutePath());
        getLogger().lifecycle("[KlokPlugin - {}] Broker publish={}, serviceUrl={}, authUrl={}, clientId={}, clientSecret={}, audience={}, klokInstance={}, routeId={}, producerContextSuffix={}",
                getName(),
                getSendToPulsar().getOrElse(Boolean.FALSE),
                valueOrMissing(getPulsarServiceUrl()),
                valueOrMissing(getBrokerAuthUrl()),
                valueOrMissing(getBrokerAuthClientId()),
                previewSecret(getBrokerAuthClientSecret().getOrNull()),
                valueOrMissing(getBrokerAuthAudience()),
                valueOrMissing(getKlokInstanceName()),
                valueOrMissing(getRouteId()),
                valueOrMissing(getProducerContextSuffix()));
        getLogger().lifecycle("[KlokPlugin - {}] Documentation event config: type={}, source={}, subject={}",
                getName(),
                valueOrMissing(getDocumentationEventType()),
                valueOrMissing(getDocumentationEventSource()),
                valueOrMissing(getDocumentationEventSubject()));
        // set(provider) and from(collection) link the task's values into the parameters, which
        // Gradle fixes when the work is submitted. Every property the action reads must be copied
        // here, or the action sees it as unset.
        workerExecutor.noIsolation().submit(SpoonScanAction.class, params -> {
            params.getSourceDirectories().from(getSourceDirectories());
            params.getClasspath().from(getClasspath());
            params.getFrameworkSourcesJars().from(getFrameworkSourcesJars());
            params.getDataModelJars().from(getDataModelJars());
            params.getTargetPackage().set(getTargetPackage());
            params.getTenant().set(getTenant());
            params.getEnv().set(getEnv());
            params.getJavaComplianceLevel().set(getJavaComplianceLevel());
            params.getSendToPulsar().set(getSendToPulsar());
            params.getPulsarServiceUrl().set(getPulsarServiceUrl());
            params.getBrokerAuthUrl().set(getBrokerAuthUrl());
            params.getBrokerAuthClientId().set(getBrokerAuthClientId());
            params.getBrokerAuthClientSecret().set(getBrokerAuthClientSecret());
            params.getBrokerAuthAudience().set(getBrokerAuthAudience());
            params.getKlokInstanceName().set(getKlokInstanceName());
            params.getRouteId().set(getRouteId());
            params.getProducerContextSuffix().set(getProducerContextSuffix());
            params.getDocumentationEventType().set(getDocumentationEventType());
            params.getDocumentationEventSource().set(getDocumentationEventSource());
            params.getDocumentationEventSubject().set(getDocumentationEventSubject());
            params.getOutputFile().set(getOutputFile());
            params.getProjectDir().set(getProjectDir());
            params.getRepoPath().set(getRepoPath());
            params.getRepoWebUrl().set(getRepoWebUrl());
            params.getGitServerHint().set(getGitServerHint());
            params.getDomain().set(getDomain());
            params.getEnvironment().set(getEnvironment());
            params.getProjectName().set(getProjectName());
            params.getProjectType().set(getProjectType());
            params.getProjectVisibility().set(getProjectVisibility());
            params.getProjectVersion().set(getProjectVersion());
            params.getProjectDescription().set(getProjectDescription());
            params.getTenantShortCode().set(getTenantShortCode());
            params.getCommitSha().set(getCommitSha());
            params.getBranch().set(getBranch());
            params.getPipelineId().set(getPipelineId());
            params.getPipelineUrl().set(getPipelineUrl());
            params.getDocsRepoPath().set(getDocsRepoPath());
            params.getDocId().set(getDocId());
            params.getDocScope().set(getDocScope());
            params.getSolutionKey().set(getSolutionKey());
            params.getOpenApiSpec().set(getOpenApiSpec());
            params.getGeneratorVersion().set(getGeneratorVersion());
            params.getIncludeKlokDocs().set(getIncludeKlokDocs());
            params.getIncludeSources().set(getIncludeSources());
            params.getMaxInlinePayloadBytes().set(getMaxInlinePayloadBytes());
            params.getFailOnPublishError().set(getFailOnPublishError());
        });
    }

}
