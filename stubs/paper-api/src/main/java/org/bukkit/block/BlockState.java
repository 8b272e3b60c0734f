// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Material getType();

    Block getBlock();

    Location getLocation();

    BlockData getBlockData();

    boolean isPlaced();
}
