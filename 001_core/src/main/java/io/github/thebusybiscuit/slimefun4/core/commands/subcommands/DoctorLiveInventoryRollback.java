package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class DoctorLiveInventoryRollback {

    record Plan(int slot, UUID originalReceipt, String storageFingerprint, String slotFingerprint, long expiresAtMillis) {}

    record Result(int slot, UUID originalReceipt, UUID updatedBackupReceipt) {}

    private DoctorLiveInventoryRollback() {}

    static byte[][] snapshotStorage(Inventory inventory) throws IOException {
        throw new UnsupportedOperationException("snapshotStorage: filled by the live rollback issue");
    }

    static Plan preview(Inventory inventory, Path pluginFolder, UUID owner, UUID originalReceipt, int slot,
            Function<ItemStack, ItemStack> templates, long nowMillis) throws IOException {
        throw new UnsupportedOperationException("preview: filled by the live rollback issue");
    }

    static Result confirm(Inventory inventory, Path pluginFolder, UUID owner, Plan plan,
            Function<ItemStack, ItemStack> templates, long nowMillis) throws IOException {
        throw new UnsupportedOperationException("confirm: filled by the live rollback issue");
    }
}
