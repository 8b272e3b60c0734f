package com.xzavier0722.mc.plugin.slimefun4.storage.controller;

import com.xzavier0722.mc.plugin.slimefun4.storage.util.LocationUtils;

import io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import me.mrCookieSlime.Slimefun.api.inventory.BlockMenu;
import me.mrCookieSlime.Slimefun.api.inventory.BlockMenuPreset;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Block data of placed Slimefun blocks, in memory, keyed by location: created when a registered
 * item's block is placed (with a menu when a preset is registered for its ID), removed when it is
 * broken; right-clicking a block with a menu opens that menu. Events another listener cancelled
 * are left alone.
 */
public final class BlockDataController implements Listener {

    private final Map<String, SlimefunBlockData> blocks = new ConcurrentHashMap<>();

    @Nullable
    public SlimefunBlockData getBlockDataFromCache(@Nonnull Location location) {
        return blocks.get(LocationUtils.getLocKey(location));
    }

    @Nonnull
    public SlimefunBlockData createBlock(@Nonnull Location location, @Nonnull String sfId) {
        BlockMenuPreset preset = Slimefun.getRegistry().getMenuPresets().get(sfId);
        SlimefunBlockData data = new SlimefunBlockData(preset == null ? null : new BlockMenu(preset, location.clone()));
        blocks.put(LocationUtils.getLocKey(location), data);
        return data;
    }

    public void removeBlock(@Nonnull Location location) {
        SlimefunBlockData data = blocks.remove(LocationUtils.getLocKey(location));
        if (data != null) {
            data.setPendingRemove(true);
        }
    }

    /** True while the block's data is not loaded or is being removed. */
    public boolean isInventoryMutationBlocked(@Nonnull Location location) {
        SlimefunBlockData data = getBlockDataFromCache(location);
        return data != null && (!data.isDataLoaded() || data.isPendingRemove());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        SlimefunItem item = SlimefunItem.getByItem(event.getItemInHand());
        if (item != null) {
            createBlock(event.getBlockPlaced().getLocation(), item.getId());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        removeBlock(event.getBlock().getLocation());
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        SlimefunBlockData data = block == null || event.getAction() != Action.RIGHT_CLICK_BLOCK ? null : getBlockDataFromCache(block.getLocation());
        if (data != null && data.getBlockMenu() != null && !isInventoryMutationBlocked(block.getLocation())) {
            event.getPlayer().openInventory(data.getBlockMenu().toInventory());
        }
    }
}
