// Stand-in of the shop plugin's API (only the members this project calls), not the real plugin.
package com.ghostchu.quickshop.api.shop;

import org.bukkit.inventory.ItemStack;

public interface Shop {
    /** A copy of the item this shop trades. */
    ItemStack getItem();
}
