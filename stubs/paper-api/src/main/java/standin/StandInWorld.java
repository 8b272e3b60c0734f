// Stand-in of the server (part of the in-memory host), not the real server.
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

/** A world whose chunks are loaded until unloaded; blocks are kept by position. */
public final class StandInWorld implements World {
    private final UUID uid = UUID.randomUUID();
    private final String name;
    private final Map<List<Integer>, StandInBlock> blocks = new HashMap<>();
    private final Set<List<Integer>> unloadedChunks = new HashSet<>();

    StandInWorld(String name) { this.name = name; }

    @Override
    public UUID getUID() { return uid; }

    @Override
    public String getName() { return name; }

    @Override
    public int getMinHeight() { return -64; }

    @Override
    public int getMaxHeight() { return 320; }

    @Override
    public boolean isChunkLoaded(int x, int z) { return !unloadedChunks.contains(List.of(x, z)); }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new StandInBlock(this, x, y, z));
    }

    /** Spawns a dropped item entity and fires its spawn event. */
    @Override
    public Item dropItem(Location location, ItemStack item) {
        StandInItem entity = new StandInItem(location.clone(), item.clone());
        Bukkit.getPluginManager().callEvent(new ItemSpawnEvent(entity));
        return entity;
    }

    /** Unloads a chunk and fires its unload event. */
    public void unloadChunk(int x, int z) {
        unloadedChunks.add(List.of(x, z));
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(new StandInChunk(this, x, z)));
    }

    private record StandInChunk(World getWorld, int getX, int getZ) implements Chunk {
    }
}
