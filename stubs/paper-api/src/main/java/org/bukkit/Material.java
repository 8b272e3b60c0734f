// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit;

public enum Material {
    AIR(0, false), STONE(64, true), IRON_BLOCK(64, true), CHEST(64, true), TRAPPED_CHEST(64, true), BARREL(64, true),
    HOPPER(64, true), COPPER_INGOT(64, false), IRON_INGOT(64, false), ENDER_PEARL(16, false), DIAMOND_SWORD(1, false);

    private final int maxStackSize;
    private final boolean block;

    Material(int maxStackSize, boolean block) {
        this.maxStackSize = maxStackSize;
        this.block = block;
    }

    public boolean isAir() { return this == AIR; }

    public boolean isBlock() { return block; }

    public int getMaxStackSize() { return maxStackSize; }
}
