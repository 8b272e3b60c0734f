/*
 * Reads two private item receipts of the calling player, one of an old stack and one of a
 * template, and reports each stack's registered ID, whether the template receipt equals the
 * current registered template ignoring amount, and how classifyStoredSlot rates the old stack
 * against it. Both receipts must be the player's own, because their file names are built from the
 * player's UUID.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Read-only check of an exported pair of private receipts: the old stack is classified against
 * the template receipt in the order of the live scan. Nothing is written.
 */
final class DoctorHistoricalStackEvidenceAudit {

    private DoctorHistoricalStackEvidenceAudit() {}

    static void run(Slimefun plugin, Player player, String oldReceipt, String templateReceipt) {
        Path folder = plugin.getDataFolder().toPath();
        ItemStack old;
        ItemStack template;
        try {
            // A missing, altered or non-round-tripping receipt, or an argument that is not a UUID,
            // ends the audit with one message that does not say which.
            old = DoctorHistoricalStackRepair.readVerifiedBackup(folder, player.getUniqueId(), UUID.fromString(oldReceipt));
            template = DoctorHistoricalStackRepair.readVerifiedBackup(folder, player.getUniqueId(), UUID.fromString(templateReceipt));
        } catch (IOException | RuntimeException exception) {
            send(player, "&cProvide two of your own private, untampered evidence receipt UUIDs. Nothing was changed.");
            return;
        }
        ItemStack registered = DoctorLiveItemUpdate.registeredTemplate(template);
        // The old stack is classified on a detached one-slot inventory, never in a live one.
        Inventory detached = Bukkit.createInventory(null, 9);
        // The restored stack sits in slot 0, the slot classifyStoredSlot is told to read.
        detached.setItem(0, old);
        // The resolver ignores its argument and always returns the template receipt, so the old
        // stack is judged against that saved template, not today's registry.
        DoctorLiveItemUpdate.SlotStatus status = DoctorLiveItemUpdate.classifyStoredSlot(detached, 0, stack -> template);
        send(player, "&6Historical Stack Evidence Audit &8(read-only)");
        send(player, "&7Old receipt ID: &e" + id(old) + " &8| &7Template receipt ID: &e" + id(template));
        // A null registered template, or any difference beyond amount, prints DIFFERENT.
        send(player, "&7Template receipt vs current registered template: "
                + (registered != null && DoctorHistoricalStackRepair.sameNativeBytesIgnoringAmount(template, registered)
                        ? "&aMATCH" : "&cDIFFERENT"));
        send(player, "&7Old stack against the template receipt: &e" + status);
        send(player, "&8Receipts were only read; no item or file changed.");
    }

    private static String id(ItemStack stack) {
        String id = DoctorLiveItemUpdate.itemId(stack);
        return id == null ? "(unregistered)" : id;
    }

    private static void send(CommandSender sender, String message) {
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
    }
}
