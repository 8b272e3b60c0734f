/*
 * Ties a placed machine's location to one inventory sized by its preset. The menu itself is the
 * inventory's holder, so code holding the inventory can reach the menu through getHolder.
 */
package me.mrCookieSlime.Slimefun.api.inventory;

import javax.annotation.Nonnull;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * The menu of one placed machine: the holder of its own inventory.
 */
public final class BlockMenu implements InventoryHolder {

    private final BlockMenuPreset preset;
    private final Location location;
    private final Inventory inventory;

    public BlockMenu(@Nonnull BlockMenuPreset preset, @Nonnull Location location) {
        this.preset = preset;
        this.location = location;
        // Bukkit.createInventory needs a multiple of nine here, so the preset size must be one.
        this.inventory = Bukkit.createInventory(this, preset.getSize());
    }

    @Nonnull
    public Location getLocation() {
        // Cloned so that callers cannot move the stored location.
        return location.clone();
    }

    @Nonnull
    public BlockMenuPreset getPreset() {
        return preset;
    }

    @Nonnull
    public Inventory toInventory() {
        // Returns the same object as getInventory.
        return inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
