// Stand-in of the server (part of the in-memory host), not the real server.
package standin;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.Lootable;

/** A barrel or hopper with its live inventory, lock, data container and loot table. */
public class StandInContainer implements Container, Lootable {
    final StandInBlock block;
    final Material type;
    final StandInInventory inventory;
    private final StandInDataContainer data = new StandInDataContainer();
    private LootTable lootTable;
    private boolean locked;

    StandInContainer(StandInBlock block, int size) {
        this.block = block;
        this.type = block.getType();
        this.inventory = new StandInInventory(this, size);
    }

    public void setLocked(boolean locked) { this.locked = locked; }

    void unpair() {}

    @Override
    public boolean isLocked() { return locked; }

    @Override
    public Inventory getInventory() { return inventory; }

    @Override
    public StandInDataContainer getPersistentDataContainer() { return data; }

    @Override
    public LootTable getLootTable() { return lootTable; }

    @Override
    public void setLootTable(LootTable table) { lootTable = table; }

    @Override
    public Material getType() { return type; }

    @Override
    public Block getBlock() { return block; }

    @Override
    public Location getLocation() { return block.getLocation(); }

    @Override
    public BlockData getBlockData() { return new StandInBlock.SimpleData("minecraft:" + type.name().toLowerCase(Locale.ROOT)); }

    @Override
    public boolean isPlaced() { return block.holds(this); }

    /** A chest half: single until paired with a neighbour, then its inventory is the double view. */
    public static final class ChestState extends StandInContainer implements org.bukkit.block.Chest {
        private ChestState partner;
        private boolean left;

        ChestState(StandInBlock block, int size) {
            super(block, size);
        }

        /** Joins two chest halves into one double chest; this one becomes the left half. */
        public void pairWith(ChestState right) {
            partner = right;
            left = true;
            right.partner = this;
            right.left = false;
        }

        @Override
        void unpair() {
            if (partner != null) partner.partner = null;
            partner = null;
        }

        @Override
        public Inventory getBlockInventory() { return inventory; }

        @Override
        public Inventory getInventory() {
            if (partner == null) return inventory;
            return left ? new DoubleChestView(inventory, partner.inventory) : new DoubleChestView(partner.inventory, inventory);
        }

        @Override
        public BlockData getBlockData() {
            Chest.Type chestType = partner == null ? Chest.Type.SINGLE : left ? Chest.Type.LEFT : Chest.Type.RIGHT;
            // Only the type property is written, while real chest data also carries facing and
            // waterlogged.
            String text = "minecraft:" + type.name().toLowerCase(Locale.ROOT) + "[type=" + chestType.name().toLowerCase(Locale.ROOT) + "]";
            return new ChestData(text, chestType);
        }
    }

    record ChestData(String getAsString, Chest.Type getType) implements Chest {
    }
}
