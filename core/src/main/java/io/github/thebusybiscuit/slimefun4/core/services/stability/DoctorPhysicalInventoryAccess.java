package io.github.thebusybiscuit.slimefun4.core.services.stability;

import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.loot.Lootable;

/**
 * The physical inventory of one block: a chest half's own slots, never the double-chest view.
 */
final class DoctorPhysicalInventoryAccess {

    private DoctorPhysicalInventoryAccess() {}

    static boolean hasAttachedLootTable(Container container) {
        return container instanceof Lootable lootable && lootable.getLootTable() != null;
    }

    /** Null for a state that is not a container. */
    static Inventory getInventory(BlockState state) {
        if (state instanceof Chest chest) {
            return chest.getBlockInventory();
        }
        return state instanceof Container container ? container.getInventory() : null;
    }
}
