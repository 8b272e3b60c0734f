// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @SuppressWarnings("unchecked")
    public void load(Reader reader) {
        Object loaded = new Yaml().load(reader);
        root.clear();
        // A top level that is not a map leaves the configuration empty with no error, whereas the
        // real class throws InvalidConfigurationException.
        if (loaded instanceof Map<?, ?> map) root.putAll((Map<String, Object>) map);
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return root.isEmpty() ? "" : new Yaml(options).dump(root);
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        config.load(reader);
        return config;
    }

    /** A missing or unreadable file gives an empty configuration, as the host does. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.isFile()) config.load(new StringReader(Files.readString(file.toPath())));
        } catch (IOException | RuntimeException exception) {
            Logger.getLogger("YamlConfiguration").warning("Cannot load " + file + ": " + exception.getMessage());
        }
        return config;
    }
}
