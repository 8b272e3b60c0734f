// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {
    PlayerInventory getInventory();

    void openInventory(Inventory inventory);
}
