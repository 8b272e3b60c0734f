// Stand-in of the shop plugin (only what this project calls, plus creating a shop), not the real plugin.
package com.ghostchu.quickshop;

import com.ghostchu.quickshop.api.QuickShopAPI;
import com.ghostchu.quickshop.api.shop.Shop;
import com.ghostchu.quickshop.api.shop.ShopManager;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps the shops in memory, one per chest block, each trading a copy of the item it was created with. */
public final class QuickShop extends JavaPlugin implements QuickShopAPI, ShopManager {
    private final Map<Location, Shop> shops = new HashMap<>();

    @Override
    public ShopManager getShopManager() { return this; }

    @Override
    public Shop getShop(Location location) { return shops.get(block(location)); }

    /** Makes the chest at this location a shop for a copy of the item. */
    public Shop createShop(Location chest, ItemStack item) {
        ItemStack traded = item.clone();
        Shop shop = traded::clone;
        shops.put(block(chest), shop);
        return shop;
    }

    private static Location block(Location location) {
        return new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
