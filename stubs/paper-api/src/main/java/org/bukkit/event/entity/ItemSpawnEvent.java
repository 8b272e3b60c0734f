// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Event;

public class ItemSpawnEvent extends Event {
    private final Item item;

    public ItemSpawnEvent(Item item) { this.item = item; }

    public Item getEntity() { return item; }
}
