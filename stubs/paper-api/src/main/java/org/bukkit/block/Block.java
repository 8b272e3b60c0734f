// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    BlockData getBlockData();

    BlockState getState();

    BlockState getState(boolean useSnapshot);
}
