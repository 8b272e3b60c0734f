// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();

    FileConfiguration getConfig();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
