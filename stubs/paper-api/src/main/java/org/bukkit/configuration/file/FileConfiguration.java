// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Nested maps addressed by dotted paths, with optional defaults. */
public abstract class FileConfiguration {
    protected final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    public Object get(String path) {
        Object value = root;
        for (String part : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public boolean contains(String path) { return get(path) != null; }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path, int fallback) { return get(path) instanceof Number number ? number.intValue() : fallback; }

    public int getInt(String path) { return getInt(path, 0); }

    public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean value ? value : fallback; }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        // Every entry, null included, becomes text here, whereas the real class keeps only strings
        // and primitive wrappers.
        if (get(path) instanceof List<?> list) list.forEach(entry -> result.add(String.valueOf(entry)));
        return result;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            section = (Map<String, Object>) section.compute(parts[i],
                    (key, old) -> old instanceof Map<?, ?> ? old : new LinkedHashMap<String, Object>());
        }
        if (value == null) section.remove(parts[parts.length - 1]);
        else section.put(parts[parts.length - 1], value);
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        // Missing parent folders make this throw, whereas the real class creates them before
        // writing.
        java.nio.file.Files.writeString(file.toPath(), saveToString());
    }
}
