/*
 * Writes a tree of maps, lists, strings, numbers, booleans and nulls to a UTF-8 file as indented
 * JSON. writeTo opens the file and hands the root to write, which picks a form by runtime type.
 * For maps and lists, write recurses through writeMap and writeList, adding one indent level per
 * nesting level, and each level is two spaces.
 */
package io.moderne.gradle.metadata;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON writer that produces human-readable output.
 * Keys are written in insertion order (use LinkedHashMap for deterministic output).
 */
final class JsonWriter {

    private JsonWriter() {
    }

    static void writeTo(Object value, Path file) throws IOException {
        // Try-with-resources flushes and closes the writer even if writing fails, and the file
        // ends with a single newline.
        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            write(writer, value, 0);
            writer.write('\n');
        }
    }

    @SuppressWarnings("unchecked")
    private static void write(Writer w, Object value, int indent) throws IOException {
        if (value == null) {
            w.write("null");
        } else if (value instanceof String) {
            writeString(w, (String) value);
        } else if (value instanceof Number || value instanceof Boolean) {
            w.write(value.toString());
        } else if (value instanceof Map) {
            // Keys are cast to String without a check, so a map with a key of another type fails
            // with a ClassCastException while it is being written.
            writeMap(w, (Map<String, Object>) value, indent);
        } else if (value instanceof List) {
            writeList(w, (List<Object>) value, indent);
        } else {
            // Any other type is written as its toString() text in quotes.
            writeString(w, value.toString());
        }
    }

    private static void writeString(Writer w, String s) throws IOException {
        w.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    w.write("\\\"");
                    break;
                case '\\':
                    w.write("\\\\");
                    break;
                case '\n':
                    w.write("\\n");
                    break;
                case '\r':
                    w.write("\\r");
                    break;
                case '\t':
                    w.write("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        w.write(String.format("\\u%04x", (int) c));
                    } else {
                        w.write(c);
                    }
            }
        }
        w.write('"');
    }

    private static void writeMap(Writer w, Map<String, Object> map, int indent) throws IOException {
        // An empty map is written as {} on a single line. Otherwise each entry goes on its own
        // line, one level deeper than the braces.
        if (map.isEmpty()) {
            w.write("{}");
            return;
        }
        w.write("{\n");
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            writeIndent(w, indent + 1);
            writeString(w, entry.getKey());
            w.write(": ");
            write(w, entry.getValue(), indent + 1);
            // A comma follows every entry except the last, because JSON forbids trailing commas. A
            // map {a=1} at indent 0 is written as {, then "a": 1 indented two spaces, then }.
            if (it.hasNext()) {
                w.write(',');
            }
            w.write('\n');
        }
        writeIndent(w, indent);
        w.write('}');
    }

    private static void writeList(Writer w, List<Object> list, int indent) throws IOException {
        if (list.isEmpty()) {
            w.write("[]");
            return;
        }
        w.write("[\n");
        Iterator<Object> it = list.iterator();
        while (it.hasNext()) {
            writeIndent(w, indent + 1);
            write(w, it.next(), indent + 1);
            if (it.hasNext()) {
                w.write(',');
            }
            w.write('\n');
        }
        // The closing bracket returns to the caller's indent, so it lines up with the line where
        // the list started.
        writeIndent(w, indent);
        w.write(']');
    }

    private static void writeIndent(Writer w, int level) throws IOException {
        for (int i = 0; i < level; i++) {
            w.write("  ");
        }
    }
}
