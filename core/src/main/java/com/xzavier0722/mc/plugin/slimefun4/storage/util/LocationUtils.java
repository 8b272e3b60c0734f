package com.xzavier0722.mc.plugin.slimefun4.storage.util;

import javax.annotation.Nonnull;

import org.bukkit.Location;

/**
 * Block storage keys.
 */
public final class LocationUtils {

    private LocationUtils() {}

    /** One key per world and block position, such as "world;1:64:-3". */
    @Nonnull
    public static String getLocKey(@Nonnull Location location) {
        return location.getWorld().getName() + ";" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }
}
