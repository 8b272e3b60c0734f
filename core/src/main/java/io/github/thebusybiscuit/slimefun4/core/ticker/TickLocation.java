/*
 * Identifies a ticking block by its position, optionally paired with a UUID; a non-null UUID makes
 * the location universal. Equality and hash combine both fields, so the same position with and
 * without a UUID gives two distinct keys. The block storage key is derived from the position on
 * first use and then cached.
 */
package io.github.thebusybiscuit.slimefun4.core.ticker;

import com.xzavier0722.mc.plugin.slimefun4.storage.util.LocationUtils;

import io.github.thebusybiscuit.slimefun4.libraries.dough.blocks.BlockPosition;

import java.util.Objects;
import java.util.UUID;

import lombok.Getter;

import org.bukkit.Location;

public class TickLocation {

    @Getter
    private final BlockPosition position;

    @Getter
    private final UUID uuid;

    // Lazily computed block storage key.
    private volatile String cachedBlockStorageKey;

    public TickLocation(BlockPosition position) {
        this.position = position;
        uuid = null;
    }

    public TickLocation(BlockPosition position, UUID uuid) {
        this.position = position;
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TickLocation that) {
            return position.equals(that.position) && Objects.equals(uuid, that.uuid);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = position.hashCode();
        // A null UUID contributes 0, so the hash then depends on the position alone.
        return 31 * result + Objects.hashCode(uuid);
    }

    /**
     * Concurrent callers may each compute the key. The volatile field publishes whichever write
     * lands last, and later calls reuse it.
     */
    public String getBlockStorageKey() {
        var key = cachedBlockStorageKey;
        if (key == null) {
            key = LocationUtils.getLocKey(position.toLocation());
            cachedBlockStorageKey = key;
        }
        return key;
    }

    public boolean isUniversal() {
        return uuid != null;
    }

    public Location getLocation() {
        return position.toLocation();
    }
}
