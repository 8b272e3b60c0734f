package com.xzavier0722.mc.plugin.slimefun4.storage.controller;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import me.mrCookieSlime.Slimefun.api.inventory.BlockMenu;

import org.bukkit.Location;

/**
 * The data of one placed Slimefun block: its item ID and, for machines, its menu.
 */
public final class SlimefunBlockData {

    private final Location location;
    private final String sfId;
    private final BlockMenu blockMenu;
    private volatile boolean dataLoaded = true;
    private volatile boolean pendingRemove;

    SlimefunBlockData(@Nonnull Location location, @Nonnull String sfId, @Nullable BlockMenu blockMenu) {
        this.location = location;
        this.sfId = sfId;
        this.blockMenu = blockMenu;
    }

    @Nonnull
    public Location getLocation() {
        return location.clone();
    }

    @Nonnull
    public String getSfId() {
        return sfId;
    }

    @Nullable
    public BlockMenu getBlockMenu() {
        return blockMenu;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public boolean isPendingRemove() {
        return pendingRemove;
    }

    void setPendingRemove(boolean pendingRemove) {
        this.pendingRemove = pendingRemove;
    }
}
