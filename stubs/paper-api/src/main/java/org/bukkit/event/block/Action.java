// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK }
