// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final Block block;
    private final ItemStack itemInHand;
    private final Player player;

    /**
     * Unlike the server's event, this takes no replaced state, placed-against block or build flag.
     */
    public BlockPlaceEvent(Block block, ItemStack itemInHand, Player player) {
        this.block = block;
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public Block getBlockPlaced() { return block; }

    public ItemStack getItemInHand() { return itemInHand; }

    public Player getPlayer() { return player; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
