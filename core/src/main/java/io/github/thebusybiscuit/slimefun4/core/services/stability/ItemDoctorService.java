/*
 * Holds one live identity monitor and its source access, and routes Bukkit events to them.
 * Inventory opens and item spawns go through the source access, while chunk unloads invalidate the
 * monitor directly. The source access gets the scheduler and the block data controller as method
 * references to static Slimefun getters rather than as values.
 */
package io.github.thebusybiscuit.slimefun4.core.services.stability;

import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Owns the read-only live identity monitor and feeds it inventory opens, item spawns and chunk
 * unloads.
 */
public final class ItemDoctorService implements Listener {

    private final Slimefun plugin;
    private final LiveItemIdentityMonitor monitor = new LiveItemIdentityMonitor();
    private final LiveItemIdentitySourceAccess sources =
            new LiveItemIdentitySourceAccess(monitor, Slimefun::getSchedulerService, Slimefun::getBlockDataController);

    public ItemDoctorService(@Nonnull Slimefun plugin) {
        this.plugin = plugin;
    }

    @Nonnull
    public LiveItemIdentityMonitor getLiveIdentityMonitor() {
        return monitor;
    }

    /** Starts the monitor with the slots per slice and the extra sources set in config.yml. */
    public boolean startLiveIdentityMonitor() {
        FileConfiguration config = plugin.getConfig();
        String path = "item-doctor.live-monitor.";
        // If all three switches are off, the empty set is passed on as is.
        Set<LiveItemIdentityMonitor.Source> enabled = EnumSet.noneOf(LiveItemIdentityMonitor.Source.class);
        if (config.getBoolean(path + "sources.accessed-containers", true)) {
            enabled.add(LiveItemIdentityMonitor.Source.ACCESSED_CONTAINER);
        }
        if (config.getBoolean(path + "sources.dropped-items", true)) {
            enabled.add(LiveItemIdentityMonitor.Source.DROPPED_ITEM);
        }
        if (config.getBoolean(path + "sources.machine-menus", true)) {
            enabled.add(LiveItemIdentityMonitor.Source.MACHINE_MENU);
        }
        return monitor.start(config.getInt(path + "slots-per-slice", 4), enabled);
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        sources.opened(event);
    }

    @EventHandler
    public void onItemSpawn(ItemSpawnEvent event) {
        sources.spawned(event.getEntity());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // The world and chunk coordinates come from the unloading chunk, so only that chunk's
        // entries are invalidated.
        monitor.invalidateChunk(event.getWorld(), event.getChunk().getX(), event.getChunk().getZ());
    }
}
