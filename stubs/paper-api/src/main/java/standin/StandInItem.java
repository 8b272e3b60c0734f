// Stand-in of the server (part of the in-memory host), not the real server.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped item entity, valid until removed. */
final class StandInItem implements Item {
    private final UUID uuid = UUID.randomUUID();
    private final Location location;
    private final ItemStack stack;
    private boolean valid = true;

    StandInItem(Location location, ItemStack stack) {
        this.location = location;
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() { return stack.clone(); }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public boolean isValid() { return valid; }

    @Override
    public void remove() { valid = false; }
}
