// Stand-in of the database client library's IniFiles: [Section] and Key=Value lines, kept in file order.
package com.jalleria.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IniFiles {
    private final Path path;
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

    public IniFiles(String path) {
        this.path = Paths.get(path);
    }

    /** Reads the file; a missing file reads as empty. */
    public void loadIni() throws IOException {
        if (!Files.exists(path)) return;
        String section = null;
        for (String line : Files.readAllLines(path)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) section = line.substring(1, line.length() - 1);
            else if (section != null && eq > 0) setValue(section, line.substring(0, eq), line.substring(eq + 1));
        }
    }

    /** The section names, in file order. */
    public Enumeration<String> elements() {
        return Collections.enumeration(sections.keySet());
    }

    public String getValue(String section, String key) {
        Map<String, String> keys = sections.get(section);
        return keys == null ? null : keys.get(key);
    }

    public void setValue(String section, String key, String value) {
        sections.computeIfAbsent(section, s -> new LinkedHashMap<>()).put(key, value);
    }

    public void remove(String section) {
        sections.remove(section);
    }

    public void writeIni(String file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
            lines.add("[" + section.getKey() + "]");
            section.getValue().forEach((key, value) -> lines.add(key + "=" + value));
        }
        Files.write(Paths.get(file), lines);
    }
}
