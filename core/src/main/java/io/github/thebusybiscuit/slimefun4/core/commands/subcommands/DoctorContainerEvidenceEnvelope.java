/*
 * Saves the exact serialized bytes of every slot of a physical container into a private file, and
 * later checks the live container against that file. A Binding ties each file to one world, block
 * position, block-data string and slot count. The receipt UUID plus the operator UUID name the
 * file under recovery/containers. capture writes a payload followed by its SHA-256 digest, then
 * reads the file back. verify, openVerifiedOriginal and assess all load the file through read,
 * which checks the digest, header, owner, stack lengths and that each stack re-serializes to
 * identical bytes. Every live-inventory read is bracketed by a preimage and a containerUnchanged
 * check.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class DoctorContainerEvidenceEnvelope {
    /**
     * MAX_SLOTS of 54 fits a double chest; MAX_BLOCK_DATA bounds the block-data string length.
     */
    private static final int MAGIC = 0x53464C43, VERSION = 1, MAX_SLOTS = 54, MAX_BLOCK_DATA = 512;
    private static final int MAX_ITEM_BYTES = 256 * 1024, MAX_NATIVE_BYTES = 2 * 1024 * 1024;
    /**
     * The file cap adds 4 KiB of headroom to the 2 MiB stack budget for header fields and per-slot
     * length prefixes; the digest takes the last 32 bytes.
     */
    private static final int MAX_FILE_BYTES = MAX_NATIVE_BYTES + 4 * 1024, SHA256_LENGTH = 32;

    private DoctorContainerEvidenceEnvelope() {
    }

    /**
     * Record equality over all six fields decides whether stored evidence belongs to the block
     * being inspected. The compact constructor rejects a null world, blank or overlong block data,
     * and slot counts outside 1 to 54. It runs on both capture and readback.
     */
    record Binding(UUID worldId, int x, int y, int z, String blockData, int slots) {
        Binding {
            if (worldId == null || blockData == null || blockData.isBlank() || blockData.length() > MAX_BLOCK_DATA
                || slots < 1 || slots > MAX_SLOTS) {
                throw new IllegalArgumentException("Unsupported physical container binding");
            }
        }

        /**
         * Uses block-rounded coordinates and the full block-data string, so a rotated or otherwise
         * changed block produces a different Binding.
         */
        static Binding from(Location location, BlockState state, Inventory inventory) {
            if (location == null || location.getWorld() == null || state == null || inventory == null) {
                throw new IllegalArgumentException("Missing physical block location");
            }
            return new Binding(location.getWorld().getUID(), location.getBlockX(), location.getBlockY(),
                location.getBlockZ(), state.getBlockData().getAsString(), inventory.getSize());
        }
    }

    record Receipt(UUID id, int slots) {
    }

    record Verification(int slots, boolean unchanged) {
    }

    /**
     * Counts copied from the read-only preview. boundedCandidates is the number of preview
     * entries, and candidateSlots lists their slot indices in entry order.
     */
    record Assessment(int slots, int mismatched, int eligible, int boundedCandidates, int refused, int blankLoreOnly,
        int meaningfulText, int functionalMetadata, int unknownIds, List<Integer> candidateSlots) {
    }

    static Receipt capture(Path pluginFolder, UUID operator, Binding binding,
        Inventory inventory) throws IOException {
        validateArguments(operator, binding, inventory);
        // The preimage is taken before the slots are copied, so an edit made while copying is
        // caught on the next line.
        DoctorLiveItemUpdate.ContainerPreimage before =
            DoctorLiveItemUpdate.captureContainerPreimage(inventory);
        byte[][] originalSlots = DoctorLiveItemUpdate.exactContainerSlots(inventory);
        if (!DoctorLiveItemUpdate.containerUnchanged(inventory, before)) {
            throw new IOException("Physical inventory changed before private container evidence backup");
        }
        byte[] payload = encode(operator, binding, originalSlots);
        byte[] digest = sha256(payload);
        Path directory = directory(pluginFolder, "containers");
        UUID id = UUID.randomUUID();
        // CREATE_NEW makes the open fail if a file with this name already exists, so no earlier
        // evidence is ever overwritten.
        Path target = directory.resolve(operator + "-" + id + ".bin");
        try (FileChannel channel = FileChannel.open(target, StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            writeAll(channel, payload);
            writeAll(channel, digest);
            // Forcing content and metadata to storage before readback makes the check below read
            // what is on disk.
            channel.force(true);
        }
        // The new file is validated through the same read path later callers use, so a capture
        // only succeeds if its evidence can be opened again.
        Saved saved = read(pluginFolder, operator, id);
        if (!saved.binding().equals(binding) || !sameSlots(originalSlots, saved.slots())) {
            throw new IOException("Private container evidence did not survive exact-byte readback");
        }
        // Checked again after the disk I/O, because the inventory may change while the file is
        // written.
        if (!DoctorLiveItemUpdate.containerUnchanged(inventory, before)) {
            throw new IOException("Physical inventory changed while persisting private container evidence");
        }
        return new Receipt(id, binding.slots());
    }

    /**
     * Unlike assess, a content mismatch is not an error here; it is reported through the unchanged
     * flag. A binding mismatch or an unreadable file still throws.
     */
    static Verification verify(Path pluginFolder, UUID operator, UUID receipt,
        Binding binding, Inventory inventory) throws IOException {
        validateArguments(operator, binding, inventory);
        Saved saved = read(pluginFolder, operator, receipt);
        if (!saved.binding().equals(binding)) {
            throw new IOException("Private container receipt belongs to another physical block");
        }
        DoctorLiveItemUpdate.ContainerPreimage before =
            DoctorLiveItemUpdate.captureContainerPreimage(inventory);
        byte[][] observed = DoctorLiveItemUpdate.exactContainerSlots(inventory);
        if (!DoctorLiveItemUpdate.containerUnchanged(inventory, before)) {
            throw new IOException("Physical inventory changed while verifying original evidence");
        }
        return new Verification(binding.slots(), sameSlots(saved.slots(), observed));
    }

    static byte[][] openVerifiedOriginal(Path pluginFolder, UUID operator, UUID receipt,
        Binding binding) throws IOException {
        if (operator == null || binding == null) {
            throw new IOException("Missing original physical-container owner or binding");
        }
        Saved saved = read(pluginFolder, operator, receipt);
        if (!saved.binding().equals(binding)) {
            throw new IOException("Private original container receipt is bound to another location");
        }
        // Each non-null slot array is cloned and empty slots stay null, so the result mirrors the
        // original layout slot by slot.
        byte[][] exact = new byte[saved.slots().length][];
        for (int slot = 0; slot < exact.length; slot++) {
            exact[slot] = saved.slots()[slot] == null ? null : saved.slots()[slot].clone();
        }
        return exact;
    }

    /**
     * Fails unless the live contents still equal the saved original byte for byte. It then runs a
     * preview with the template resolver and fails if the container changed during that preview.
     */
    static Assessment assess(Path pluginFolder, UUID operator, UUID receipt, Binding binding,
        Inventory inventory, Function<ItemStack, ItemStack> templates) throws IOException {
        validateArguments(operator, binding, inventory);
        if (templates == null) throw new IOException("Missing read-only current-template resolver");
        Saved saved = read(pluginFolder, operator, receipt);
        if (!saved.binding().equals(binding)) {
            throw new IOException("Private original receipt does not belong to this physical container");
        }
        DoctorLiveItemUpdate.ContainerPreimage before =
            DoctorLiveItemUpdate.captureContainerPreimage(inventory);
        byte[][] observed = DoctorLiveItemUpdate.exactContainerSlots(inventory);
        if (!sameSlots(saved.slots(), observed)
            || !DoctorLiveItemUpdate.containerUnchanged(inventory, before)) {
            throw new IOException("Physical container no longer matches its private original receipt");
        }
        DoctorLiveItemUpdate.Preview preview =
            DoctorLiveItemUpdate.preview(inventory, templates, binding.slots());
        if (!DoctorLiveItemUpdate.containerUnchanged(inventory, before)) {
            throw new IOException("Physical container changed during read-only identity assessment");
        }
        return new Assessment(binding.slots(), preview.mismatched(), preview.eligible(),
            preview.entries().size(), preview.refused(), preview.blankLoreOnly(), preview.meaningfulText(),
            preview.functionalMetadata(), preview.unknownIds(),
            preview.entries().stream().map(DoctorLiveItemUpdate.Entry::slot).toList());
    }

    /**
     * Both the reported size and the storage-contents length must equal the bound slot count; for
     * example, a 27-slot binding against a 54-slot inventory is refused.
     */
    private static void validateArguments(UUID operator, Binding binding, Inventory inventory)
        throws IOException {
        if (operator == null || binding == null || inventory == null
            || inventory.getSize() != binding.slots() || inventory.getStorageContents().length != binding.slots()) {
            throw new IOException("Invalid private physical container evidence request");
        }
    }

    /**
     * The layout is magic, version, owner UUID, world UUID, x, y, z, block data as modified UTF-8,
     * the slot count, and then, for each slot, either -1 for an empty slot or a length followed by
     * that many bytes.
     */
    private static byte[] encode(UUID owner, Binding binding, byte[][] slots) throws IOException {
        if (slots.length != binding.slots()) {
            throw new IOException("Container slot size differs from location binding");
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            writeUuid(out, owner);
            writeUuid(out, binding.worldId());
            out.writeInt(binding.x());
            out.writeInt(binding.y());
            out.writeInt(binding.z());
            out.writeUTF(binding.blockData());
            out.writeInt(slots.length);
            int total = 0;
            for (byte[] item : slots) {
                if (item == null) {
                    out.writeInt(-1);
                    continue;
                }
                // The running-total test is written as a subtraction so it cannot overflow: with a
                // total of 2,000,000 and an item of 200,000, 2,000,000 > 2,097,152 - 200,000 =
                // 1,897,152, so the item is rejected.
                if (item.length == 0 || item.length > MAX_ITEM_BYTES
                    || total > MAX_NATIVE_BYTES - item.length) {
                    throw new IOException("Oversized private container original");
                }
                total += item.length;
                out.writeInt(item.length);
                out.write(item);
            }
        }
        byte[] result = buffer.toByteArray();
        // The payload leaves room for the 32-byte digest, so the finished file stays within
        // MAX_FILE_BYTES, which read enforces.
        if (result.length > MAX_FILE_BYTES - SHA256_LENGTH) {
            throw new IOException("Private container envelope too large");
        }
        return result;
    }

    private static Saved read(Path pluginFolder, UUID owner, UUID receipt) throws IOException {
        if (owner == null || receipt == null) {
            throw new IOException("Invalid private container owner or receipt");
        }
        Path target = directory(pluginFolder, "containers").resolve(owner + "-" + receipt + ".bin");
        // The file must be a regular file without following links, and it must be larger than the
        // digest so that some payload exists.
        if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
            || Files.size(target) <= SHA256_LENGTH || Files.size(target) > MAX_FILE_BYTES) {
            throw new IOException("Private container original evidence is missing or oversized");
        }
        byte[] bytes = Files.readAllBytes(target);
        int payloadLength = bytes.length - SHA256_LENGTH;
        // The digest covers only the payload bytes and is compared against the trailing 32 bytes.
        if (payloadLength <= 0 || !MessageDigest.isEqual(Arrays.copyOfRange(
            bytes, payloadLength, bytes.length), sha256(Arrays.copyOf(bytes, payloadLength)))) {
            throw new IOException("Private container evidence digest mismatch");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 0, payloadLength))) {
            // The owner stored inside the payload must match the requested owner, not just the
            // file name.
            if (in.readInt() != MAGIC || in.readInt() != VERSION || !owner.equals(readUuid(in))) {
                throw new IOException("Private container envelope version or owner mismatch");
            }
            UUID world = readUuid(in);
            int x = in.readInt();
            int y = in.readInt();
            int z = in.readInt();
            String block = in.readUTF();
            int count = in.readInt();
            // Building the Binding re-runs its range checks on the stored count. An
            // IllegalArgumentException from it reaches the catch below and becomes an IOException.
            Binding binding = new Binding(world, x, y, z, block, count);
            byte[][] slots = new byte[count][];
            int total = 0;
            for (int slot = 0; slot < slots.length; slot++) {
                int length = in.readInt();
                if (length == -1) {
                    continue;
                }
                // These are the same bounds encode applies, so any file encode can produce passes
                // this check.
                if (length < 1 || length > MAX_ITEM_BYTES || total > MAX_NATIVE_BYTES - length) {
                    throw new IOException("Private container evidence has an invalid stack length");
                }
                total += length;
                byte[] original = new byte[length];
                in.readFully(original);
                try {
                    // Each stack must deserialize to a non-air item that serializes back to
                    // exactly the stored bytes; any runtime failure from either step is wrapped as
                    // an IOException.
                    ItemStack item = ItemStack.deserializeBytes(original);
                    if (item == null || item.getType().isAir()
                        || !Arrays.equals(original, item.serializeAsBytes())) {
                        throw new IOException("Native private container stack changed on readback");
                    }
                } catch (RuntimeException exception) {
                    throw new IOException("Native private container stack cannot be recovered", exception);
                }
                slots[slot] = original;
            }
            // On an in-memory stream, available() gives the bytes left, so any extra bytes after
            // the last slot are rejected.
            if (in.available() != 0) {
                throw new IOException("Private container evidence has trailing fields");
            }
            return new Saved(binding, slots);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid private container provenance", exception);
        }
    }

    /**
     * Validates pluginFolder/recovery/kind without following links, creates any missing levels,
     * and then checks again after creation.
     */
    static Path directory(Path pluginFolder, String kind) throws IOException {
        if (pluginFolder == null) {
            throw new IOException("Missing plugin recovery directory");
        }
        Path recovery = pluginFolder.resolve("recovery");
        Path kindDirectory = recovery.resolve(kind);
        // With NOFOLLOW_LINKS, an existing symlink counts as existing but not as a directory, so a
        // symlinked recovery or kind directory is refused.
        if (!Files.isDirectory(pluginFolder, LinkOption.NOFOLLOW_LINKS)
            || (Files.exists(recovery, LinkOption.NOFOLLOW_LINKS)
            && !Files.isDirectory(recovery, LinkOption.NOFOLLOW_LINKS))
            || (Files.exists(kindDirectory, LinkOption.NOFOLLOW_LINKS)
            && !Files.isDirectory(kindDirectory, LinkOption.NOFOLLOW_LINKS))) {
            throw new IOException("Container evidence recovery path must not be a symlink");
        }
        Files.createDirectories(kindDirectory);
        if (!Files.isDirectory(recovery, LinkOption.NOFOLLOW_LINKS)
            || !Files.isDirectory(kindDirectory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Container evidence recovery directory was replaced");
        }
        return kindDirectory;
    }

    /**
     * Writes 16 bytes, most significant half first; readUuid reads them back in the same order.
     */
    static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    static void writeAll(FileChannel channel, byte[] bytes) throws IOException {
        ByteBuffer source = ByteBuffer.wrap(bytes);
        // A channel write may store only part of the buffer, so the loop continues until nothing
        // remains.
        while (source.hasRemaining()) {
            channel.write(source);
        }
    }

    static byte[] sha256(byte[] bytes) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 unavailable", exception);
        }
    }

    /**
     * Arrays.equals treats two null slots as equal and a null slot against a filled one as
     * different.
     */
    private static boolean sameSlots(byte[][] left, byte[][] right) {
        if (left.length != right.length) {
            return false;
        }
        for (int slot = 0; slot < left.length; slot++) {
            if (!Arrays.equals(left[slot], right[slot])) {
                return false;
            }
        }
        return true;
    }

    private record Saved(Binding binding, byte[][] slots) {
    }
}
