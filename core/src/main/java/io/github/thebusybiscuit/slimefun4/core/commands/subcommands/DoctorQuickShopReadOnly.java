/*
 * Reports on, or saves private evidence for, one slot of a QuickShop-Hikari shop chest that the
 * player is looking at. Both run and export hand a ShopSlotWork to onShopChest. onShopChest parses
 * and bounds the slot, finds the targeted block on the caller's thread, then runs readShopChest on
 * the thread that owns the block's location. readShopChest refuses in turn: an unloaded chunk, a
 * non-container, a chest that may reach into another chunk, a double chest, a container with a
 * loot table, a missing shop plugin, or a block without a shop. Only then does the work touch the
 * inventory. The reply is sent on the player's own thread, and only while the player is still
 * online.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import com.ghostchu.quickshop.api.QuickShopAPI;
import com.ghostchu.quickshop.api.shop.Shop;

import io.github.thebusybiscuit.slimefun4.core.commands.subcommands.DoctorLiveItemUpdate.SlotStatus;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.io.IOException;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.type.Chest;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Compares one slot of a QuickShop single chest with the item that the shop trades, read-only or
 * as private evidence. The chest and the shop are only read.
 */
final class DoctorQuickShopReadOnly {

    /**
     * The number of slots in a single chest.
     */
    private static final int SINGLE_CHEST_SLOTS = 27;

    private DoctorQuickShopReadOnly() {}

    static void run(Player player, String rawSlot) {
        // Classifies the shop's item and the chest slot by the same registered-template rules,
        // then reports both. It also reports whether the slot's stack is similar to the shop item;
        // the chest and shop are only read.
        onShopChest(player, rawSlot, "&cUnable to inspect that shop slot safely. No data changed.", (inventory, slot, shopItem) -> {
            // The shop item is classified in a one-slot view, by the same rules as a stored slot.
            Inventory view = Bukkit.createInventory(null, 9);
            // Bukkit inventories are created in rows of nine, so the view has nine slots, but only
            // slot 0 holds the shop item.
            view.setItem(0, shopItem);
            SlotStatus shopStatus = DoctorLiveItemUpdate.classifyStoredSlot(view, 0, DoctorLiveItemUpdate::registeredTemplate);
            SlotStatus slotStatus = DoctorLiveItemUpdate.classifyStoredSlot(inventory, slot, DoctorLiveItemUpdate::registeredTemplate);
            // The shop trades only stacks that are similar to its item.
            boolean compatible = shopItem.isSimilar(inventory.getItem(slot));
            // itemId can return null, which the reply shows as none.
            String id = DoctorLiveItemUpdate.itemId(shopItem);
            return "&6QuickShop chest slot &e" + slot
                    + " &8| &7Shop item ID: &e" + (id == null ? "none" : id)
                    + " &8| &7Shop item: &e" + shopStatus
                    + " &8| &7Slot: &e" + slotStatus
                    + (compatible ? " &8| &aStack-compatible with the shop item" : " &8| &cNot stack-compatible with the shop item")
                    + " &8| &7Read-only; no chest/shop data changed.";
        });
    }

    /**
     * Captures private identity evidence for the slot's stack paired with the shop item, then
     * checks that the chest still matches its snapshot. A mismatch throws, and onShopChest turns
     * that into the refusal message.
     */
    static void export(Slimefun plugin, Player player, String rawSlot) {
        onShopChest(player, rawSlot, "&cShop item evidence refused. Nothing in the chest/shop was changed.", (inventory, slot, shopItem) -> {
            ItemStack stack = inventory.getItem(slot);
            // A null or air slot ends here with its own reply, before any snapshot or file work.
            if (stack == null || stack.getType().isAir()) {
                return "&cChest slot " + slot + " is empty; no evidence was written.";
            }
            // The snapshot is taken before the capture so that any change to the chest while the
            // evidence is written can be detected afterwards.
            var before = DoctorLiveItemUpdate.captureContainerPreimage(inventory);
            var evidence = DoctorIdentityEvidenceExport.capture(plugin.getDataFolder().toPath(), player.getUniqueId(), stack, shopItem);
            if (!DoctorLiveItemUpdate.containerUnchanged(inventory, before)) {
                // The IOException reaches the catch in onShopChest, so the player gets the refusal
                // text instead of the receipts.
                throw new IOException("Chest changed while saving private shop evidence");
            }
            // The slot stack goes to capture as the main item and the shop item as the offhand
            // item, so their receipts come back under those names.
            return "&aPrivate shop evidence saved: &7slot &e" + slot
                    + " &8| &7slot receipt &e" + evidence.mainReceipt()
                    + " &8| &7shop item receipt &e" + evidence.offhandReceipt()
                    + " &8| &cKeep files PRIVATE; chest and shop unchanged.";
        });
    }

    /**
     * The work on one slot of a shop chest; it returns the reply.
     */
    private interface ShopSlotWork {
        /**
         * May throw IOException; onShopChest catches it together with runtime and linkage errors.
         */
        String apply(Inventory inventory, int slot, ItemStack shopItem) throws IOException;
    }

    /**
     * Parses the slot, then does the work on the looked-at block's region and replies on the
     * player's; any failure replies with the given message.
     */
    private static void onShopChest(Player player, String rawSlot, String failure, ShopSlotWork work) {
        // Kept final so the scheduled lambda can capture it. A number outside 0..26 is thrown as a
        // parse failure, so "27" and "abc" get the same usage reply.
        final int slot;
        try {
            slot = Integer.parseInt(rawSlot);
            if (slot < 0 || slot >= SINGLE_CHEST_SLOTS) {
                throw new NumberFormatException("out of bounds");
            }
        } catch (NumberFormatException exception) {
            send(player, "&cSpecify a 0-based single chest slot from 0 through 26.");
            return;
        }
        // Only the block's location is carried into the region task; the lookup reaches six
        // blocks.
        Block target = player.getTargetBlockExact(6);
        if (target == null || target.getType().isAir()) {
            send(player, "&eLook directly at a loaded QuickShop single chest within six blocks.");
            return;
        }
        Location location = target.getLocation();
        // On the Bukkit scheduler this runs on the main thread at the next tick.
        Slimefun.getSchedulerService().runAt(location, () -> {
            String message;
            try {
                message = readShopChest(location, slot, work);
            } catch (IOException | RuntimeException | LinkageError exception) {
                // A missing or incompatible shop plugin class ends here too.
                message = failure;
            }
            // Copied into a final local so the nested lambda can capture it.
            String result = message;
            // The reply hops to the thread that owns the player, and the online check drops it for
            // a player who left meanwhile.
            Slimefun.getSchedulerService().runFor(player, () -> {
                if (player.isOnline()) {
                    send(player, result);
                }
            });
        });
    }

    /**
     * Returns at the first failing check, so the shop plugin and the inventory are reached only
     * once every earlier check has passed.
     */
    private static String readShopChest(Location location, int slot, ShopSlotWork work) throws IOException {
        // Chunk coordinates are block coordinates shifted right by four; for example, block x -17
        // gives chunk x -2.
        if (!location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
            return "&cTarget chunk unloaded. No item was inspected or changed.";
        }
        BlockState state = location.getBlock().getState();
        if (!(state instanceof Container container)) {
            return "&cTarget is not a physical inventory container.";
        }
        if (DoctorLiveItemUpdate.maySpanAnotherChunk(state.getBlockData(), location.getBlockX(), location.getBlockZ())) {
            return "&cBoundary double chest may span Folia regions; inspection refused. No data changed.";
        }
        if (state.getBlockData() instanceof Chest chest && chest.getType() != Chest.Type.SINGLE) {
            return "&cDouble chest loot state is unverified; select a single container.";
        }
        // This runs before work.apply, which is the only place the inventory is fetched.
        if (DoctorContainerLocalPreflight.hasAttachedLootTable(container)) {
            return "&cAttached loot table; stock inspection refused before inventory access.";
        }
        // The plugin is looked up by name and must implement QuickShopAPI. When its classes cannot
        // load, the LinkageError is caught in onShopChest.
        Plugin shops = Bukkit.getPluginManager().getPlugin("QuickShop-Hikari");
        if (!(shops instanceof QuickShopAPI api)) {
            return "&cQuickShop-Hikari is not loaded; shop inspection refused. No data changed.";
        }
        Shop shop = api.getShopManager().getShop(location);
        if (shop == null) {
            return "&cNo QuickShop shop at this chest. No data changed.";
        }
        // For a single chest the inventory has 27 slots, matching the bounds checked in
        // onShopChest.
        return work.apply(container.getInventory(), slot, shop.getItem());
    }

    private static void send(CommandSender sender, String message) {
        // Messages use & colour codes.
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
    }
}
