package io.github.thebusybiscuit.slimefun4.core.services;

import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-item crafting restrictions kept in CraftingRestrictions.yml in the data folder: the global
 * switch and the IDs whose crafting is disabled.
 */
public final class CraftingRestrictionService {

    private static final String FILE = "CraftingRestrictions.yml";

    private final Slimefun plugin;
    private final File file;
    private final YamlConfiguration config;

    public CraftingRestrictionService(@Nonnull Slimefun plugin) {
        this.plugin = plugin;
        plugin.saveResource(FILE, false);
        file = new File(plugin.getDataFolder(), FILE);
        config = YamlConfiguration.loadConfiguration(file);
    }

    /** The global switch; per-item states only apply while it is on. */
    public boolean isEnabled() {
        return config.getBoolean("enabled", false);
    }

    public boolean isBlocked(@Nonnull String id) {
        return config.getStringList("disabled-items").contains(id);
    }

    /** Updates and saves the file; false (and the old state kept) when the save fails. */
    public boolean setCraftingEnabled(@Nonnull String id, boolean enabled) {
        List<String> previous = config.getStringList("disabled-items");
        List<String> disabled = config.getStringList("disabled-items");
        disabled.remove(id);
        if (!enabled) {
            disabled.add(id);
        }
        config.set("disabled-items", disabled);
        try {
            config.save(file);
            return true;
        } catch (IOException exception) {
            config.set("disabled-items", previous);
            plugin.getLogger().severe("Could not save " + FILE + ": " + exception.getMessage());
            return false;
        }
    }
}
