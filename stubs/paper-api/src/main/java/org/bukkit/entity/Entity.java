// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean isValid();

    void remove();
}
