/*
 * Checks the JSON that GradleProjectSerializer makes from a GradleProject once JsonWriter has
 * written it to a file. The file is read back with Jackson as plain maps and lists. The test
 * builds a dependency graph that has both a shared node and a cycle. It then checks that each
 * ResolvedDependency appears once in a top-level resolvedDeps table, and that configurations and
 * dependencies point into that table by index. It also checks the order of the top-level keys.
 */
package io.moderne.gradle.metadata;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.gradle.marker.GradleBuildscript;
import org.openrewrite.gradle.marker.GradleDependencyConfiguration;
import org.openrewrite.gradle.marker.GradleDependencyConstraint;
import org.openrewrite.gradle.marker.GradlePluginDescriptor;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.maven.tree.Dependency;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedDependency;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

import static org.junit.jupiter.api.Assertions.*;

@SuppressWarnings("unchecked")
class GradleProjectSerializerTest {

    @TempDir
    Path dir;

    @Test
    void writesEachResolvedDependencyOnceAndRefersToItByIndex() throws Exception {
        ResolvedDependency shared = resolved("shared", List.of());
        // The list is filled only after a is built, so a depends on b and b depends back on a;
        // serializing must stop at that cycle rather than recurse forever.
        List<ResolvedDependency> cycleBack = new ArrayList<>();
        ResolvedDependency b = resolved("b", cycleBack);
        ResolvedDependency a = resolved("a", List.of(shared, b));
        cycleBack.add(a);
        Dependency requested = Dependency.builder().gav(new GroupArtifactVersion("org.example", "a", "1.0")).build();
        GradleDependencyConfiguration compileClasspath = GradleDependencyConfiguration.builder()
                .name("compileClasspath")
                .extendsFrom(List.of())
                .requested(List.of(requested))
                .directResolved(List.of(a, shared))
                .constraints(List.of(GradleDependencyConstraint.builder().groupId("org.example").artifactId("a").strictVersion("1.0").build()))
                .build();
        GradleDependencyConfiguration classpath = GradleDependencyConfiguration.builder()
                .name("classpath")
                .extendsFrom(List.of()).requested(List.of()).constraints(List.of())
                .directResolved(List.of(resolved("plugin", List.of(shared))))
                .build();
        GradleProject gp = GradleProject.builder()
                .name("app").path(":app")
                .plugins(List.of(new GradlePluginDescriptor("org.gradle.api.plugins.JavaPlugin", "java")))
                .nameToConfiguration(Map.of("compileClasspath", compileClasspath))
                .buildscript(GradleBuildscript.builder().nameToConfiguration(Map.of("classpath", classpath)).build())
                .build();

        Path file = dir.resolve("gradleProject.json");
        JsonWriter.writeTo(GradleProjectSerializer.serialize(gp), file);
        Map<String, Object> data = new ObjectMapper().readValue(file.toFile(), Map.class);

        // Indexes follow first-visit order: a gets 0, its children shared and b get 1 and 2, and
        // the buildscript's plugin gets 3. Each later sighting of shared or a reuses its index.
        List<Map<String, Object>> table = (List<Map<String, Object>>) data.get("resolvedDeps");
        assertEquals(List.of("a", "shared", "b", "plugin"), table.stream().map(d -> d.get("artifactId")).toList());
        assertEquals(List.of(1, 2), table.get(0).get("deps"));
        // b's only dependency is the cycle back to a, which is written as index 0 rather than as a
        // nested copy.
        assertEquals(List.of(0), table.get(2).get("deps"));
        assertEquals(List.of(1), table.get(3).get("deps"));
        Map<String, Object> conf = (Map<String, Object>) ((Map<String, Object>) data.get("nameToConfiguration")).get("compileClasspath");
        // Both direct dependencies, a and shared, come out as indexes, while requested entries and
        // constraints stay as full objects.
        assertEquals(List.of(0, 1), conf.get("directResolved"));
        assertEquals("a", ((List<Map<String, Object>>) conf.get("requested")).get(0).get("artifactId"));
        assertEquals("1.0", ((List<Map<String, Object>>) conf.get("constraints")).get(0).get("strictVersion"));
        Map<String, Object> buildscript = (Map<String, Object>) data.get("buildscript");
        Map<String, Object> bsConf = (Map<String, Object>) ((Map<String, Object>) buildscript.get("nameToConfiguration")).get("classpath");
        assertEquals(List.of(3), bsConf.get("directResolved"));
        assertEquals("java", ((List<Map<String, Object>>) data.get("plugins")).get(0).get("id"));
        // Jackson reads into an insertion-ordered map, so this pins the key order of the written
        // file, with resolvedDeps last.
        assertEquals(List.of("group", "name", "version", "path", "plugins", "mavenRepositories", "nameToConfiguration", "buildscript", "resolvedDeps"),
                List.copyOf(data.keySet()));
    }

    /**
     * Every node shares the group org.example and version 1.0, so artifactId alone tells them
     * apart in the assertions.
     */
    private static ResolvedDependency resolved(String artifactId, List<ResolvedDependency> dependencies) {
        return ResolvedDependency.builder()
                .gav(new ResolvedGroupArtifactVersion(null, "org.example", artifactId, "1.0", null))
                .dependencies(dependencies)
                .build();
    }
}
