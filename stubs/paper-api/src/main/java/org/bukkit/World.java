// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    UUID getUID();

    String getName();

    int getMinHeight();

    int getMaxHeight();

    boolean isChunkLoaded(int x, int z);

    Block getBlockAt(int x, int y, int z);

    Item dropItem(Location location, ItemStack item);
}
