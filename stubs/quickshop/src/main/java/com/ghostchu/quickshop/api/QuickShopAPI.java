// Stand-in of the shop plugin's API (only the members this project calls), not the real plugin.
package com.ghostchu.quickshop.api;

import com.ghostchu.quickshop.api.shop.ShopManager;

public interface QuickShopAPI {
    ShopManager getShopManager();
}
