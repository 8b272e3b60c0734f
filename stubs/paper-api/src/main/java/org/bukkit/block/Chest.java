// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.loot.Lootable;

public interface Chest extends Container, Lootable {
    /** This half's own inventory; {@link #getInventory()} is the double view when paired. */
    Inventory getBlockInventory();
}
