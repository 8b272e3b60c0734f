// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getStorageContents();

    List<HumanEntity> getViewers();

    Location getLocation();

    InventoryHolder getHolder();

    InventoryHolder getHolder(boolean useSnapshot);
}
