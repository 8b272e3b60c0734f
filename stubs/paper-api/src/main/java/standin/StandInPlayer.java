// Stand-in of the server (part of the in-memory host), not the real server.
package standin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A connected player: a position and facing, an inventory, permissions and the messages received as plain text. */
public final class StandInPlayer implements Player {
    private final UUID uuid = UUID.randomUUID();
    private final String name;
    private final PlayerStorage inventory = new PlayerStorage();
    private final Set<String> permissions = new HashSet<>();
    private final MessageLog log = new MessageLog();
    private Location location;
    private BlockFace facing = BlockFace.EAST;
    private boolean op;
    private boolean online = true;
    private StandInInventory open;

    StandInPlayer(String name, Location location, boolean op) {
        this.name = name;
        this.location = location;
        this.op = op;
    }

    public void setOp(boolean op) { this.op = op; }

    public void addPermission(String node) { permissions.add(node); }

    public void teleport(Location location, BlockFace facing) {
        this.location = location.clone();
        this.facing = facing;
    }

    void echoTo(Consumer<String> echo) { log.echo = echo; }

    /** The messages received since the last call, as plain text. */
    public List<String> takeMessages() { return log.take(); }

    @Override
    public void sendMessage(Component message) { log.add(message); }

    /** Places the stack's material at the block and fires the place event. */
    public void placeBlock(Block block, ItemStack inHand) {
        ((StandInBlock) block).setType(inHand.getType());
        // Stays placed even if the event is cancelled; Paper reverts a cancelled placement.
        Bukkit.getPluginManager().callEvent(new BlockPlaceEvent(block, inHand.clone(), this));
    }

    /** Fires the break event, then removes the block. */
    public void breakBlock(Block block) {
        // Becomes air even if the event is cancelled; Paper keeps a cancelled break's block.
        Bukkit.getPluginManager().callEvent(new BlockBreakEvent(block, this));
        ((StandInBlock) block).setType(org.bukkit.Material.AIR);
    }

    /** Fires the interact event, then opens a container's inventory as the game does. */
    public void rightClick(Block block) {
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, block));
        // Opens even if listeners deny block use; Paper then does not open it.
        if (block.getState() instanceof Container container) openInventory(container.getInventory());
    }

    public Item dropItem(ItemStack stack) { return location.getWorld().dropItem(location, stack); }

    @Override
    public void openInventory(Inventory target) {
        InventoryOpenEvent event = new InventoryOpenEvent(this, target);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        closeInventory();
        if (target instanceof StandInInventory inventory) {
            open = inventory;
            open.viewers.add(this);
        }
    }

    public void closeInventory() {
        if (open != null) open.viewers.remove(this);
        open = null;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        // Steps whole blocks from the feet along the facing; Paper ray-traces from the eyes along
        // the look direction.
        for (int step = 1; step <= maxDistance; step++) {
            Block block = location.getWorld().getBlockAt(location.getBlockX() + facing.getModX() * step,
                    location.getBlockY() + facing.getModY() * step, location.getBlockZ() + facing.getModZ() * step);
            if (!block.getType().isAir()) return block;
        }
        return null;
    }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOp() { return op; }

    /**
     * Paper instead grants by each node's declared default, so ops may lack default-false nodes
     * and anyone holds default-true ones.
     */
    @Override
    public boolean hasPermission(String node) { return op || permissions.contains(node); }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public boolean isValid() { return online; }

    @Override
    public void remove() { online = false; }

    /** 36 storage slots (0-8 the hotbar, slot 0 held), four armour slots and the off hand at 40. */
    static final class PlayerStorage extends StandInInventory implements PlayerInventory {
        private static final int OFF_HAND = 40;

        PlayerStorage() { super(null, 41); }

        @Override
        public ItemStack[] getStorageContents() { return contents(this, 36); }

        @Override
        public ItemStack getItemInMainHand() { return orAir(getItem(getHeldItemSlot())); }

        @Override
        public void setItemInMainHand(ItemStack item) { setItem(getHeldItemSlot(), item); }

        /**
         * Always 0; Paper returns the selected hotbar slot, 0 to 8.
         */
        @Override
        public int getHeldItemSlot() { return 0; }

        @Override
        public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }

        @Override
        public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }

        private static ItemStack orAir(ItemStack stack) { return stack == null ? new ItemStack(org.bukkit.Material.AIR) : stack; }
    }
}
