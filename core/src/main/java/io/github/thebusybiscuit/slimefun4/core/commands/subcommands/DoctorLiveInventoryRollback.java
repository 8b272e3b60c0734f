/*
 * Rolls back one player storage slot in two steps. preview validates the slot index and takes a
 * double-read snapshot of storage. It then checks that the original receipt can replace the
 * current stack and returns a Plan holding fingerprints of the whole storage and of the slot, plus
 * an expiry. confirm needs that Plan before expiry: it re-snapshots, refuses on any fingerprint
 * change and repeats the restorability check. It then backs up the current stack as a new receipt,
 * writes the original bytes and verifies every slot by readback. A failure after the write
 * restores the updated stack while the slot still holds the original, then throws.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Restores the historical presentation of one player storage slot from that slot's original
 * receipt, after a verified backup of the updated stack. The plan is bound to the whole storage.
 */
final class DoctorLiveInventoryRollback {
    /**
     * Any layout other than exactly 36 storage slots is refused by snapshotStorage, and slot
     * indices are checked against this bound.
     */
    private static final int STORAGE_SLOTS = 36;
    /**
     * A plan previewed at 1,000 ms expires at 61,000, so confirm at 61,000 is still accepted and
     * at 61,001 is refused.
     */
    private static final long PLAN_TTL_MILLIS = 60_000L;

    record Plan(int slot, UUID originalReceipt, String storageFingerprint, String slotFingerprint, long expiresAtMillis) {}

    record Result(int slot, UUID originalReceipt, UUID updatedBackupReceipt) {}

    private DoctorLiveInventoryRollback() {}

    /** Exact bytes of the 36 storage slots, null for empty; two reads must agree. */
    static byte[][] snapshotStorage(Inventory inventory) throws IOException {
        if (inventory == null || inventory.getStorageContents().length != STORAGE_SLOTS) {
            throw new IOException("Unsupported player storage layout");
        }
        byte[][] first = DoctorLiveItemUpdate.exactContainerSlots(inventory);
        if (!DoctorLiveItemUpdate.sameSlotBytes(first, DoctorLiveItemUpdate.exactContainerSlots(inventory))) {
            throw new IOException("Player storage changed during native snapshot");
        }
        // copyOf fixes the array at exactly 36 entries, padding with null or truncating.
        return Arrays.copyOf(first, STORAGE_SLOTS);
    }

    static Plan preview(Inventory inventory, Path pluginFolder, UUID owner, UUID originalReceipt, int slot,
            Function<ItemStack, ItemStack> templates, long nowMillis) throws IOException {
        if (slot < 0 || slot >= STORAGE_SLOTS) {
            throw new IOException("Rollback slot is outside player storage");
        }
        byte[][] storage = snapshotStorage(inventory);
        ItemStack current = inventory.getItem(slot);
        // Preview runs the same restorability check that confirm repeats, so a plan is issued only
        // for a slot that passes it at preview time.
        requireRestorable(DoctorHistoricalStackRepair.readVerifiedBackup(pluginFolder, owner, originalReceipt),
                current, templates);
        return new Plan(slot, originalReceipt, DoctorLiveItemUpdate.slotsSha256(storage),
                DoctorHistoricalStackRepair.fingerprint(current), nowMillis + PLAN_TTL_MILLIS);
    }

    static Result confirm(Inventory inventory, Path pluginFolder, UUID owner, Plan plan,
            Function<ItemStack, ItemStack> templates, long nowMillis) throws IOException {
        // Expiry is checked before anything in storage or on disk is read.
        if (plan.expiresAtMillis() < nowMillis) {
            throw new IOException("Rollback plan expired");
        }
        int slot = plan.slot();
        byte[][] before = snapshotStorage(inventory);
        ItemStack current = inventory.getItem(slot);
        // Both hashes must match the preview, so a change in any of the 36 slots refuses, not only
        // a change in the target slot.
        if (!plan.storageFingerprint().equals(DoctorLiveItemUpdate.slotsSha256(before))
                || !plan.slotFingerprint().equals(DoctorHistoricalStackRepair.fingerprint(current))) {
            throw new IOException("Player storage changed since the rollback preview");
        }
        ItemStack original = DoctorHistoricalStackRepair.readVerifiedBackup(pluginFolder, owner, plan.originalReceipt());
        // Checked again because the receipt and templates are read afresh here rather than carried
        // over from preview.
        requireRestorable(original, current, templates);

        // The updated stack is backed up and verified before the slot is written.
        byte[] updatedBytes = before[slot];
        // before[slot] holds the exact bytes of the current stack from the snapshot just matched
        // against the plan.
        UUID updated = DoctorLiveItemUpdate.receiptId(owner, DoctorHistoricalStackRepair.backup(pluginFolder, owner, updatedBytes));
        // Nothing has been written to the inventory yet, so failing here leaves the slot
        // untouched.
        if (!Arrays.equals(updatedBytes, DoctorHistoricalStackRepair.readVerifiedBackup(pluginFolder, owner, updated).serializeAsBytes())
                || !DoctorLiveItemUpdate.sameSlotBytes(before, snapshotStorage(inventory))) {
            throw new IOException("Updated stack backup or player storage changed before the rollback");
        }

        byte[] originalBytes = original.serializeAsBytes();
        try {
            // From this write on, any failure reaches the catch, which may undo the write.
            inventory.setItem(slot, ItemStack.deserializeBytes(originalBytes));
            byte[][] after = snapshotStorage(inventory);
            if (!Arrays.equals(originalBytes, after[slot])) {
                throw new IOException("Rollback readback disagrees with the original receipt");
            }
            // Every other slot must still hold the bytes seen before the write.
            after[slot] = updatedBytes;
            if (!DoctorLiveItemUpdate.sameSlotBytes(before, after)) {
                throw new IOException("Another player storage slot changed during the rollback");
            }
        } catch (IOException | RuntimeException exception) {
            // The updated stack goes back only while the slot still holds the restored original.
            ItemStack written = inventory.getItem(slot);
            if (written != null && Arrays.equals(originalBytes, written.serializeAsBytes())) {
                inventory.setItem(slot, ItemStack.deserializeBytes(updatedBytes));
            }
            // Both the original receipt and the backup of the updated stack stay on disk whether
            // or not the slot was restored.
            throw new IOException("Rollback interrupted; both receipts retained", exception);
        }
        // The result pairs the original receipt with the new backup of the stack that was
        // replaced.
        return new Result(slot, plan.originalReceipt(), updated);
    }

    /**
     * The original and the current stack must carry the same registered ID, material and amount,
     * and differ only in presentation.
     */
    private static void requireRestorable(ItemStack original, ItemStack current, Function<ItemStack, ItemStack> templates)
            throws IOException {
        // Empty or air slots, and stacks for which templates returns null, fail the check below.
        ItemStack template = current == null || current.getType().isAir() ? null : templates.apply(current);
        // Amounts must match here because inspectHistoricalPresentation sets both copies to amount
        // 1 and would otherwise overlook a count difference.
        if (template == null
                || !DoctorLiveItemUpdate.sameRegisteredId(current, template)
                || !DoctorLiveItemUpdate.sameRegisteredId(original, template)
                || original.getAmount() != current.getAmount()
                || !DoctorIdentityCommand.inspectHistoricalPresentation(original, current).candidate()) {
            throw new IOException("Original receipt and current slot differ beyond historical styling");
        }
    }
}
