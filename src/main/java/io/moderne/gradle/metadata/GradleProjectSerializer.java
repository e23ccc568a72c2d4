/*
 * Turns a GradleProject into nested insertion-ordered maps and lists holding the project's
 * plugins, repositories, configurations and buildscript. Every resolved dependency reached from a
 * configuration's direct results, together with its transitive children, is flattened into one
 * shared table. Configurations and table entries point into that table by integer index, never by
 * nesting. One table and one key-to-index map are created per serialize call and passed to each
 * method that handles resolved dependencies, so a dependency found in several configurations, or
 * in both the project and the buildscript, is stored once.
 */
package io.moderne.gradle.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openrewrite.gradle.marker.GradleBuildscript;
import org.openrewrite.gradle.marker.GradleDependencyConfiguration;
import org.openrewrite.gradle.marker.GradleDependencyConstraint;
import org.openrewrite.gradle.marker.GradlePluginDescriptor;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.maven.tree.Dependency;
import org.openrewrite.maven.tree.GroupArtifact;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.ResolvedDependency;

final class GradleProjectSerializer {

    private GradleProjectSerializer() {
    }

    /**
     * The dependency table and its key index are created here and shared by both calls below.
     * Because the project configurations are walked before the buildscript, their dependencies
     * receive the lowest indices. The finished table goes under the last key, "resolvedDeps".
     */
    static Map<String, Object> serialize(GradleProject gp) {
        List<Map<String, Object>> depTable = new ArrayList<>();
        Map<String, Integer> depIndex = new LinkedHashMap<>();

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("group", gp.getGroup());
        data.put("name", gp.getName());
        data.put("version", gp.getVersion());
        data.put("path", gp.getPath());

        data.put("plugins", serializePlugins(gp.getPlugins()));
        data.put("mavenRepositories", serializeRepositories(gp.getMavenRepositories()));
        // Must run before the buildscript call, because the order of these two calls sets the
        // order of the table.
        data.put("nameToConfiguration", serializeConfigurations(gp.getNameToConfiguration(), depTable, depIndex));
        data.put("buildscript", serializeBuildscript(gp.getBuildscript(), depTable, depIndex));
        data.put("resolvedDeps", depTable);

        return data;
    }

    private static List<Map<String, Object>> serializePlugins(List<GradlePluginDescriptor> plugins) {
        List<Map<String, Object>> result = new ArrayList<>(plugins.size());
        for (GradlePluginDescriptor p : plugins) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fullyQualifiedClassName", p.getFullyQualifiedClassName());
            m.put("id", p.getId());
            result.add(m);
        }
        return result;
    }

    private static List<Map<String, Object>> serializeRepositories(List<MavenRepository> repos) {
        List<Map<String, Object>> result = new ArrayList<>(repos.size());
        for (MavenRepository r : repos) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r.getId());
            m.put("uri", r.getUri());
            m.put("releases", r.getReleases());
            m.put("snapshots", r.getSnapshots());
            result.add(m);
        }
        return result;
    }

    private static Map<String, Object> serializeConfigurations(
            Map<String, GradleDependencyConfiguration> configs,
            List<Map<String, Object>> depTable,
            Map<String, Integer> depIndex) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, GradleDependencyConfiguration> entry : configs.entrySet()) {
            result.put(entry.getKey(), serializeConfiguration(entry.getValue(), depTable, depIndex));
        }
        return result;
    }

    private static Map<String, Object> serializeConfiguration(
            GradleDependencyConfiguration conf,
            List<Map<String, Object>> depTable,
            Map<String, Integer> depIndex) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", conf.getName());
        m.put("description", conf.getDescription());
        m.put("isTransitive", conf.isTransitive());
        m.put("isCanBeResolved", conf.isCanBeResolved());
        m.put("isCanBeConsumed", conf.isCanBeConsumed());
        m.put("isCanBeDeclared", conf.isCanBeDeclared());

        // extendsFrom — just names
        List<String> extendsFromNames = new ArrayList<>();
        // Only the parent names are kept, so a parent configuration is never serialized a second
        // time inside its child.
        for (GradleDependencyConfiguration ef : conf.getExtendsFrom()) {
            extendsFromNames.add(ef.getName());
        }
        m.put("extendsFrom", extendsFromNames);

        // requested deps — serialize inline
        m.put("requested", serializeRequestedDependencies(conf.getRequested()));

        // directResolved — serialize with dedup, store indices
        List<Integer> directResolvedIndices = new ArrayList<>();
        // Each value is a position in depTable, so the same dependency listed twice yields the
        // same number twice.
        for (ResolvedDependency dep : conf.getDirectResolved()) {
            directResolvedIndices.add(collectResolvedDep(dep, depTable, depIndex));
        }
        m.put("directResolved", directResolvedIndices);

        m.put("exceptionType", conf.getExceptionType());
        m.put("message", conf.getExceptionMessage());
        m.put("constraints", serializeConstraints(conf.getConstraints()));
        m.put("attributes", conf.getAttributes());

        return m;
    }

    private static List<Map<String, Object>> serializeRequestedDependencies(List<Dependency> deps) {
        List<Map<String, Object>> result = new ArrayList<>(deps.size());
        for (Dependency d : deps) {
            result.add(serializeRequestedDependency(d));
        }
        return result;
    }

    private static Map<String, Object> serializeRequestedDependency(Dependency dep) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("groupId", dep.getGroupId());
        m.put("artifactId", dep.getArtifactId());
        m.put("version", dep.getVersion());
        m.put("classifier", dep.getClassifier());
        m.put("type", dep.getType());
        m.put("scope", dep.getScope());
        m.put("exclusions", serializeExclusions(dep.getExclusions()));
        m.put("optional", dep.getOptional());
        m.put("attributes", dep.getAttributes());
        return m;
    }

    private static List<Map<String, Object>> serializeExclusions(List<GroupArtifact> exclusions) {
        List<Map<String, Object>> result = new ArrayList<>(exclusions.size());
        for (GroupArtifact ga : exclusions) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("groupId", ga.getGroupId());
            m.put("artifactId", ga.getArtifactId());
            result.add(m);
        }
        return result;
    }

    /**
     * Builds a dedup key from ResolvedDependency fields.
     */
    private static String depKey(ResolvedDependency dep) {
        StringBuilder key = new StringBuilder();
        // The key is group:artifact:version, with type and classifier appended only when present.
        key.append(dep.getGroupId()).append(':')
           .append(dep.getArtifactId()).append(':')
           .append(dep.getVersion());
        // A null type and the type "jar" give the same key, so com.a:b:1.0 with type jar becomes
        // "com.a:b:1.0", while type pom becomes "com.a:b:1.0:pom".
        if (dep.getType() != null && !"jar".equals(dep.getType())) {
            key.append(':').append(dep.getType());
        }
        if (dep.getClassifier() != null) {
            key.append(':').append(dep.getClassifier());
        }
        return key.toString();
    }

    /**
     * Recursively collects a ResolvedDependency into the dedup table.
     * Returns the index of this dep in the table.
     */
    private static int collectResolvedDep(
            ResolvedDependency dep,
            List<Map<String, Object>> depTable,
            Map<String, Integer> depIndex) {
        // Two dependencies with the same key share one entry. For a later one, its children and
        // requested data are never read.
        String key = depKey(dep);
        Integer existing = depIndex.get(key);
        if (existing != null) {
            return existing;
        }

        // Reserve slot before recursing to handle circular
        int index = depTable.size();
        // The key and a null placeholder are registered before recursing, so a dependency that
        // reaches itself through its children gets its own index back instead of recursing
        // forever. Slots are assigned in preorder, so A with children B and C gives A=0, B=1, C=2.
        depIndex.put(key, index);
        depTable.add(null); // placeholder

        // Recursively process children
        List<Integer> childIndices = new ArrayList<>();
        // Children are processed depth-first, and their indices are kept in the order the
        // dependency lists them.
        for (ResolvedDependency child : dep.getDependencies()) {
            childIndices.add(collectResolvedDep(child, depTable, depIndex));
        }

        // Build the entry
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("groupId", dep.getGroupId());
        entry.put("artifactId", dep.getArtifactId());
        entry.put("version", dep.getVersion());
        entry.put("type", dep.getType());
        entry.put("classifier", dep.getClassifier());
        entry.put("optional", dep.getOptional());
        // When no requested dependency is recorded, the "requested" key is left out entirely
        // rather than written as null.
        if (dep.getRequested() != null) {
            entry.put("requested", serializeRequestedDependency(dep.getRequested()));
        }
        entry.put("deps", childIndices);

        // This replaces the placeholder, so the table holds no nulls once the outermost call
        // returns.
        depTable.set(index, entry);
        return index;
    }

    private static List<Map<String, Object>> serializeConstraints(List<GradleDependencyConstraint> constraints) {
        List<Map<String, Object>> result = new ArrayList<>(constraints.size());
        for (GradleDependencyConstraint c : constraints) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("groupId", c.getGroupId());
            m.put("artifactId", c.getArtifactId());
            m.put("requiredVersion", c.getRequiredVersion());
            m.put("preferredVersion", c.getPreferredVersion());
            m.put("strictVersion", c.getStrictVersion());
            m.put("branch", c.getBranch());
            m.put("reason", c.getReason());
            m.put("rejectedVersions", c.getRejectedVersions());
            result.add(m);
        }
        return result;
    }

    /**
     * Uses the same table and index as the project, so buildscript dependencies already seen in
     * project configurations reuse their existing indices.
     */
    private static Map<String, Object> serializeBuildscript(
            GradleBuildscript bs,
            List<Map<String, Object>> depTable,
            Map<String, Integer> depIndex) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mavenRepositories", serializeRepositories(bs.getMavenRepositories()));
        m.put("nameToConfiguration", serializeConfigurations(bs.getNameToConfiguration(), depTable, depIndex));
        return m;
    }
}
