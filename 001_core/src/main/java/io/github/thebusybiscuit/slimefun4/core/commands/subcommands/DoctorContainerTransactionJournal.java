package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class DoctorContainerTransactionJournal {

    enum State { ORIGINAL, APPLIED, DIVERGED }

    record Journal(UUID id, int changedSlots, int beforeItems, int afterItems) {}

    record Inspection(State state, int slots, int changes, int originalItems, int proposedItems,
            List<Integer> appliedCandidates, List<Integer> originalCandidates, List<Integer> unexpectedSlots,
            boolean expectedOnlyPartial, boolean attemptBlocked) {}

    private DoctorContainerTransactionJournal() {}

    static Journal begin(Path dataFolder, UUID owner, UUID receipt, DoctorContainerEvidenceEnvelope.Binding binding,
            Inventory live, Function<ItemStack, ItemStack> templates) throws IOException {
        throw new UnsupportedOperationException("begin: filled by the container journal issue");
    }

    static Journal revalidate(Path dataFolder, UUID owner, UUID journal, DoctorContainerEvidenceEnvelope.Binding binding,
            Inventory live, Function<ItemStack, ItemStack> templates) throws IOException {
        throw new UnsupportedOperationException("revalidate: filled by the container journal issue");
    }

    static Inspection inspect(Path dataFolder, UUID owner, UUID journal, DoctorContainerEvidenceEnvelope.Binding binding,
            Inventory live) throws IOException {
        throw new UnsupportedOperationException("inspect: filled by the container journal issue");
    }
}
