/*
 * Saves and rereads a journal that proposes a style-only update for each slot of one container.
 * begin checks the live container against its verified original receipt, builds the proposal from
 * a template resolver, writes the journal and reads it back; revalidate and inspect later reopen
 * that journal against the live inventory. Each of these captures a container preimage first and
 * checks it last, so a change during the work fails with IOException. read is the only loader, and
 * it checks digest, magic, version, owner and binding before any slot.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A private, read-only proposal for one physical container, saved at
 * recovery/journals/<operator>-<journal>.bin: the full-container receipt ID, the binding, then
 * per slot the original and the proposed style-only bytes, followed by their SHA-256. No chest is
 * ever written; an execution marker <operator>-<journal>.attempt beside it is only looked for.
 */
final class DoctorContainerTransactionJournal {
    /**
     * read rejects any other MAGIC or VERSION; MAX_STACK_BYTES caps one slot's serialized stack at
     * 262144 bytes on write, on read and for proposals.
     */
    private static final int MAGIC = 0x53464A4C, VERSION = 1, MAX_STACK_BYTES = 256 * 1024;
    /** Originals and proposals of 2 MiB each, plus 4 KiB for header fields. */
    private static final int MAX_PAYLOAD = 4 * 1024 * 1024 + 4 * 1024;

    /**
     * ORIGINAL when every slot holds its original bytes, APPLIED when every slot holds its
     * proposed bytes, else DIVERGED; a journal with no changed slot reads as ORIGINAL, since both
     * tests pass and ORIGINAL is checked first.
     */
    enum State { ORIGINAL, APPLIED, DIVERGED }

    /**
     * changedSlots counts slots whose bytes differ; beforeItems and afterItems sum stack amounts
     * over all slots, empty ones counting zero.
     */
    record Journal(UUID id, int changedSlots, int beforeItems, int afterItems) {}

    /**
     * The lists hold slot indexes: the two candidate lists only name changed slots, in their
     * proposed or original state, and unexpectedSlots names slots matching neither.
     */
    record Inspection(State state, int slots, int changes, int originalItems, int proposedItems,
            List<Integer> appliedCandidates, List<Integer> originalCandidates, List<Integer> unexpectedSlots,
            boolean expectedOnlyPartial, boolean attemptBlocked) {}

    private DoctorContainerTransactionJournal() {}

    /**
     * Refuses unless the live container equals the receipt byte for byte before and after the
     * journal is written and read back.
     */
    static Journal begin(Path dataFolder, UUID owner, UUID receipt, DoctorContainerEvidenceEnvelope.Binding binding,
            Inventory live, Function<ItemStack, ItemStack> templates) throws IOException {
        // Checked first, so a missing resolver fails before any receipt is read or file written.
        if (templates == null) throw new IOException("Missing read-only current-template resolver");
        byte[][] original = DoctorContainerEvidenceEnvelope.openVerifiedOriginal(dataFolder, owner, receipt, binding);
        // Taken before any comparison and checked again after readback, so an edit at any point in
        // between is caught.
        DoctorLiveItemUpdate.ContainerPreimage before = DoctorLiveItemUpdate.captureContainerPreimage(live);
        // deepEquals also compares array lengths, so a resized container or a moved stack refuses
        // before anything is written.
        if (!Arrays.deepEquals(original, DoctorLiveItemUpdate.exactContainerSlots(live))) {
            throw new IOException("Physical container no longer matches its private original receipt");
        }
        // Built from the verified original bytes, not from the live stacks.
        byte[][] proposed = propose(original, templates);
        // A fresh random ID per journal; writeReceipt opens with CREATE_NEW, so an existing
        // journal is never replaced.
        UUID id = UUID.randomUUID();
        DoctorHistoricalStackRepair.writeReceipt(dataFolder, "journals", owner + "-" + id + ".bin",
                encode(owner, receipt, binding, original, proposed));
        // Reading back through read applies the same digest, owner and binding checks that
        // revalidate and inspect use later.
        Saved saved = read(dataFolder, owner, id, binding);
        // The receipt ID and both slot arrays must survive byte for byte; on failure the written
        // file stays on disk but no Journal is returned.
        if (!receipt.equals(saved.receipt()) || !Arrays.deepEquals(original, saved.original())
                || !Arrays.deepEquals(proposed, saved.proposed())) {
            throw new IOException("Private container journal did not survive exact-byte readback");
        }
        // Checked after the file is saved, so a container edited during the write fails here with
        // the journal left behind.
        if (!DoctorLiveItemUpdate.containerUnchanged(live, before)) {
            throw new IOException("Physical container changed while saving its private journal");
        }
        return journal(id, saved);
    }

    /** Refuses unless the live container still holds the originals and today's templates give the saved proposal. */
    static Journal revalidate(Path dataFolder, UUID owner, UUID journal, DoctorContainerEvidenceEnvelope.Binding binding,
            Inventory live, Function<ItemStack, ItemStack> templates) throws IOException {
        if (templates == null) throw new IOException("Missing read-only current-template resolver");
        Saved saved = read(dataFolder, owner, journal, binding);
        DoctorLiveItemUpdate.ContainerPreimage before = DoctorLiveItemUpdate.captureContainerPreimage(live);
        // All three must hold: live slots still equal the saved originals, recomputing with
        // today's templates gives the saved proposal, and the container did not change meanwhile;
        // a template changed since begin makes the proposals differ.
        if (!Arrays.deepEquals(saved.original(), DoctorLiveItemUpdate.exactContainerSlots(live))
                || !Arrays.deepEquals(saved.proposed(), propose(saved.original(), templates))
                || !DoctorLiveItemUpdate.containerUnchanged(live, before)) {
            throw new IOException("Physical container or current templates no longer match the saved proposal");
        }
        return journal(journal, saved);
    }

    /**
     * Reports how the live container stands between originals and proposal instead of refusing on
     * mismatched contents; only a size change, a change during inspection or an unreadable journal
     * throws.
     */
    static Inspection inspect(Path dataFolder, UUID owner, UUID journal, DoctorContainerEvidenceEnvelope.Binding binding,
            Inventory live) throws IOException {
        Saved saved = read(dataFolder, owner, journal, binding);
        DoctorLiveItemUpdate.ContainerPreimage before = DoctorLiveItemUpdate.captureContainerPreimage(live);
        byte[][] observed = DoctorLiveItemUpdate.exactContainerSlots(live);
        // Slot-by-slot comparison needs equal sizes, so this is the one content mismatch that
        // throws.
        if (observed.length != saved.original().length) {
            throw new IOException("Physical container size differs from its journal");
        }
        List<Integer> applied = new ArrayList<>();
        List<Integer> originals = new ArrayList<>();
        List<Integer> unexpected = new ArrayList<>();
        boolean allOriginal = true;
        boolean allApplied = true;
        // Example: slot 0 unchanged in the journal, slot 1 showing its proposal, slot 2 its
        // original gives applied [1], originals [2], no unexpected slots, and DIVERGED with
        // expectedOnlyPartial true.
        for (int slot = 0; slot < observed.length; slot++) {
            boolean isOriginal = Arrays.equals(observed[slot], saved.original()[slot]);
            boolean isApplied = Arrays.equals(observed[slot], saved.proposed()[slot]);
            allOriginal &= isOriginal;
            allApplied &= isApplied;
            // A slot whose original and proposal are equal matches both and joins neither list.
            if (!isOriginal && !isApplied) {
                unexpected.add(slot);
            } else if (!Arrays.equals(saved.original()[slot], saved.proposed()[slot])) {
                (isApplied ? applied : originals).add(slot);
            }
        }
        if (!DoctorLiveItemUpdate.containerUnchanged(live, before)) {
            throw new IOException("Physical container changed during journal inspection");
        }
        // ORIGINAL takes precedence over APPLIED; this matters only when no slot changed.
        State state = allOriginal ? State.ORIGINAL : allApplied ? State.APPLIED : State.DIVERGED;
        Journal counts = journal(journal, saved);
        // expectedOnlyPartial is true when the container is mixed yet every slot is in one of its
        // two known states.
        return new Inspection(state, observed.length, counts.changedSlots(), counts.beforeItems(), counts.afterItems(),
                List.copyOf(applied), List.copyOf(originals), List.copyOf(unexpected),
                state == State.DIVERGED && unexpected.isEmpty(), attemptBlocked(dataFolder, owner, journal));
    }

    /** True when the execution marker exists or its absence cannot be proven. */
    private static boolean attemptBlocked(Path dataFolder, UUID owner, UUID journal) {
        try {
            Path marker = DoctorContainerEvidenceEnvelope.directory(dataFolder, "journals")
                    .resolve(owner + "-" + journal + ".attempt");
            // Files.notExists returns false both when the marker exists and when existence cannot
            // be determined, so negating it counts an unknown answer as blocked.
            return !Files.notExists(marker, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException | RuntimeException exception) {
            // A failure to resolve the journals directory also counts as blocked.
            return true;
        }
    }

    /** Each registered stack gets its style-only replacement; every other slot keeps its bytes. */
    private static byte[][] propose(byte[][] original, Function<ItemStack, ItemStack> templates) throws IOException {
        // Each slot starts with the original array reference, so empty, unregistered and rejected
        // slots keep their exact bytes.
        byte[][] proposed = new byte[original.length][];
        try {
            for (int slot = 0; slot < original.length; slot++) {
                proposed[slot] = original[slot];
                // Empty slots stay null, which writeSlot encodes as -1.
                if (original[slot] == null) continue;
                ItemStack old = ItemStack.deserializeBytes(original[slot]);
                // Only stacks carrying a registered ID reach the resolver; a null template leaves
                // the slot as it was.
                ItemStack template = DoctorLiveItemUpdate.itemId(old) == null ? null : templates.apply(old);
                // The template serves as both reference and template, so the reference test
                // reduces to the template round-tripping through its own bytes.
                ItemStack replacement = template == null ? null
                        : DoctorHistoricalStackRepair.prepare(old, template, template);
                // An oversized replacement is dropped and the slot keeps its original, since
                // writeSlot would refuse it.
                if (replacement != null && replacement.serializeAsBytes().length <= MAX_STACK_BYTES) {
                    proposed[slot] = replacement.serializeAsBytes();
                }
            }
        } catch (RuntimeException exception) {
            // Deserialization and resolver failures become IOException, so callers handle one
            // exception type.
            throw new IOException("Cannot compute the proposed container replacement", exception);
        }
        return proposed;
    }

    /**
     * Example: originals [8 coins, empty] and proposals [8 restyled coins, empty] give changed 1,
     * before 8, after 8; a slot counts as changed by bytes even when its amount stays.
     */
    private static Journal journal(UUID id, Saved saved) throws IOException {
        int changed = 0;
        int before = 0;
        int after = 0;
        try {
            for (int slot = 0; slot < saved.original().length; slot++) {
                if (!Arrays.equals(saved.original()[slot], saved.proposed()[slot])) changed++;
                before += saved.original()[slot] == null ? 0 : ItemStack.deserializeBytes(saved.original()[slot]).getAmount();
                after += saved.proposed()[slot] == null ? 0 : ItemStack.deserializeBytes(saved.proposed()[slot]).getAmount();
            }
        } catch (RuntimeException exception) {
            throw new IOException("Private container journal holds an unreadable stack", exception);
        }
        return new Journal(id, changed, before, after);
    }

    /** Layout: magic, version, owner, receipt, binding, slot count, then per slot original and proposed bytes (-1 empty). */
    private static byte[] encode(UUID owner, UUID receipt, DoctorContainerEvidenceEnvelope.Binding binding,
            byte[][] original, byte[][] proposed) throws IOException {
        // Field order must match read exactly; read takes the slot count as the binding's last
        // field, so original.length must equal binding.slots() for the journal to open.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            DoctorContainerEvidenceEnvelope.writeUuid(out, owner);
            DoctorContainerEvidenceEnvelope.writeUuid(out, receipt);
            DoctorContainerEvidenceEnvelope.writeUuid(out, binding.worldId());
            out.writeInt(binding.x());
            out.writeInt(binding.y());
            out.writeInt(binding.z());
            // writeUTF throws UTFDataFormatException when the encoded block data exceeds 65535
            // bytes.
            out.writeUTF(binding.blockData());
            out.writeInt(original.length);
            for (int slot = 0; slot < original.length; slot++) {
                writeSlot(out, original[slot]);
                writeSlot(out, proposed[slot]);
            }
        }
        // Checked on the whole encoding, so no oversized payload reaches writeReceipt; read passes
        // the same limit to readReceipt.
        if (buffer.size() > MAX_PAYLOAD) throw new IOException("Private container journal too large");
        return buffer.toByteArray();
    }

    private static void writeSlot(DataOutputStream out, byte[] item) throws IOException {
        if (item == null) {
            out.writeInt(-1);
            return;
        }
        // Refusing zero-length or oversized bytes keeps everything written inside readSlot's
        // accepted range of 1 to MAX_STACK_BYTES.
        if (item.length == 0 || item.length > MAX_STACK_BYTES) throw new IOException("Oversized private journal stack");
        out.writeInt(item.length);
        out.write(item);
    }

    /** Verifies the digest, then the owner and binding recorded inside against this request. */
    private static Saved read(Path dataFolder, UUID owner, UUID journal, DoctorContainerEvidenceEnvelope.Binding binding)
            throws IOException {
        // Checked before any file name is built from these values.
        if (owner == null || journal == null || binding == null) {
            throw new IOException("Invalid private container journal request");
        }
        // readReceipt verifies size and SHA-256 before parsing, so a truncated or altered file
        // fails here.
        byte[] payload = DoctorHistoricalStackRepair.readReceipt(dataFolder, "journals", owner + "-" + journal + ".bin", MAX_PAYLOAD);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            // The owner is read from inside the file as well as used in its name, so a renamed
            // file of another owner fails.
            if (in.readInt() != MAGIC || in.readInt() != VERSION || !owner.equals(DoctorContainerEvidenceEnvelope.readUuid(in))) {
                throw new IOException("Private container journal version or owner mismatch");
            }
            UUID receipt = DoctorContainerEvidenceEnvelope.readUuid(in);
            // Stored world, position, block data and slot count must equal the requested binding
            // under Binding.equals.
            if (!binding.equals(new DoctorContainerEvidenceEnvelope.Binding(DoctorContainerEvidenceEnvelope.readUuid(in),
                    in.readInt(), in.readInt(), in.readInt(), in.readUTF(), in.readInt()))) {
                throw new IOException("Private container journal belongs to another physical block");
            }
            // Sized by the request's slot count, which the check above matched to the stored one.
            byte[][] original = new byte[binding.slots()][];
            byte[][] proposed = new byte[binding.slots()][];
            for (int slot = 0; slot < original.length; slot++) {
                original[slot] = readSlot(in);
                proposed[slot] = readSlot(in);
            }
            // available() is zero only when every byte was consumed, so extra bytes after the last
            // slot refuse the journal.
            if (in.available() != 0) throw new IOException("Private container journal has trailing fields");
            return new Saved(receipt, original, proposed);
        } catch (IllegalArgumentException exception) {
            // An IllegalArgumentException while parsing becomes IOException; a file ending early
            // already surfaces as EOFException, itself an IOException.
            throw new IOException("Invalid private container journal provenance", exception);
        }
    }

    private static byte[] readSlot(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length == -1) return null;
        // A bad length is refused before allocating, so a corrupt field cannot request a huge
        // array.
        if (length < 1 || length > MAX_STACK_BYTES) throw new IOException("Private container journal has an invalid stack length");
        byte[] item = new byte[length];
        in.readFully(item);
        return item;
    }

    /**
     * Receipt ID and both slot arrays exactly as read, with null for empty slots.
     */
    private record Saved(UUID receipt, byte[][] original, byte[][] proposed) {}
}
