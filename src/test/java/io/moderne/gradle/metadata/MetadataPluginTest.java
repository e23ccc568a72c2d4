/*
 * Builds throwaway Gradle projects with ProjectBuilder under one temporary directory and applies
 * MetadataPlugin to them, either before or after the JVM language plugins. It then checks two
 * things: which compile tasks each metadata task depends on, and the JSON its actions write. The
 * files are read back with Jackson. The aggregated gradle-metadata.json must list every project,
 * and a file per project must appear under projects/, named from the project path. Other cases
 * cover an output-directory override and write failures. The run helper needs each subproject's
 * action to run before the root's.
 */
package io.moderne.gradle.metadata;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Builds real projects with Gradle 8.11.1's ProjectBuilder and runs the moderneMetadata tasks'
 * actions in the order Gradle's task graph gives them: subprojects' first, the root's last.
 */
@SuppressWarnings("unchecked")
class MetadataPluginTest {

    @TempDir
    File dir;

    /**
     * The subproject also gets the plugin, yet only the root ends up with a task.
     */
    @Test
    void registersTheTaskOnTheRootOnly() {
        Project root = project(null, "root", MetadataPlugin.class);
        Project sub = project(root, "sub", MetadataPlugin.class);

        Task task = root.getTasks().getByName("moderneMetadata");
        assertEquals("moderne", task.getGroup());
        assertEquals("Extract build metadata for CLI-side parsing", task.getDescription());
        assertNull(sub.getTasks().findByName("moderneMetadata"));
    }

    @Test
    void writesOneJvmProject() throws Exception {
        Project root = project(null, "root", "java", MetadataPlugin.class);
        root.getDependencies().add("implementation", root.files("libs/a.jar"));
        // Setting only release to 11 is expected to yield both source and target 11 for main.
        // Setting only sourceCompatibility 1.8 on the test compile is expected to yield 1.8 for
        // both.
        root.getTasks().withType(JavaCompile.class).getByName("compileJava").getOptions().getRelease().set(11);
        root.getTasks().withType(JavaCompile.class).getByName("compileTestJava").setSourceCompatibility("1.8");

        // The task depends on the compile tasks and on classes, but on nothing else the java
        // plugin adds.
        assertEquals(Set.of(":classes", ":compileJava", ":compileTestJava"), dependencies(root));
        run(root);

        Path out = dir.toPath().resolve("root/build/moderne-metadata");
        Map<String, Object> aggregated = read(out.resolve("gradle-metadata.json"));
        assertEquals(1, aggregated.get("formatVersion"));
        assertEquals("8.11.1", aggregated.get("gradleVersion"));
        // The root's path ":" gives the file name _root.json, and that file carries the same
        // projects list as the aggregate.
        assertEquals(aggregated.get("projects"), read(out.resolve("projects/_root.json")).get("projects"));
        assertEquals(Set.of("_root.json"), names(out.resolve("projects")));

        Map<String, Object> project = projects(aggregated).get(0);
        assertEquals(":", project.get("projectPath"));
        // The marker can't be made under ProjectBuilder: the key is left out and the build goes on.
        assertFalse(project.containsKey("gradleProject"));
        List<Map<String, Object>> sourceSets = (List<Map<String, Object>>) project.get("sourceSets");
        Map<String, Object> main = sourceSets.get(0);
        String rootDir = root.getProjectDir().getAbsolutePath();
        assertEquals("main", main.get("name"));
        assertEquals(List.of(rootDir + "/src/main/java"), main.get("javaSourceDirectories"));
        assertEquals(List.of(rootDir + "/src/main/resources"), main.get("resourceDirectories"));
        assertEquals(List.of(rootDir + "/libs/a.jar"), main.get("compileClasspath"));
        assertEquals(List.of(rootDir + "/build/classes/java/main"), main.get("outputClassesDirs"));
        assertEquals("11", main.get("javaSourceVersion"));
        assertEquals("11", main.get("javaTargetVersion"));
        // The run helper only calls the metadata actions, so compileJava never runs and is never
        // up to date.
        assertEquals(false, main.get("compileTaskUpToDate"));
        Map<String, Object> test = sourceSets.get(1);
        assertEquals("1.8", test.get("javaSourceVersion"));
        assertEquals("1.8", test.get("javaTargetVersion"));
    }

    /**
     * The plugin goes on last, after java is on root and core. The app project between them has no
     * plugins, and docs has no java plugin, so it gets no task.
     */
    @Test
    void writesEveryJvmProjectOfSeveral() throws Exception {
        Project root = project(null, "root", "java");
        Project core = project(project(root, "app"), "core", "java");
        project(root, "docs");
        root.getPluginManager().apply(MetadataPlugin.class);

        // The root task depends on the nested subproject's task, which is how the aggregate comes
        // after it in a real build.
        assertTrue(dependencies(root).contains(":app:core:moderneMetadata"));
        assertNull(root.project(":docs").getTasks().findByName("moderneMetadata"));
        run(root);

        Path out = dir.toPath().resolve("root/build/moderne-metadata");
        // The path ":app:core" becomes app_core.json: the leading colon is dropped and the inner
        // colon turns into an underscore.
        assertEquals(Set.of("_root.json", "app_core.json"), names(out.resolve("projects")));
        assertEquals(":app:core", projects(read(out.resolve("projects/app_core.json"))).get(0).get("projectPath"));
        // The subproject's entry comes before the root's in the aggregated list.
        assertEquals(List.of(":app:core", ":"),
                projects(read(out.resolve("gradle-metadata.json"))).stream().map(p -> p.get("projectPath")).toList());
        assertEquals(Set.of(":app:core:classes", ":app:core:compileJava", ":app:core:compileTestJava"), dependencies(core));
    }

    @Test
    void writesUnderTheOutputDirectoryProperty() throws Exception {
        Project root = project(null, "root", "java", MetadataPlugin.class);
        Path out = dir.toPath().resolve("out");
        // The override is an extra property on the root. When it is set, the default
        // build/moderne-metadata directory must not be created.
        root.getExtensions().getExtraProperties().set("moderne.metadataOutputDirectory", out.toString());
        run(root);

        assertEquals(Set.of("gradle-metadata.json", "projects"), names(out));
        assertTrue(Files.exists(out.resolve("projects/_root.json")));
        assertFalse(Files.exists(dir.toPath().resolve("root/build/moderne-metadata")));
    }

    @Test
    void listsTheRootWhenThePluginComesBeforeJava() throws Exception {
        // The plugin is applied before java here, so it must react to java arriving later and
        // still add the root's compile tasks and entry.
        Project root = project(null, "root", MetadataPlugin.class, "java");
        assertEquals(Set.of(":classes", ":compileJava", ":compileTestJava"), dependencies(root));
        run(root);

        List<Map<String, Object>> projects = projects(read(dir.toPath().resolve("root/build/moderne-metadata/gradle-metadata.json")));
        assertEquals(":", projects.get(0).get("projectPath"));
    }

    @Test
    void reportsGroovyScalaAndKotlinSources() throws Exception {
        Project root = languageBuild();
        run(root);

        Map<String, Map<String, Object>> byPath = new HashMap<>();
        projects(read(dir.toPath().resolve("root/build/moderne-metadata/gradle-metadata.json")))
                .forEach(p -> byPath.put((String) p.get("projectPath"), p));
        // The flags are [hasKotlinPlugin, hasScalaPlugin]. The Groovy project sets neither.
        assertEquals(List.of(true, false), flags(byPath.get(":kt")));
        assertEquals(List.of(false, true), flags(byPath.get(":svc")));
        assertEquals(List.of(false, false), flags(byPath.get(":web")));

        Map<String, Object> web = mainSourceSet(byPath.get(":web"));
        assertEquals(List.of(dir + "/root/web/src/main/groovy"), web.get("groovySourceDirectories"));
        assertEquals(List.of(dir + "/root/svc/src/main/scala"), mainSourceSet(byPath.get(":svc")).get("scalaSourceDirectories"));
        Map<String, Object> kt = mainSourceSet(byPath.get(":kt"));
        // The Kotlin source set lists src/main/java after src/main/kotlin, and only that project
        // gets a kotlinVersion.
        assertEquals(List.of(dir + "/root/kt/src/main/kotlin", dir + "/root/kt/src/main/java"), kt.get("kotlinSourceDirectories"));
        assertEquals("2.0.20", kt.get("kotlinVersion"));
        assertFalse(web.containsKey("kotlinVersion"));
    }

    @Test
    void dependsOnEachLanguagesCompileTasks() {
        Project root = languageBuild();

        assertTrue(dependencies(root.project(":web")).containsAll(Set.of(":web:compileGroovy", ":web:compileTestGroovy")));
        assertTrue(dependencies(root.project(":svc")).containsAll(Set.of(":svc:compileScala", ":svc:compileTestScala")));
        assertTrue(dependencies(root.project(":kt")).containsAll(Set.of(":kt:compileKotlin", ":kt:compileTestKotlin")));
    }

    /**
     * A plain file named projects blocks the per-project directory. Writing that file fails, but
     * the aggregated file must still be written.
     */
    @Test
    void aPerProjectFileThatFailsLeavesTheAggregatedFile() throws Exception {
        Project root = project(null, "root", "java", MetadataPlugin.class);
        Path out = dir.toPath().resolve("root/build/moderne-metadata");
        Files.createDirectories(out);
        Files.createFile(out.resolve("projects"));
        run(root);

        assertEquals(":", projects(read(out.resolve("gradle-metadata.json"))).get(0).get("projectPath"));
    }

    /**
     * A plain file stands where the output directory should go. The aggregated write then fails,
     * and the failure must reach the caller as an UncheckedIOException.
     */
    @Test
    void anAggregatedFileThatFailsFailsTheTask() throws Exception {
        Project root = project(null, "root", "java", MetadataPlugin.class);
        Files.createDirectories(dir.toPath().resolve("root/build"));
        Files.createFile(dir.toPath().resolve("root/build/moderne-metadata"));

        assertThrows(UncheckedIOException.class, () -> run(root));
    }

    /**
     * The subprojects start with no plugins, and the language plugins are applied after
     * MetadataPlugin. The plugin therefore has to pick up plugins that arrive later.
     */
    private Project languageBuild() {
        Project root = project(null, "root");
        for (String name : List.of("web", "svc", "kt")) {
            project(root, name);
        }
        // As an init script would: after the projects exist, before their build scripts run.
        root.getPluginManager().apply(MetadataPlugin.class);
        root.project(":web").getPluginManager().apply("groovy");
        root.project(":svc").getPluginManager().apply("scala");
        root.project(":kt").getPluginManager().apply("org.jetbrains.kotlin.jvm");
        return root;
    }

    /**
     * A project's directory lies under its parent's directory, or under the temporary directory
     * for a root. Plugins may be ids or classes, and they are applied in the order given, which
     * some tests rely on.
     */
    private Project project(Project parent, String name, Object... plugins) {
        File projectDir = new File(parent == null ? dir : parent.getProjectDir(), name);
        Project project = ProjectBuilder.builder().withParent(parent).withName(name).withProjectDir(projectDir).build();
        for (Object plugin : plugins) {
            project.apply(Map.of("plugin", plugin));
        }
        return project;
    }

    /**
     * getSubprojects includes nested projects such as :app:core. findByName returns null for
     * projects that got no task, and execute then skips them. The root runs last because it
     * aggregates.
     */
    private static void run(Project root) {
        for (Project project : root.getSubprojects()) {
            execute(project.getTasks().findByName("moderneMetadata"));
        }
        execute(root.getTasks().getByName("moderneMetadata"));
    }

    /**
     * Actions are called directly, so Gradle does no up-to-date checks and runs no dependency
     * tasks.
     */
    private static void execute(Task task) {
        if (task != null) {
            task.getActions().forEach(action -> action.execute(task));
        }
    }

    /**
     * Task paths are collected into a sorted set, so tests can compare them with Set.of whatever
     * order Gradle resolves them in.
     */
    private static Set<String> dependencies(Project project) {
        Task task = project.getTasks().getByName("moderneMetadata");
        Set<String> paths = new TreeSet<>();
        task.getTaskDependencies().getDependencies(task).forEach(t -> paths.add(t.getPath()));
        return paths;
    }

    private static Map<String, Object> read(Path file) throws Exception {
        return new ObjectMapper().readValue(file.toFile(), Map.class);
    }

    private static List<Map<String, Object>> projects(Map<String, Object> metadata) {
        return (List<Map<String, Object>>) metadata.get("projects");
    }

    /**
     * The first entry is assumed to be main, as in the tests that check main's name.
     */
    private static Map<String, Object> mainSourceSet(Map<String, Object> project) {
        return ((List<Map<String, Object>>) project.get("sourceSets")).get(0);
    }

    private static List<Object> flags(Map<String, Object> project) {
        return List.of(project.get("hasKotlinPlugin"), project.get("hasScalaPlugin"));
    }

    /**
     * Lists only the directory's direct entries by name. The stream is closed by the try block.
     */
    private static Set<String> names(Path dir) throws Exception {
        Set<String> names = new TreeSet<>();
        try (var files = Files.list(dir)) {
            files.forEach(f -> names.add(f.getFileName().toString()));
        }
        return names;
    }
}
