// Stand-in of the server (part of the in-memory host), not the real server.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A live inventory: slots hold copies, so only setItem changes them. */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, int size) {
        this.holder = holder;
        this.items = new ItemStack[size];
    }

    @Override
    public int getSize() { return items.length; }

    @Override
    public ItemStack getItem(int index) { return items[index] == null ? null : items[index].clone(); }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public ItemStack[] getStorageContents() { return contents(this, getSize()); }

    /** Copies of the first slots of an inventory, null where empty. */
    static ItemStack[] contents(Inventory inventory, int slots) {
        ItemStack[] contents = new ItemStack[slots];
        for (int slot = 0; slot < slots; slot++) contents[slot] = inventory.getItem(slot);
        return contents;
    }

    @Override
    public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

    @Override
    public Location getLocation() { return holder instanceof BlockState state ? state.getLocation() : null; }

    @Override
    public InventoryHolder getHolder() { return holder; }

    @Override
    public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
}
