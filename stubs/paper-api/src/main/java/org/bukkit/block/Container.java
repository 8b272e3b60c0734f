// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.persistence.PersistentDataHolder;

public interface Container extends BlockState, InventoryHolder, PersistentDataHolder {
    boolean isLocked();
}
