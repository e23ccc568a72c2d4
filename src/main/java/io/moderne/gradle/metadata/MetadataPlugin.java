package io.moderne.gradle.metadata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.FileCollection;
import org.gradle.api.plugins.JavaBasePlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.compile.JavaCompile;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.gradle.marker.GradleProjectBuilder;

/**
 * Gradle plugin that extracts build metadata for the Moderne CLI.
 *
 * <p>Applied to the root project, this plugin:
 * <ol>
 *   <li>Iterates all projects (or just root if single-project)</li>
 *   <li>Extracts source sets, classpath, and compiler options</li>
 *   <li>Serializes the OpenRewrite {@link GradleProject} marker (when available)</li>
 *   <li>Writes a JSON metadata file per project + an aggregated file</li>
 * </ol>
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class MetadataPlugin implements Plugin<Project> {

    private static final String TASK_NAME = "moderneMetadata";
    private static final String OUTPUT_DIR_PROPERTY = "moderne.metadataOutputDirectory";

    @Override
    @SuppressWarnings("UnstableApiUsage")
    public void apply(Project project) {
        // Only the root project sets anything up; subprojects are reached through allprojects
        // below, so applying this plugin to a subproject does nothing.
        if (project != project.getRootProject()) {
            return;
        }

        // Keyed by project path and filled in task execution order; it is read only by the root
        // task's final action, after every subproject task it depends on has finished.
        Map<String, Map<String, Object>> projectMetadata = new LinkedHashMap<>();

        Task rootTask = project.getTasks().create(TASK_NAME);
        rootTask.setGroup("moderne");
        rootTask.setDescription("Extract build metadata for CLI-side parsing");

        // allprojects also covers projects added later, and each project is wired only once a Java
        // base plugin shows up on it.
        project.allprojects(sub -> configureProject(sub, rootTask, projectMetadata));

        rootTask.doLast(task -> {
            Path outputDir = resolveOutputDir(project);
            writeAggregatedMetadata(project, projectMetadata, outputDir);
        });
    }

    @SuppressWarnings({"unchecked", "UnstableApiUsage"})
    private void configureProject(Project project, Task rootTask, Map<String, Map<String, Object>> projectMetadata) {
        // Only configure once a Java base plugin is applied
        project.getPlugins().all(plugin -> {
            // JavaBasePlugin is what the java, java-library, groovy and Kotlin JVM plugins build
            // on, so this is the common trigger for any JVM project.
            if (!(plugin instanceof JavaBasePlugin)) {
                return;
            }

            SourceSetContainer sourceSets = getSourceSets(project);

            // Create per-project task if not the root project
            boolean isRoot = project == project.getRootProject();
            Task metadataTask;
            if (isRoot) {
                // Root project uses the shared task
                metadataTask = rootTask;
            } else {
                // Skip if this project already has the task
                if (project.getTasks().findByName(TASK_NAME) != null) {
                    return;
                }
                metadataTask = project.getTasks().create(TASK_NAME);
                metadataTask.setGroup("moderne");
                // Running the root task therefore runs every subproject task first.
                rootTask.dependsOn(metadataTask);
            }

            // Wire task dependencies and configure the action
            sourceSets.all(sourceSet -> {
                // Resolve the compile classpath before this task runs; read when the task graph is
                // built, as the java plugin replaces the test classpath after this runs.
                metadataTask.dependsOn((Callable<FileCollection>) sourceSet::getCompileClasspath);

                // Depend on the source set's compile tasks
                try {
                    Task compileJava = project.getTasks().findByName(sourceSet.getCompileJavaTaskName());
                    if (compileJava != null) {
                        metadataTask.dependsOn(compileJava);
                    }
                } catch (Exception ignored) {
                }
                // The groovy, scala and Kotlin plugins apply JavaBasePlugin before they are in the
                // container themselves, so they are looked up when the task graph is built.
                metadataTask.dependsOn((Callable<List<Task>>) () -> {
                    List<Task> compileTasks = new ArrayList<>();
                    if (hasKotlinPlugin(project)) {
                        Task compileKotlin = project.getTasks().findByName(sourceSet.getCompileTaskName("kotlin"));
                        if (compileKotlin != null) {
                            compileTasks.add(compileKotlin);
                        }
                    }
                    if (hasGroovyPlugin(project)) {
                        Task compileGroovy = project.getTasks().findByName(
                                sourceSet.getName().equals("main") ? "compileGroovy" : "compile" + capitalize(sourceSet.getName()) + "Groovy");
                        if (compileGroovy != null) {
                            compileTasks.add(compileGroovy);
                        }
                    }
                    if (hasScalaPlugin(project)) {
                        Task compileScala = project.getTasks().findByName(sourceSet.getCompileTaskName("scala"));
                        if (compileScala != null) {
                            compileTasks.add(compileScala);
                        }
                    }
                    return compileTasks;
                });
            });

            // doFirst keeps the root's aggregate-writing doLast, added in apply, after this action
            // whichever plugin the root applied first.
            metadataTask.doFirst(task -> {
                // Extraction runs at execution time, after the compile tasks above, so classpath
                // resolution and the up-to-date flag reflect this build.
                Map<String, Object> metadata = extractProjectMetadata(project, sourceSets, hasKotlinPlugin(project), hasGroovyPlugin(project), hasScalaPlugin(project));
                // Tasks of different projects may run in parallel, so writes to the shared map are
                // serialized.
                synchronized (projectMetadata) {
                    projectMetadata.put(project.getPath(), metadata);
                }

                // Write per-project metadata file immediately, into a projects/
                // subdirectory of the root project's output directory.
                writePerProjectMetadata(project, metadata, resolveOutputDir(project.getRootProject()));
            });
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<String, Object> extractProjectMetadata(Project project, SourceSetContainer sourceSets, boolean hasKotlinPlugin, boolean hasGroovyPlugin, boolean hasScalaPlugin) {
        Map<String, Object> projectData = new LinkedHashMap<>();
        projectData.put("projectPath", project.getPath());
        projectData.put("projectDir", project.getProjectDir().getAbsolutePath());
        projectData.put("hasKotlinPlugin", hasKotlinPlugin);
        projectData.put("hasScalaPlugin", hasScalaPlugin);

        List<Map<String, Object>> sourceSetList = new ArrayList<>();
        for (SourceSet sourceSet : sourceSets) {
            Map<String, Object> ssData = new LinkedHashMap<>();
            ssData.put("name", sourceSet.getName());
            ssData.put("javaSourceDirectories", toPathList(sourceSet.getJava().getSrcDirs()));
            if (hasKotlinPlugin) {
                ssData.put("kotlinSourceDirectories", getKotlinSourceDirs(sourceSet));
            } else {
                ssData.put("kotlinSourceDirectories", Collections.emptyList());
            }
            if (hasGroovyPlugin) {
                ssData.put("groovySourceDirectories", getGroovySourceDirs(sourceSet));
            } else {
                ssData.put("groovySourceDirectories", Collections.emptyList());
            }
            if (hasScalaPlugin) {
                ssData.put("scalaSourceDirectories", getScalaSourceDirs(sourceSet));
            } else {
                ssData.put("scalaSourceDirectories", Collections.emptyList());
            }
            ssData.put("resourceDirectories", toPathList(sourceSet.getResources().getSrcDirs()));
            ssData.put("compileClasspath", resolveClasspath(sourceSet));
            ssData.put("outputClassesDirs", outputClassesDirs(sourceSet));

            // Also looked up per source set; a source set without a Java compile task gets no
            // version or up-to-date keys.
            JavaCompile compileJava = (JavaCompile) project.getTasks().findByName(sourceSet.getCompileJavaTaskName());
            if (compileJava != null) {
                ssData.put("javaSourceVersion", getJavaVersion(compileJava, true));
                ssData.put("javaTargetVersion", getJavaVersion(compileJava, false));
                ssData.put("compileTaskUpToDate", compileJava.getState().getUpToDate());
            }
            if (hasKotlinPlugin) {
                ssData.put("kotlinVersion", getKotlinVersion(project));
            }

            sourceSetList.add(ssData);
        }
        projectData.put("sourceSets", sourceSetList);

        // Serialize the OpenRewrite GradleProject marker if available
        try {
            // On failure the project is still reported, only without the "gradleProject" key, and
            // the build goes on.
            GradleProject gradleProject = GradleProjectBuilder.gradleProject(project);
            projectData.put("gradleProject", GradleProjectSerializer.serialize(gradleProject));
        } catch (Exception e) {
            project.getLogger().warn("Moderne: Failed to extract GradleProject marker for " +
                    project.getPath() + ": " + e.getMessage());
        }

        return projectData;
    }


    /**
     * Returns the SourceSetContainer for the given project, supporting both
     * Gradle before 7.1 (Convention API) and Gradle 7.1+ (JavaPluginExtension).
     */
    @SuppressWarnings("deprecation")
    private static SourceSetContainer getSourceSets(Project project) {
        // Gradle 7.1 and later expose source sets on JavaPluginExtension.
        if (project.getGradle().getGradleVersion().compareTo("7.1") >= 0) {
            JavaPluginExtension javaPluginExtension =
                    project.getExtensions().getByType(
                            JavaPluginExtension.class
                    );
            return javaPluginExtension.getSourceSets();
        } else {
            // Older Gradle versions: look up the source sets through the Convention API reflectively
            try {
                // Reached reflectively so this class holds no direct reference to the Convention
                // types.
                Method getConventionMethod = Project.class.getDeclaredMethod("getConvention");
                Class<?> conventionClass = Class.forName("org.gradle.api.plugins.Convention");
                Method findPluginMethod = conventionClass.getDeclaredMethod("findPlugin", Class.class);
                Class<?> javaPluginConventionClass = Class.forName("org.gradle.api.plugins.JavaPluginConvention");
                Method getSourceSetsMethod = javaPluginConventionClass.getDeclaredMethod("getSourceSets");
                return (SourceSetContainer) getSourceSetsMethod.invoke(
                        findPluginMethod.invoke(getConventionMethod.invoke(project), javaPluginConventionClass));
            } catch (Exception e) {
                throw new RuntimeException("Unable to get source sets for " + project.getPath(), e);
            }
        }
    }

    private static boolean hasKotlinPlugin(Project project) {
        for (Object plugin : project.getPlugins()) {
            String pluginClassName = plugin.getClass().getName();
            // Matches by package prefix, so any plugin class from the Kotlin Gradle plugin counts,
            // not only the JVM one.
            if (pluginClassName.startsWith("org.jetbrains.kotlin")) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasGroovyPlugin(Project project) {
        try {
            // Looked up by name so a Gradle distribution without this class yields false instead
            // of a linkage error.
            Class<?> groovyBasePlugin = Class.forName("org.gradle.api.plugins.GroovyBasePlugin");
            return project.getPlugins().hasPlugin(groovyBasePlugin.asSubclass(Plugin.class));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean hasScalaPlugin(Project project) {
        try {
            Class<?> scalaBasePlugin = Class.forName("org.gradle.api.plugins.scala.ScalaBasePlugin");
            return project.getPlugins().hasPlugin(scalaBasePlugin.asSubclass(Plugin.class));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns Kotlin source directories for the given source set via reflection,
     * since the Kotlin Gradle plugin types are not on our compile classpath.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> getKotlinSourceDirs(SourceSet sourceSet) {
        try {
            // Find the `kotlin` extension on the source set
            Object kotlinSourceSet = sourceSet.getExtensions().findByName("kotlin");
            if (kotlinSourceSet == null) {
                return Collections.emptyList();
            }

            // Called on the runtime class because the Kotlin types are not compiled against; any
            // failure gives an empty list, not an error.
            Method getSrcDirs = kotlinSourceSet.getClass().getMethod("getSrcDirs");
            Set<File> dirs = (Set<File>) getSrcDirs.invoke(kotlinSourceSet);
            return toPathList(dirs);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> getScalaSourceDirs(SourceSet sourceSet) {
        try {
            // Same principle as Kotlin. Find the `scala` extension on the source set
            Object scalaSourceSet = sourceSet.getExtensions().findByName("scala");
            if (scalaSourceSet == null) {
                return Collections.emptyList();
            }

            Method getSrcDirs = scalaSourceSet.getClass().getMethod("getSrcDirs");
            Set<File> dirs = (Set<File>) getSrcDirs.invoke(scalaSourceSet);
            return toPathList(dirs);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns Groovy source directories for the given source set via reflection.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> getGroovySourceDirs(SourceSet sourceSet) {
        try {
            // Find the `groovy` extension on the source set
            Object groovySourceSet = sourceSet.getExtensions().findByName("groovy");
            if (groovySourceSet == null) {
                return Collections.emptyList();
            }

            Method getSrcDirs = groovySourceSet.getClass().getMethod("getSrcDirs");
            Set<File> dirs = (Set<File>) getSrcDirs.invoke(groovySourceSet);
            return toPathList(dirs);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private static String getKotlinVersion(Project project) {
        try {
            Object kotlinExtension = project.getExtensions().findByName("kotlin");
            if (kotlinExtension == null) {
                return null;
            }
            // Reports the Kotlin extension's core libraries version; null when the extension is
            // absent or the call fails, and that null is written as is.
            Method getVersion = kotlinExtension.getClass().getMethod("getCoreLibrariesVersion");
            return (String) getVersion.invoke(kotlinExtension);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static String getJavaVersion(JavaCompile compileTask, boolean isSource) {
        try {
            // Prefer the release option when set
            Object release = compileTask.getOptions().getRelease().getOrNull();
            if (release != null) {
                return release.toString();
            }
        } catch (Throwable ignored) {
            // release option not available
        }
        // Fallback to source/targetCompatibility
        if (isSource) {
            return compileTask.getSourceCompatibility();
        } else {
            return compileTask.getTargetCompatibility();
        }
    }

    private static List<String> resolveClasspath(SourceSet sourceSet) {
        try {
            // Best effort, still can explode
            Set<File> files = sourceSet.getCompileClasspath().getFiles();
            List<String> paths = new ArrayList<>(files.size());
            for (File f : files) {
                paths.add(f.getAbsolutePath());
            }
            return paths;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private static List<String> outputClassesDirs(SourceSet sourceSet) {
        try {
            // Best effort, still can explode
            Set<File> dirs = sourceSet.getOutput().getClassesDirs().getFiles();
            List<String> paths = new ArrayList<>(dirs.size());
            for (File f : dirs) {
                paths.add(f.getAbsolutePath());
            }
            return paths;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Resolves the output directory for the metadata file.
     * Priority:
     *   1. {@code -Pmoderne.metadataOutputDirectory=/path} property
     *   2. Default: {@code rootProject.buildDir/moderne-metadata}
     */
    private static Path resolveOutputDir(Project project) {
        Object prop = project.findProperty(OUTPUT_DIR_PROPERTY);
        if (prop != null) {
            // A relative value resolves against the JVM's working directory, not the project
            // directory.
            return new File(prop.toString()).toPath();
        }
        // Use rootProject buildDir for consistent output location regardless of
        // which project's task triggers the write
        return project.getBuildDir().toPath().resolve("moderne-metadata");
    }

    /**
     * Writes a per-project metadata file as soon as that project's task completes.
     * Files are written into a {@code projects/} subdirectory, separate from
     * the aggregated metadata file written by the root task's {@code doLast()}.
     */
    private static void writePerProjectMetadata(Project project, Map<String, Object> metadata, Path outputDir) {
        try {
            Path projectsDir = outputDir.resolve("projects");
            Files.createDirectories(projectsDir);

            Map<String, Object> wrapper = new LinkedHashMap<>();
            // Same wrapper shape as the aggregated file, so one reader handles both; this file
            // always holds exactly one project.
            wrapper.put("formatVersion", 1);
            wrapper.put("gradleVersion", project.getGradle().getGradleVersion());
            wrapper.put("projects", Collections.singletonList(metadata));

            // For example ":app:core" becomes "_app_core" and then "app_core"; the root path ":"
            // becomes empty and is named "_root".
            String sanitized = project.getPath().replace(':', '_');
            if (sanitized.startsWith("_")) {
                sanitized = sanitized.substring(1);  // Remove the single leading underscore only
            }
            if (sanitized.isEmpty()) {
                sanitized = "_root";
            }

            Path tempFile = projectsDir.resolve(sanitized + ".json.tmp");
            Path targetFile = projectsDir.resolve(sanitized + ".json");

            // Writing to a temporary file and then moving it means readers see either the old file
            // or the complete new one, never a partial write.
            JsonWriter.writeTo(wrapper, tempFile);
            // A file system without atomic moves throws an IOException here, which is only logged
            // below.
            Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Non-fatal: the aggregated file will still be written by the root project task
            project.getLogger().warn("Moderne: Failed to write per-project metadata for " + project.getPath() + ": " + e.getMessage());
        }
    }

    /**
     * Writes the aggregated {@code gradle-metadata.json} file atomically.
     */
    private static void writeAggregatedMetadata(Project project, Map<String, Map<String, Object>> projectMetadata, Path outputDir) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("formatVersion", 1);
        root.put("gradleVersion", project.getGradle().getGradleVersion());
        // A snapshot of the values, in the order the project tasks finished.
        root.put("projects", new ArrayList<>(projectMetadata.values()));

        try {
            Files.createDirectories(outputDir);
            Path tempFile = outputDir.resolve("gradle-metadata.json.tmp");
            Path targetFile = outputDir.resolve("gradle-metadata.json");

            JsonWriter.writeTo(root, tempFile);
            Files.move(tempFile, targetFile,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Unlike the per-project files, failing to write the aggregated file fails the task.
            throw new UncheckedIOException("Failed to write gradle-metadata.json", e);
        }
    }

    private static List<String> toPathList(Set<File> files) {
        List<String> paths = new ArrayList<>(files.size());
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        return paths;
    }

    // Null or empty input is returned unchanged; "integrationTest" becomes "IntegrationTest".
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
