// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.entity;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
    boolean isOnline();

    Block getTargetBlockExact(int maxDistance);
}
