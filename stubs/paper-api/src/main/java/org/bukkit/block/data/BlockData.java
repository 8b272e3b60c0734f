// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();

    String getAsString();
}
