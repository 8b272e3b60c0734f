// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Chest extends BlockData {
    enum Type { SINGLE, LEFT, RIGHT }

    Type getType();
}
