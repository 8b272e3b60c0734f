// Stand-in of the shop plugin's API (only the members this project calls), not the real plugin.
package com.ghostchu.quickshop.api.shop;

import org.bukkit.Location;

public interface ShopManager {
    /** The shop whose chest is the block at this location, or null. */
    Shop getShop(Location location);
}
