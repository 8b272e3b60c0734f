/*
 * Tells whether a location holds a placed Slimefun block by asking the plugin's block data
 * controller for the cached entry at that location, so only blocks already in the in-memory cache
 * count.
 */
package com.xzavier0722.mc.plugin.slimefun4.storage.util;

import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import javax.annotation.Nonnull;

import org.bukkit.Location;

/**
 * Lookups in the block data cache.
 */
public final class StorageCacheUtils {

    private StorageCacheUtils() {}

    public static boolean hasSlimefunBlock(@Nonnull Location location) {
        return Slimefun.getBlockDataController().getBlockDataFromCache(location) != null;
    }
}
