package io.moderne.gradle.metadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JsonWriterTest {

    @TempDir
    Path dir;

    @Test
    void writesIndentedJsonWithEscapesInInsertionOrder() throws Exception {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("z", "quote\" back\\ nl\n cr\r tab\t bell\u0007");
        value.put("a", List.of(1, true, TimeUnit.SECONDS));
        value.put("empty", new LinkedHashMap<>());
        value.put("none", new ArrayList<>());
        value.put("nested", Map.of("k", List.of(Map.of())));
        value.put("null", null);
        Path file = dir.resolve("out.json");
        Files.writeString(file, "a much longer earlier content than the new one will be, to be truncated");

        JsonWriter.writeTo(value, file);

        assertEquals("{\n"
                + "  \"z\": \"quote\\\" back\\\\ nl\\n cr\\r tab\\t bell\\u0007\",\n"
                + "  \"a\": [\n"
                + "    1,\n"
                + "    true,\n"
                + "    \"SECONDS\"\n"
                + "  ],\n"
                + "  \"empty\": {},\n"
                + "  \"none\": [],\n"
                + "  \"nested\": {\n"
                + "    \"k\": [\n"
                + "      {}\n"
                + "    ]\n"
                + "  },\n"
                + "  \"null\": null\n"
                + "}\n", Files.readString(file));
    }
}
