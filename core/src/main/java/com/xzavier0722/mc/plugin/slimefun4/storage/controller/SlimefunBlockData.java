package com.xzavier0722.mc.plugin.slimefun4.storage.controller;

import javax.annotation.Nullable;

import me.mrCookieSlime.Slimefun.api.inventory.BlockMenu;

/**
 * The data of one placed Slimefun block: for machines, its menu.
 */
public final class SlimefunBlockData {

    private final BlockMenu blockMenu;
    private volatile boolean pendingRemove;

    SlimefunBlockData(@Nullable BlockMenu blockMenu) {
        this.blockMenu = blockMenu;
    }

    @Nullable
    public BlockMenu getBlockMenu() {
        return blockMenu;
    }

    /** Block data is kept in memory, so it is loaded as soon as it exists. */
    public boolean isDataLoaded() {
        return true;
    }

    public boolean isPendingRemove() {
        return pendingRemove;
    }

    void setPendingRemove(boolean pendingRemove) {
        this.pendingRemove = pendingRemove;
    }
}
