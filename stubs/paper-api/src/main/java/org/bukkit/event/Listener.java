// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.event;

public interface Listener {
}
