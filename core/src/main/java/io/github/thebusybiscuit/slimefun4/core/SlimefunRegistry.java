/*
 * Both getters hand out the live maps, so registration and every lookup share one state:
 * SlimefunItem.register adds items through getSlimefunItemIds, and BlockDataController reads menu
 * presets by item ID.
 */
package io.github.thebusybiscuit.slimefun4.core;

import io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import me.mrCookieSlime.Slimefun.api.inventory.BlockMenuPreset;

/**
 * The registered items by ID, in registration order, and the machine menu presets by item ID.
 */
public final class SlimefunRegistry {

    /**
     * A LinkedHashMap keeps insertion order, so getAllSlimefunItems lists items in the order their
     * IDs were first put; putting an existing ID again replaces the item but keeps its position.
     */
    private final Map<String, SlimefunItem> items = new LinkedHashMap<>();
    private final Map<String, BlockMenuPreset> menuPresets = new HashMap<>();

    @Nonnull
    public List<SlimefunItem> getAllSlimefunItems() {
        // List.copyOf gives an unmodifiable snapshot that later registrations do not change.
        return List.copyOf(items.values());
    }

    @Nonnull
    public Map<String, SlimefunItem> getSlimefunItemIds() {
        // The live map, not a copy; a later put with the same ID replaces the earlier item.
        return items;
    }

    @Nonnull
    public Map<String, BlockMenuPreset> getMenuPresets() {
        return menuPresets;
    }
}
