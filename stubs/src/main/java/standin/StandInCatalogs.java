package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.artifacts.ExternalModuleDependencyBundle;
import org.gradle.api.artifacts.MinimalExternalModuleDependency;
import org.gradle.api.artifacts.VersionCatalog;
import org.gradle.api.artifacts.VersionCatalogsExtension;
import org.gradle.api.artifacts.VersionConstraint;
import org.gradle.api.internal.artifacts.DefaultModuleIdentifier;
import org.gradle.api.internal.artifacts.dependencies.DefaultMinimalDependency;
import org.gradle.api.internal.artifacts.dependencies.DefaultMutableVersionConstraint;
import org.gradle.api.internal.artifacts.dsl.CapabilityNotationParser;
import org.gradle.api.internal.attributes.ImmutableAttributesFactory;
import org.gradle.api.internal.catalog.DefaultExternalModuleDependencyBundle;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.provider.Provider;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.plugin.use.PluginDependency;

/**
 * Stand-in for the version catalogs Gradle builds from settings: one catalog read from a
 * {@code .versions.toml} file (libraries, versions with {@code version.ref}, bundles). Only the
 * lookups the plugin makes are answered.
 */
final class StandInCatalogs implements VersionCatalogsExtension {

    private final Catalog catalog;

    StandInCatalogs(Project project, String name, File file) throws IOException {
        JsonNode toml = new TomlMapper().readTree(file);
        Map<String, MinimalExternalModuleDependency> libraries = new LinkedHashMap<>();
        toml.path("libraries").fields().forEachRemaining(entry -> libraries.put(normalize(entry.getKey()),
                library(project, entry.getValue(), toml.path("versions"))));
        Map<String, DefaultExternalModuleDependencyBundle> bundles = new LinkedHashMap<>();
        toml.path("bundles").fields().forEachRemaining(entry -> {
            DefaultExternalModuleDependencyBundle bundle = new DefaultExternalModuleDependencyBundle();
            entry.getValue().forEach(alias -> {
                MinimalExternalModuleDependency library = libraries.get(normalize(alias.asText()));
                if (library == null) {
                    throw new IllegalArgumentException("Bundle " + entry.getKey() + " names the unknown library " + alias.asText());
                }
                bundle.add(library);
            });
            bundles.put(normalize(entry.getKey()), bundle);
        });
        catalog = new Catalog(project, name, libraries, bundles);
    }

    /** {@code "g:a:v"}, or a table with {@code module} or {@code group}/{@code name} and a version. */
    private static MinimalExternalModuleDependency library(Project project, JsonNode node, JsonNode versions) {
        // Gradle also reads rich version tables (require, strictly, prefer), but here a version
        // table counts only through its ref, and any other table leaves the version from the
        // string notation, or an empty one.
        String[] parts = node.isTextual() ? node.asText().split(":", 3)
                : node.has("module") ? (node.path("module").asText() + ":").split(":", 3)
                : new String[] {node.path("group").asText(), node.path("name").asText(), ""};
        String version = parts.length > 2 ? parts[2] : "";
        JsonNode declared = node.path("version");
        if (declared.isTextual()) {
            version = declared.asText();
        } else if (declared.has("ref")) {
            // A ref to a missing entry yields an empty version here, where Gradle fails the build.
            version = versions.path(declared.path("ref").asText()).asText();
        }
        DefaultMinimalDependency library = new DefaultMinimalDependency(DefaultModuleIdentifier.newId(parts[0], parts[1]),
                new DefaultMutableVersionConstraint(version));
        // The services Gradle gives its own catalog entries, so that platform() can set attributes.
        ServiceRegistry services = ((ProjectInternal) project).getServices();
        library.setAttributesFactory(services.get(ImmutableAttributesFactory.class));
        library.setCapabilityNotationParser(services.get(CapabilityNotationParser.class));
        library.setObjectFactory(project.getObjects());
        return library;
    }

    /** Gradle treats '-', '_' and '.' in an alias alike. */
    private static String normalize(String alias) {
        return alias.replace('-', '.').replace('_', '.');
    }

    @Override
    public Optional<VersionCatalog> find(String name) {
        return catalog.getName().equals(name) ? Optional.of(catalog) : Optional.empty();
    }

    @Override
    public Set<String> getCatalogNames() {
        return Set.of(catalog.getName());
    }

    @Override
    public Iterator<VersionCatalog> iterator() {
        return List.<VersionCatalog>of(catalog).iterator();
    }

    private record Catalog(Project project, String name, Map<String, MinimalExternalModuleDependency> libraries,
                           Map<String, DefaultExternalModuleDependencyBundle> bundles) implements VersionCatalog {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Optional<Provider<MinimalExternalModuleDependency>> findLibrary(String alias) {
            return Optional.ofNullable(libraries.get(normalize(alias)))
                    .map(library -> project.getObjects().property(MinimalExternalModuleDependency.class).value(library));
        }

        @Override
        public Optional<Provider<ExternalModuleDependencyBundle>> findBundle(String alias) {
            return Optional.ofNullable(bundles.get(normalize(alias)))
                    .map(bundle -> project.getObjects().property(ExternalModuleDependencyBundle.class).value(bundle));
        }

        /**
         * Gradle answers this lookup and the other version and plugin lookups from the versions
         * and plugins tables, but in this stub all four throw.
         */
        @Override
        public Optional<VersionConstraint> findVersion(String alias) {
            throw new UnsupportedOperationException("The catalog stand-in answers findLibrary and findBundle only");
        }

        @Override
        public Optional<Provider<PluginDependency>> findPlugin(String alias) {
            throw new UnsupportedOperationException("The catalog stand-in answers findLibrary and findBundle only");
        }

        @Override
        public List<String> getLibraryAliases() {
            return List.copyOf(libraries.keySet());
        }

        @Override
        public List<String> getBundleAliases() {
            return List.copyOf(bundles.keySet());
        }

        @Override
        public List<String> getVersionAliases() {
            throw new UnsupportedOperationException("The catalog stand-in answers findLibrary and findBundle only");
        }

        @Override
        public List<String> getPluginAliases() {
            throw new UnsupportedOperationException("The catalog stand-in answers findLibrary and findBundle only");
        }
    }
}
