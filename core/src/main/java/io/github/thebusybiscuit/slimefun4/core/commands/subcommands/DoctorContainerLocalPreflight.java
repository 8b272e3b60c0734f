/*
 * Classifies whether a container block passes a set of local checks, returning a Result that names
 * the first condition to fail. inspect checks slot layout, block type, viewers, lock, persistent
 * data, loot table, the Slimefun flag and the shop flag, in that order. inspectAdjacentHoppers
 * looks for a hopper on any of the six faces. It treats neighbours it cannot read, because they
 * are unloaded or outside the current region, as unavailable. LOCAL_CHECKS_ONLY is returned only
 * when every check in the chosen method passes.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.type.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.loot.Lootable;

final class DoctorContainerLocalPreflight {
    enum Result {
        UNSUPPORTED_LAYOUT,
        ACTIVE_VIEWERS,
        LOCKED,
        TILE_METADATA,
        LOOT_TABLE_OR_UNKNOWN,
        SLIMEFUN_BLOCK,
        SHOP_INTEGRATION_UNVERIFIED,
        ADJACENT_HOPPER,
        NEIGHBOR_UNAVAILABLE,
        /** Local safety checks only. */
        LOCAL_CHECKS_ONLY,
        UNAVAILABLE
    }

    /**
     * Only the six face-adjacent blocks are checked; diagonal and edge neighbours are not.
     */
    private static final BlockFace[] NEIGHBORS = {
        BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH,
        BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    private DoctorContainerLocalPreflight() {
    }

    static Result inspectAdjacentHoppers(Location location) {
        // If the scheduler service reports that the centre block is not owned by the current
        // region, no neighbours are read at all.
        if (!Slimefun.getSchedulerService()
            .isOwnedByCurrentRegion(location)) {
            return Result.NEIGHBOR_UNAVAILABLE;
        }
        World world = location.getWorld();
        return inspectAdjacentHoppers((BlockFace face) -> {
            Location neighbor = location.clone().add(
                face.getModX(), face.getModY(), face.getModZ());
            // Positions above or below the world's height limits cannot hold a block, so they
            // count as air rather than as unavailable.
            if (neighbor.getBlockY() < world.getMinHeight()
                || neighbor.getBlockY() >= world.getMaxHeight()) {
                return Material.AIR;
            }
            // Shifting block coordinates right by 4 gives chunk coordinates, for example x = 37
            // gives chunk 2. An unloaded or unowned neighbour yields null.
            if (!world.isChunkLoaded(
                neighbor.getBlockX() >> 4, neighbor.getBlockZ() >> 4)
                || !Slimefun.getSchedulerService()
                    .isOwnedByCurrentRegion(neighbor)) {
                return null;
            }
            return neighbor.getBlock().getType();
        });
    }

    /**
     * A hopper on any face returns at once, even after an unavailable face. For example, UP null
     * and DOWN HOPPER gives ADJACENT_HOPPER; otherwise any null gives NEIGHBOR_UNAVAILABLE.
     */
    static Result inspectAdjacentHoppers(Function<BlockFace, Material> materialAt) {
        boolean unavailable = false;
        for (BlockFace face : NEIGHBORS) {
            Material material = materialAt.apply(face);
            if (material == Material.HOPPER) return Result.ADJACENT_HOPPER;
            unavailable |= material == null;
        }
        return unavailable ? Result.NEIGHBOR_UNAVAILABLE : Result.LOCAL_CHECKS_ONLY;
    }

    static boolean hasAttachedLootTable(Container state) {
        return state instanceof Lootable lootable && lootable.getLootTable() != null;
    }

    static Result inspect(Container state, Inventory inventory, boolean slimefunBlock,
        boolean shopPluginPresent) {
        // A size of 27 matches a single chest or a barrel, so double chests fail here.
        if (state == null || inventory == null || inventory.getSize() != 27) {
            return Result.UNSUPPORTED_LAYOUT;
        }
        Material type = state.getType();
        if (type != Material.CHEST && type != Material.TRAPPED_CHEST && type != Material.BARREL) {
            return Result.UNSUPPORTED_LAYOUT;
        }
        // Chests and trapped chests must also report a SINGLE chest type in their block data;
        // barrels skip this test.
        if (type != Material.BARREL
            && !(state.getBlockData() instanceof Chest chest
                && chest.getType() == Chest.Type.SINGLE)) {
            return Result.UNSUPPORTED_LAYOUT;
        }
        if (!inventory.getViewers().isEmpty()) return Result.ACTIVE_VIEWERS;
        if (state.isLocked()) return Result.LOCKED;
        if (!state.getPersistentDataContainer().getKeys().isEmpty()) {
            return Result.TILE_METADATA;
        }
        // A state that is not Lootable is treated the same as one with a loot table, whereas
        // hasAttachedLootTable returns false for it.
        if (!(state instanceof Lootable lootable) || lootable.getLootTable() != null) {
            return Result.LOOT_TABLE_OR_UNKNOWN;
        }
        if (slimefunBlock) return Result.SLIMEFUN_BLOCK;
        if (shopPluginPresent) return Result.SHOP_INTEGRATION_UNVERIFIED;
        return Result.LOCAL_CHECKS_ONLY;
    }
}
