// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean isOp();

    boolean hasPermission(String name);
}
