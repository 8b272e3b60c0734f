// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.block.data;

public interface BlockData {
    String getAsString();
}
