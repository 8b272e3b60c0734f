// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit;

public enum Material {
    AIR(0), STONE(64), IRON_BLOCK(64), CHEST(64), TRAPPED_CHEST(64), BARREL(64), HOPPER(64), COPPER_INGOT(64), IRON_INGOT(64);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() { return this == AIR; }

    public int getMaxStackSize() { return maxStackSize; }
}
