/*
 * Handles the export branch of the identity doctor for an in-game operator holding items in both
 * hands. run checks the sender and both hands, then capture saves the main hand and then the
 * offhand. save serializes each stack, writes it through the historical-repair backup routine,
 * turns that result into a receipt UUID and reads the receipt back to confirm the bytes survived.
 * Any IOException or runtime failure in that chain is reported to the player as a refusal, and the
 * held stacks are never modified.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Saves the exact bytes of a pair of stacks as private receipts; the items are only read.
 */
final class DoctorIdentityEvidenceExport {

    /**
     * Pairs the two receipt UUIDs so run can show both to the player after a successful capture.
     */
    record Evidence(UUID mainReceipt, UUID offhandReceipt) {}

    private DoctorIdentityEvidenceExport() {}

    static void run(Slimefun plugin, CommandSender sender, String[] args) {
        // Console senders and non-operators are refused before any inventory is read.
        if (!(sender instanceof Player player) || !player.isOp()) {
            send(sender, "&cIdentity evidence export requires a server operator in game.");
            return;
        }
        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();
        if (main.getType().isAir() || off.getType().isAir()) {
            send(sender, "&cBoth hands must contain an item. Nothing was changed.");
            return;
        }
        try {
            // Receipts are written under the plugin data folder and keyed to the player's UUID as
            // owner.
            Evidence evidence = capture(plugin.getDataFolder().toPath(), player.getUniqueId(), main, off);
            send(sender, "&aPrivate identity evidence saved; held items unchanged.");
            send(sender, "&7Main-hand receipt: &e" + evidence.mainReceipt());
            send(sender, "&7Offhand receipt: &e" + evidence.offhandReceipt());
            send(sender, "&cKeep recovery/items PRIVATE. Read-only check: /sf doctor identity live verify-evidence <old-receipt> <template-receipt>");
        } catch (IOException | RuntimeException exception) {
            send(sender, "&cIdentity evidence export refused. Nothing was changed.");
        }
    }

    /** Writes both stacks as verified private receipts. */
    static Evidence capture(Path pluginFolder, UUID owner, ItemStack main, ItemStack offhand) throws IOException {
        // The main hand is saved first, so if the offhand save fails the main-hand receipt is
        // already written but no Evidence is returned.
        return new Evidence(save(pluginFolder, owner, main), save(pluginFolder, owner, offhand));
    }

    private static UUID save(Path pluginFolder, UUID owner, ItemStack stack) throws IOException {
        byte[] bytes = stack.serializeAsBytes();
        UUID id = DoctorLiveItemUpdate.receiptId(owner, DoctorHistoricalStackRepair.backup(pluginFolder, owner, bytes));
        // A readback whose serialized bytes differ from the original throws, so run reports a
        // refusal instead of handing out a receipt that does not reproduce the stack.
        if (!Arrays.equals(bytes, DoctorHistoricalStackRepair.readVerifiedBackup(pluginFolder, owner, id).serializeAsBytes())) {
            throw new IOException("Private identity evidence did not survive exact-byte readback");
        }
        return id;
    }

    private static void send(CommandSender sender, String message) {
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
    }
}
