// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.loot;

import org.bukkit.NamespacedKey;

public interface LootTable {
    NamespacedKey getKey();
}
