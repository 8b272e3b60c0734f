// Stand-in of the server (part of the in-memory host), not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** One block position of a stand-in world; its state object lives as long as its type. */
public final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private BlockState state = new PlainState(this);

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Replaces the block; chests, barrels and hoppers get a new empty container. */
    public void setType(Material type) {
        if (state instanceof StandInContainer container) container.unpair();
        this.type = type;
        // Only these four types get a container, while on a real server furnaces, dispensers,
        // shulker boxes and other tile blocks have one too.
        state = switch (type) {
            case CHEST, TRAPPED_CHEST -> new StandInContainer.ChestState(this, 27);
            case BARREL -> new StandInContainer(this, 27);
            case HOPPER -> new StandInContainer(this, 5);
            default -> new PlainState(this);
        };
    }

    @Override
    public Material getType() { return type; }

    @Override
    public World getWorld() { return world; }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public int getZ() { return z; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public BlockData getBlockData() { return state.getBlockData(); }

    /**
     * This is the live state, not a snapshot as on a real server, so changes to it apply without
     * an update call.
     */
    @Override
    public BlockState getState() { return state; }

    @Override
    public BlockState getState(boolean useSnapshot) { return state; }

    boolean holds(BlockState candidate) { return state == candidate; }

    private record PlainState(StandInBlock block) implements BlockState {
        @Override
        public Material getType() { return block.type; }

        @Override
        public StandInBlock getBlock() { return block; }

        @Override
        public Location getLocation() { return block.getLocation(); }

        @Override
        public BlockData getBlockData() {
            return new SimpleData("minecraft:" + block.type.name().toLowerCase(java.util.Locale.ROOT));
        }

        @Override
        public boolean isPlaced() { return block.holds(this); }
    }

    record SimpleData(String getAsString) implements BlockData {
    }
}
