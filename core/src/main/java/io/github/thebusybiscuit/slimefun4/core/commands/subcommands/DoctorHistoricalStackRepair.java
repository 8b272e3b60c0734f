package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Proves and applies a style-only update of one held historical stack, after a verified private
 * backup of its exact bytes. Also holds the exact-byte helpers that the other doctor commands use.
 */
public final class DoctorHistoricalStackRepair {
    private static final int SHA256_LENGTH = 32, MAX_STACK_BYTES = 256 * 1024;

    private DoctorHistoricalStackRepair() {}

    static void run(Slimefun plugin, CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            send(sender, "&cHistorical stack repair requires a player holding the items.");
            return;
        }
        if (!player.isOp()) {
            send(sender, "&cHistorical stack repair requires a server operator.");
            return;
        }
        PlayerInventory inventory = player.getInventory();
        ItemStack main = inventory.getItemInMainHand();
        ItemStack off = inventory.getItemInOffHand();
        if (main.getType().isAir() || off.getType().isAir()) {
            send(sender, "&cHold the historical stack in your main hand and a fresh reference in your offhand. Nothing was changed.");
            return;
        }
        ItemStack template = DoctorLiveItemUpdate.registeredTemplate(main);
        if (template == null) {
            send(sender, "&cMain hand is not a registered Slimefun item. Nothing was changed.");
            return;
        }
        ItemStack replacement = prepare(main, off, template);
        if (replacement == null) {
            send(sender, "&eNot a verified style-only candidate. Nothing was changed.");
            return;
        }
        Path folder = plugin.getDataFolder().toPath();
        byte[] original = main.serializeAsBytes();
        UUID receipt;
        try {
            receipt = DoctorLiveItemUpdate.receiptId(player.getUniqueId(), backup(folder, player.getUniqueId(), original));
            // The backup must restore the exact bytes, and the hand must still hold them.
            if (!Arrays.equals(original, readVerifiedBackup(folder, player.getUniqueId(), receipt).serializeAsBytes())
                    || !Arrays.equals(original, inventory.getItemInMainHand().serializeAsBytes())) {
                throw new IOException("Main hand or backup changed before the update");
            }
        } catch (IOException | RuntimeException exception) {
            send(sender, "&cPrivate backup refused. Nothing was changed.");
            return;
        }
        try {
            inventory.setItemInMainHand(replacement);
            if (!Arrays.equals(replacement.serializeAsBytes(), inventory.getItemInMainHand().serializeAsBytes())) {
                throw new IOException("Main hand readback disagrees with the verified replacement");
            }
        } catch (IOException | RuntimeException exception) {
            inventory.setItemInMainHand(ItemStack.deserializeBytes(original));
            send(sender, "&cUpdate interrupted; the original stack was put back. Backup receipt: &e" + receipt);
            return;
        }
        send(sender, "&aUpdated the main-hand stack to the current template presentation with its amount kept.");
        send(sender, "&7Slot &e" + inventory.getHeldItemSlot() + " &8| &7Main hand vs registered template: "
                + (sameNativeBytesIgnoringAmount(inventory.getItemInMainHand(), template) ? "&aMATCH" : "&cDIFFERENT")
                + " &8| &7Amount: &e" + inventory.getItemInMainHand().getAmount());
        send(sender, "&7Private backup receipt: &e" + receipt);
        send(sender, "&eRecovery: /sf doctor identity live rollback-preview <receipt> <slot>");
    }

    /**
     * The stack's bytes at amount 1, on a detached copy, or null when the stack does not round-trip
     * exactly through its own bytes.
     */
    static byte[] bytesIgnoringAmount(ItemStack stack) {
        byte[] bytes = stack.serializeAsBytes();
        ItemStack copy = ItemStack.deserializeBytes(bytes);
        if (copy.getType() != stack.getType() || !Arrays.equals(bytes, copy.serializeAsBytes())) return null;
        copy.setAmount(1);
        return copy.serializeAsBytes();
    }

    public static boolean sameNativeBytesIgnoringAmount(ItemStack first, ItemStack second) {
        try {
            byte[] left = bytesIgnoringAmount(first);
            return left != null && Arrays.equals(left, bytesIgnoringAmount(second));
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /** Lowercase hex SHA-256 of the exact bytes, amount included. */
    static String fingerprint(ItemStack stack) {
        try {
            return HexFormat.of().formatHex(DoctorContainerEvidenceEnvelope.sha256(stack.serializeAsBytes()));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The style-only replacement of old: its detached copy with the template's name and lore and
     * old's amount. Null unless old and the template carry the same registered ID and material,
     * the reference is the template, old differs from it only in presentation, and the
     * replacement equals the template ignoring amount.
     */
    static ItemStack prepare(ItemStack old, ItemStack reference, ItemStack template) {
        try {
            if (!DoctorLiveItemUpdate.sameRegisteredId(old, template)
                    || !sameNativeBytesIgnoringAmount(reference, template)
                    || !DoctorIdentityCommand.inspectHistoricalPresentation(old, reference).candidate()) {
                return null;
            }
            ItemStack replacement = ItemStack.deserializeBytes(old.serializeAsBytes());
            ItemMeta current = template.getItemMeta();
            replacement.editMeta(meta -> {
                meta.displayName(current.displayName());
                meta.lore(current.lore());
            });
            replacement.setAmount(old.getAmount());
            return sameNativeBytesIgnoringAmount(replacement, template) ? replacement : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /** True only when original round-trips exactly and prepare rebuilds exactly the replacement's bytes. */
    static boolean matchesSavedBackup(ItemStack original, ItemStack replacement, ItemStack reference, ItemStack template) {
        try {
            byte[] bytes = original.serializeAsBytes();
            ItemStack prepared = prepare(original, reference, template);
            return Arrays.equals(bytes, ItemStack.deserializeBytes(bytes).serializeAsBytes())
                    && prepared != null
                    && Arrays.equals(prepared.serializeAsBytes(), replacement.serializeAsBytes());
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /** Writes one private receipt recovery/items/<owner>-<uuid>.bin of the exact stack bytes. */
    static Path backup(Path pluginFolder, UUID owner, byte[] bytes) throws IOException {
        if (owner == null || bytes == null || bytes.length == 0 || bytes.length > MAX_STACK_BYTES) {
            throw new IOException("Invalid private item backup");
        }
        return writeReceipt(pluginFolder, "items", owner + "-" + UUID.randomUUID() + ".bin", bytes);
    }

    /** Reads a receipt of this owner back: digest, then an exact round trip of a non-empty stack. */
    static ItemStack readVerifiedBackup(Path pluginFolder, UUID owner, UUID id) throws IOException {
        if (owner == null || id == null) {
            throw new IOException("Invalid private item receipt");
        }
        byte[] bytes = readReceipt(pluginFolder, "items", owner + "-" + id + ".bin", MAX_STACK_BYTES);
        try {
            ItemStack stack = ItemStack.deserializeBytes(bytes);
            if (stack == null || stack.getType().isAir() || !Arrays.equals(bytes, stack.serializeAsBytes())) {
                throw new IOException("Private item receipt does not round-trip exactly");
            }
            return stack;
        } catch (RuntimeException exception) {
            throw new IOException("Private item receipt cannot be recovered", exception);
        }
    }

    /**
     * Writes a new private file recovery/<kind>/<name>: the payload, then its SHA-256, forced to
     * disk. An existing file is never overwritten and links are refused.
     */
    static Path writeReceipt(Path pluginFolder, String kind, String name, byte[] payload) throws IOException {
        Path target = DoctorContainerEvidenceEnvelope.directory(pluginFolder, kind).resolve(name);
        try (FileChannel channel = FileChannel.open(target, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            DoctorContainerEvidenceEnvelope.writeAll(channel, payload);
            DoctorContainerEvidenceEnvelope.writeAll(channel, DoctorContainerEvidenceEnvelope.sha256(payload));
            channel.force(true);
        }
        return target;
    }

    /** The payload of a file written by writeReceipt, once its size and digest are verified. */
    static byte[] readReceipt(Path pluginFolder, String kind, String name, int maxPayload) throws IOException {
        Path target = DoctorContainerEvidenceEnvelope.directory(pluginFolder, kind).resolve(name);
        if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                || Files.size(target) <= SHA256_LENGTH || Files.size(target) > (long) maxPayload + SHA256_LENGTH) {
            throw new IOException("Private receipt is missing or oversized");
        }
        byte[] bytes = Files.readAllBytes(target);
        byte[] payload = Arrays.copyOf(bytes, bytes.length - SHA256_LENGTH);
        if (!MessageDigest.isEqual(Arrays.copyOfRange(bytes, payload.length, bytes.length),
                DoctorContainerEvidenceEnvelope.sha256(payload))) {
            throw new IOException("Private receipt digest mismatch");
        }
        return payload;
    }

    private static void send(CommandSender sender, String message) {
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
    }
}
