// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /**
     * Replaces any earlier server, whereas the real class throws UnsupportedOperationException
     * when one is already set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static Inventory createInventory(InventoryHolder holder, int size) { return server.createInventory(holder, size); }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
}
