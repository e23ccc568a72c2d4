// Stand-in for the Gradle host: Debian's Gradle 4.4.1 can't run the plugin, so this start does
// Gradle's part with Gradle 8.11.1's ProjectBuilder. It builds the projects, applies MetadataPlugin
// to the root first (as an init script would), then each project's plugins, prints each
// moderneMetadata task's dependencies, runs those tasks' actions (the root's last), and prints the
// files written. Compile tasks are not run.
//
// java --add-opens java.base/java.lang=ALL-UNNAMED -cp 'target/lib/*' stubs/GradleHost.java \
//     DIR ':=java' ':app:core=java' ':docs=' [-Pmoderne.metadataOutputDirectory=OUT]

import io.moderne.gradle.metadata.MetadataPlugin;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

public class GradleHost {

    public static void main(String[] args) throws Exception {
        File rootDir = new File(args[0]).getAbsoluteFile();
        Map<String, String> properties = new LinkedHashMap<>();
        Map<String, String> pluginsByPath = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("-P")) {
                String[] kv = args[i].substring(2).split("=", 2);
                properties.put(kv[0], kv[1]);
            } else {
                String[] kv = args[i].split("=", 2);
                pluginsByPath.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }

        Project root = ProjectBuilder.builder().withProjectDir(rootDir).withName(rootDir.getName()).build();
        // A subproject's dir is its path under the root dir; as with settings' include, ":app:core"
        // also makes ":app".
        for (String path : pluginsByPath.keySet()) {
            Project parent = root;
            for (String name : path.substring(1).split(":")) {
                if (name.isEmpty()) {
                    continue;
                }
                Project child = parent.findProject(name);
                if (child == null) {
                    child = ProjectBuilder.builder().withParent(parent).withName(name)
                            .withProjectDir(new File(parent.getProjectDir(), name)).build();
                }
                parent = child;
            }
        }

        root.getPluginManager().apply(MetadataPlugin.class);
        pluginsByPath.forEach((path, ids) -> {
            for (String id : ids.split(",")) {
                if (!id.isEmpty()) {
                    root.project(path).getPluginManager().apply(id);
                }
            }
        });
        properties.forEach((name, value) -> root.getExtensions().getExtraProperties().set(name, value));

        List<Task> tasks = new ArrayList<>();
        for (Project project : root.getAllprojects()) {
            Task task = project.getTasks().findByName("moderneMetadata");
            if (task != null && project != root) {
                tasks.add(task);
            }
        }
        tasks.add(root.getTasks().getByName("moderneMetadata"));

        for (Task task : tasks) {
            TreeSet<String> dependencies = new TreeSet<>();
            for (Task dependency : task.getTaskDependencies().getDependencies(task)) {
                dependencies.add(dependency.getPath());
            }
            System.out.println(task.getPath() + " depends on " + dependencies);
        }
        for (Task task : tasks) {
            task.getActions().forEach(action -> action.execute(task));
        }

        String outputDir = properties.get("moderne.metadataOutputDirectory");
        Path out = outputDir != null ? Path.of(outputDir)
                : root.getLayout().getBuildDirectory().dir("moderne-metadata").get().getAsFile().toPath();
        try (Stream<Path> files = Files.walk(out)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> System.out.println("wrote " + file.toAbsolutePath()));
        }
        // A JVM that used ProjectBuilder may not end by itself.
        System.exit(0);
    }
}
