// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();
}
