/*
 * Immutable block coordinates in a world, with equals and hashCode fit for use as a map or set
 * key.
 */
package io.github.thebusybiscuit.slimefun4.libraries.dough.blocks;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A block position in a world.
 */
public final class BlockPosition {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public BlockPosition(@Nonnull World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Nonnull
    public Location toLocation() {
        // Returns a new Location each call, at the block's integer corner, not its centre.
        return new Location(world, x, y, z);
    }

    @Override
    public boolean equals(Object obj) {
        // Worlds are compared with equals.
        return obj instanceof BlockPosition that && world.equals(that.world) && x == that.x && y == that.y && z == that.z;
    }

    @Override
    public int hashCode() {
        // Equal positions have equal worlds and so the same UID, which keeps hashCode consistent
        // with equals.
        return Objects.hash(world.getUID(), x, y, z);
    }
}
