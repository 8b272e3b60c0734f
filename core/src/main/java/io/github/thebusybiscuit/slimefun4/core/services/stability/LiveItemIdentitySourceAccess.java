/*
 * Turns inventory opens and item spawns into observation targets for the monitor, covering dropped
 * item entities, placed vanilla containers and machine menus. opened drops the event unless the
 * player, and any block location involved, is owned by the current region and its chunk is loaded,
 * then confirms the opened inventory is really that block's own inventory before offering a
 * target. Each target record captures the objects it was built from, and its isCurrent re-checks
 * them against the live world and block data so a stale target can be told apart. Locations are
 * cloned on capture, so targets never share a Location object with the event.
 */
package io.github.thebusybiscuit.slimefun4.core.services.stability;

import com.xzavier0722.mc.plugin.slimefun4.storage.controller.BlockDataController;
import com.xzavier0722.mc.plugin.slimefun4.storage.controller.SlimefunBlockData;

import io.github.thebusybiscuit.slimefun4.core.services.scheduling.SlimefunScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import me.mrCookieSlime.Slimefun.api.inventory.BlockMenu;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class LiveItemIdentitySourceAccess {
    /**
     * Inventories with fewer than one or more than 54 slots (six rows of nine) are never offered.
     */
    private static final int MAX_INVENTORY_SLOTS = 54;

    private final LiveItemIdentityMonitor monitor;
    private final Supplier<SlimefunScheduler> schedulers;
    private final Supplier<BlockDataController> controllers;

    LiveItemIdentitySourceAccess(
            LiveItemIdentityMonitor monitor,
            Supplier<SlimefunScheduler> schedulers,
            Supplier<BlockDataController> controllers) {
        this.monitor = monitor;
        this.schedulers = schedulers;
        this.controllers = controllers;
    }

    /**
     * Machine menus are handled first, and only when MACHINE_MENU is accepted; other holders are
     * tried as placed containers when ACCESSED_CONTAINER is accepted. If neither source is
     * accepted, the event is ignored before the scheduler is fetched.
     */
    void opened(InventoryOpenEvent event) {
        if (event.isCancelled()
                || (!monitor.accepts(LiveItemIdentityMonitor.Source.ACCESSED_CONTAINER)
                        && !monitor.accepts(LiveItemIdentityMonitor.Source.MACHINE_MENU))) {
            return;
        }
        try {
            SlimefunScheduler scheduler = schedulers.get();
            // The player must belong to the current region before any of its inventory or world
            // state is read.
            if (!scheduler.isOwnedByCurrentRegion(event.getPlayer())) {
                return;
            }
            Inventory inventory = event.getInventory();
            // Inventories with no location skip this check; located ones must be region-owned and
            // in a loaded chunk.
            Location inventoryLocation = copyLocation(inventory.getLocation());
            if (inventoryLocation != null && !ownedAndLoaded(scheduler, inventoryLocation)) {
                return;
            }
            InventoryHolder holder = inventory.getHolder(false);
            if (holder instanceof BlockMenu menu
                    && monitor.accepts(LiveItemIdentityMonitor.Source.MACHINE_MENU)) {
                Location location = copyLocation(menu.getLocation());
                if (!ownedAndLoaded(scheduler, location)) {
                    return;
                }
                BlockDataController controller = controllers.get();
                SlimefunBlockData data = controller.getBlockDataFromCache(location);
                // The cached block data must be the live, loaded entry that binds this exact menu
                // to this exact inventory, compared by reference, and the controller must not be
                // blocking inventory changes at that location.
                if (data == null
                        || !data.isDataLoaded()
                        || data.isPendingRemove()
                        || data.getBlockMenu() != menu
                        || menu.toInventory() != inventory
                        || controller.isInventoryMutationBlocked(location)) {
                    return;
                }
                int physicalSize = inventory.getSize();
                if (physicalSize < 1 || physicalSize > MAX_INVENTORY_SLOTS) {
                    return;
                }
                // Only slots outside the preset are observed. For example, a 9-slot menu with
                // presets {0, 1, 2} yields [3, 4, 5, 6, 7, 8], so the target has size 6 and its
                // index 0 reads physical slot 3.
                List<Integer> slots = new ArrayList<>();
                Set<Integer> presetSlots = menu.getPreset().getPresetSlots();
                for (int slot = 0; slot < physicalSize; slot++) {
                    if (!presetSlots.contains(slot)) {
                        slots.add(slot);
                    }
                }
                // A menu whose every slot is a preset offers nothing.
                if (!slots.isEmpty()) {
                    monitor.offer(
                            new MachineTarget(location, controller, data, menu, inventory, physicalSize, List.copyOf(slots)));
                }
                return;
            }
            if (!(holder instanceof Container container)
                    || !monitor.accepts(LiveItemIdentityMonitor.Source.ACCESSED_CONTAINER)) {
                return;
            }
            Location location = copyLocation(container.getLocation());
            // Containers that are not placed, or that still have a loot table attached, are
            // skipped.
            if (!ownedAndLoaded(scheduler, location)
                    || !container.isPlaced()
                    || DoctorPhysicalInventoryAccess.hasAttachedLootTable(container)) {
                return;
            }
            Inventory physicalInventory = DoctorPhysicalInventoryAccess.getInventory(container);
            // The opened view must equal the container's own inventory; otherwise the player
            // opened some other inventory that happens to have this holder.
            if (physicalInventory == null || !physicalInventory.equals(inventory)) {
                return;
            }
            int physicalSize = physicalInventory.getSize();
            if (physicalSize >= 1 && physicalSize <= MAX_INVENTORY_SLOTS) {
                monitor.offer(
                        new ContainerTarget(location, container.getType(), physicalInventory, physicalSize));
            }
        } catch (RuntimeException ignored) {
            // Observation is best-effort; failures are ignored.
        }
    }

    /**
     * Dropped items are offered without region or chunk checks, as long as the DROPPED_ITEM source
     * is accepted.
     */
    void spawned(Item item) {
        if (monitor.accepts(LiveItemIdentityMonitor.Source.DROPPED_ITEM)) {
            monitor.offer(new DroppedTarget(item));
        }
    }

    private static Location copyLocation(Location source) {
        return source == null ? null : source.clone();
    }

    private static boolean ownedAndLoaded(SlimefunScheduler scheduler, Location location) {
        return location != null
                && location.getWorld() != null
                && scheduler.isOwnedByCurrentRegion(location)
                && loaded(location);
    }

    /**
     * Shifting right by 4 turns a block coordinate into a chunk coordinate and rounds toward
     * negative infinity. For example, x = 33 gives chunk 2 and x = -1 gives chunk -1.
     */
    private static boolean loaded(Location location) {
        return location.getWorld()
                .isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /**
     * Compares worlds by reference and positions by whole-block coordinates only, ignoring
     * fractional parts and facing. The first location must not be null.
     */
    private static boolean sameBlock(Location first, Location second) {
        return second != null
                && first.getWorld() == second.getWorld()
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * Exposes one slot, index 0, holding the entity's stack. Both identity and owner are the
     * entity itself, and the target counts as current while the entity is valid.
     */
    private record DroppedTarget(Item entity) implements LiveItemIdentityMonitor.Target {
        @Override
        public LiveItemIdentityMonitor.Source source() {
            return LiveItemIdentityMonitor.Source.DROPPED_ITEM;
        }

        @Override
        public Object identity() {
            return entity;
        }

        @Override
        public Entity entityOwner() {
            return entity;
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public ItemStack item(int slot) {
            if (slot != 0) {
                throw new IndexOutOfBoundsException(slot);
            }
            return entity.getItemStack();
        }

        @Override
        public boolean isCurrent() {
            return entity.isValid();
        }
    }

    /**
     * Identity is a key built from the world and block coordinates, not from the inventory object.
     */
    private record ContainerTarget(Location location, Material type, Inventory inventory, int inventorySize)
            implements LiveItemIdentityMonitor.Target {
        @Override
        public LiveItemIdentityMonitor.Source source() {
            return LiveItemIdentityMonitor.Source.ACCESSED_CONTAINER;
        }

        @Override
        public Object identity() {
            return new LiveItemIdentityMonitor.SourceLocationKey(
                    location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }

        @Override
        public Location locationOwner() {
            return location;
        }

        @Override
        public int size() {
            return inventorySize;
        }

        @Override
        public ItemStack item(int slot) {
            return inventory.getItem(slot);
        }

        @Override
        public boolean isCurrent() {
            // A target stays current only while its chunk is loaded, the block keeps its captured
            // material and is still a placed container, and that container's inventory equals the
            // captured one with the same size.
            if (!loaded(location)) {
                return false;
            }
            Block block = location.getBlock();
            if (block.getType() != type) {
                return false;
            }
            BlockState state = block.getState(false);
            if (!(state instanceof Container container) || !container.isPlaced()) {
                return false;
            }
            Inventory currentInventory = DoctorPhysicalInventoryAccess.getInventory(state);
            return currentInventory != null
                    && currentInventory.equals(inventory)
                    && currentInventory.getSize() == inventorySize;
        }
    }

    /**
     * Size and slot indices refer to the captured list of non-preset slots, not to physical slots.
     * Identity is the menu object.
     */
    private record MachineTarget(
            Location location,
            BlockDataController controller,
            SlimefunBlockData data,
            BlockMenu menu,
            Inventory inventory,
            int inventorySize,
            List<Integer> slots)
            implements LiveItemIdentityMonitor.Target {
        @Override
        public LiveItemIdentityMonitor.Source source() {
            return LiveItemIdentityMonitor.Source.MACHINE_MENU;
        }

        @Override
        public Object identity() {
            return menu;
        }

        @Override
        public Location locationOwner() {
            return location;
        }

        @Override
        public int size() {
            return slots.size();
        }

        @Override
        public ItemStack item(int slot) {
            // Maps the logical index to a physical slot. If the preset has since claimed that
            // slot, the layout no longer matches the capture and the read is refused.
            int physicalSlot = slots.get(slot);
            if (menu.getPreset().getPresetSlots().contains(physicalSlot)) {
                throw new IllegalStateException(
                        "Machine stock layout changed during observation");
            }
            return inventory.getItem(physicalSlot);
        }

        @Override
        public boolean isCurrent() {
            // Every captured reference must still match the live cache, menu and inventory by
            // identity, and the menu must still sit on the same block.
            return loaded(location)
                    && controller.getBlockDataFromCache(location) == data
                    && data.isDataLoaded()
                    && !data.isPendingRemove()
                    && data.getBlockMenu() == menu
                    && sameBlock(location, menu.getLocation())
                    && menu.toInventory() == inventory
                    && inventory.getSize() == inventorySize
                    && !controller.isInventoryMutationBlocked(location);
        }
    }
}
