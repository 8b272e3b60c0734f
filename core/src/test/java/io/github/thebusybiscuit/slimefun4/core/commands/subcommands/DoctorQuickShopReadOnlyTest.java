/*
 * Tests the read-only QuickShop-Hikari commands inspect-shop and export-shop against the chest at
 * (2,64,0). The commands compare a chest slot with the item the shop trades, save both as
 * receipts, and refuse when the shop, the stack or the plugin is missing. Each test loads the
 * plugin through the harness server. Tests create the shop themselves, so the no-shop case can run
 * first, and the harness is closed after each test.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ghostchu.quickshop.QuickShop;

import io.github.thebusybiscuit.slimefun4.StandInHarness;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInBlock;
import standin.StandInContainer;

class DoctorQuickShopReadOnlyTest {
    @TempDir
    Path folder;

    private StandInHarness harness;
    private QuickShop shops;
    private StandInBlock block;
    private Inventory chest;
    private ItemStack template;
    private ItemStack old;

    /** The looked-at single chest holds an old-styled copy in slot 0 and a current copy in slot 1. */
    @BeforeEach
    void start() {
        harness = new StandInHarness(folder);
        // The plugin is loaded by name on the harness server and cast so tests can create shops
        // and later disable it.
        shops = (QuickShop) harness.server.loadPlugin("QuickShop-Hikari");
        template = StandInHarness.register("SHOP_GEM", Material.COPPER_INGOT, "&bShop Gem", "&7Traded").getItem();
        old = StandInHarness.styled(template, "&3Shop Gem", "&8Traded");
        block = harness.world.getBlockAt(2, 64, 0);
        block.setType(Material.CHEST);
        chest = ((StandInContainer) block.getState()).getInventory();
        chest.setItem(0, StandInHarness.amount(old, 5));
        chest.setItem(1, template.clone());
    }

    @AfterEach
    void stop() {
        harness.close();
    }

    @Test
    void inspectShopComparesSlotWithShopItem() {
        // The shop trades the current template, so the shop item classifies as CURRENT.
        shops.createShop(block.getLocation(), template);

        String oldSlot = single(harness.run("/sf doctor identity live inspect-shop 0"));
        // Slot 0 holds the old-styled copy, a style-only candidate that cannot stack with the shop
        // item.
        assertTrue(oldSlot.contains("Shop item ID: SHOP_GEM | Shop item: CURRENT | Slot: STYLE_ONLY_CANDIDATE | Not stack-compatible"), oldSlot);
        String currentSlot = single(harness.run("/sf doctor identity live inspect-shop 1"));
        assertTrue(currentSlot.contains("Slot: CURRENT | Stack-compatible"), currentSlot);
    }

    @Test
    void exportShopSavesSlotAndShopItemAsReadableReceipts() throws Exception {
        shops.createShop(block.getLocation(), template);

        String reply = single(harness.run("/sf doctor identity live export-shop 0"));
        // Pulls the two receipt UUIDs from the reply, the slot receipt first and then the shop
        // item receipt.
        Matcher receipts = Pattern.compile("slot receipt ([0-9a-f-]{36}) \\| shop item receipt ([0-9a-f-]{36})").matcher(reply);
        assertTrue(receipts.find(), reply);
        Path data = harness.plugin.getDataFolder().toPath();
        UUID owner = harness.player.getUniqueId();
        assertArrayEquals(StandInHarness.amount(old, 5).serializeAsBytes(),
                DoctorHistoricalStackRepair.readVerifiedBackup(data, owner, UUID.fromString(receipts.group(1))).serializeAsBytes());
        assertArrayEquals(template.serializeAsBytes(),
                DoctorHistoricalStackRepair.readVerifiedBackup(data, owner, UUID.fromString(receipts.group(2))).serializeAsBytes());
        // Exporting leaves the chest slot unchanged.
        assertEquals(StandInHarness.amount(old, 5), chest.getItem(0));
    }

    @Test
    void shopCommandsRefuseWithoutShopOrStack() {
        // No shop has been created yet, so inspect-shop refuses.
        assertTrue(single(harness.run("/sf doctor identity live inspect-shop 0")).contains("No QuickShop shop at this chest"));

        shops.createShop(block.getLocation(), template);
        // Slot 2 was never filled, so no evidence files are written.
        assertTrue(single(harness.run("/sf doctor identity live export-shop 2")).contains("Chest slot 2 is empty; no evidence was written"));

        // The shop still exists, but with the plugin disabled export refuses before looking at it.
        harness.server.disablePlugin(shops);
        assertTrue(single(harness.run("/sf doctor identity live export-shop 0")).contains("QuickShop-Hikari is not loaded"));
    }

    private static String single(List<String> messages) {
        assertEquals(1, messages.size(), messages.toString());
        return messages.get(0);
    }
}
