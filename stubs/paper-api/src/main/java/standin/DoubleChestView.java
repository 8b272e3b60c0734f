// Stand-in of the server (part of the in-memory host), not the real server.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** The 54-slot view over the two halves of a double chest: left slots first. */
final class DoubleChestView implements Inventory {
    private final Inventory left;
    private final Inventory right;

    DoubleChestView(Inventory left, Inventory right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public int getSize() { return left.getSize() + right.getSize(); }

    @Override
    public ItemStack getItem(int index) { return index < left.getSize() ? left.getItem(index) : right.getItem(index - left.getSize()); }

    @Override
    public void setItem(int index, ItemStack item) {
        if (index < left.getSize()) left.setItem(index, item);
        else right.setItem(index - left.getSize(), item);
    }

    @Override
    public ItemStack[] getStorageContents() { return StandInInventory.contents(this, getSize()); }

    @Override
    public List<HumanEntity> getViewers() {
        List<HumanEntity> viewers = new ArrayList<>(left.getViewers());
        viewers.addAll(right.getViewers());
        return viewers;
    }

    @Override
    public Location getLocation() { return left.getLocation(); }

    /**
     * This gives null, while on a real server a double chest's inventory has the DoubleChest as
     * its holder.
     */
    @Override
    public InventoryHolder getHolder() { return null; }

    @Override
    public InventoryHolder getHolder(boolean useSnapshot) { return null; }

    @Override
    public boolean equals(Object other) { return other instanceof DoubleChestView view && view.left == left && view.right == right; }

    @Override
    public int hashCode() { return System.identityHashCode(left) * 31 + System.identityHashCode(right); }
}
