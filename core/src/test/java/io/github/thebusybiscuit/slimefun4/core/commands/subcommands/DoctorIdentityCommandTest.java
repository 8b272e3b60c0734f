/*
 * Tests the hand-held identity commands compare, repair and export, and calls
 * DoctorHistoricalStackRepair directly for prepare, backups and byte comparison. Each test starts
 * a harness in a JUnit temp folder and registers COPPER_WIRE. It also builds old, a five-item copy
 * that differs from the template only in colour codes. Backups are read back with
 * readVerifiedBackup under the player's UUID, so each check confirms exact stored bytes rather
 * than just a reply.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import static io.github.thebusybiscuit.slimefun4.StandInHarness.amount;
import static io.github.thebusybiscuit.slimefun4.StandInHarness.styled;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.thebusybiscuit.slimefun4.StandInHarness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DoctorIdentityCommandTest {

    @TempDir
    Path folder;

    private StandInHarness harness;
    private PlayerInventory hands;
    private ItemStack template;
    private ItemStack old;

    @BeforeEach
    void start() {
        harness = new StandInHarness(folder);
        hands = harness.player.getInventory();
        template = StandInHarness.register("COPPER_WIRE", Material.COPPER_INGOT, "&6Copper Wire", "&7Conducts power").getItem();
        // old differs from the template only in colour codes (&e for &6, &8 for &7) and has amount
        // 5, so it is the style-only case every test uses.
        old = amount(styled(template, "&eCopper Wire", "&8Conducts power"), 5);
    }

    @Test
    void compareReportsMatchesAndPresentationOnlyDrift() {
        hands.setItemInMainHand(template);
        hands.setItemInOffHand(template);
        List<String> same = harness.run("/sf doctor identity compare");
        // Identical items in both hands must match both on stack compatibility and on typed NBT,
        // where amount is ignored.
        assertTrue(same.contains("Actual stack compatibility: MATCH") && same.contains("Typed native NBT (amount ignored, read-only): MATCH"), same.toString());
        hands.setItemInMainHand(old);
        List<String> drift = harness.run("/sf doctor identity compare");
        // Colour-only drift makes the stacks incompatible while the plain text still matches. It
        // is labelled as a candidate only, and no item changes.
        assertTrue(drift.contains("Actual stack compatibility: DIFFERENT"), drift.toString());
        assertTrue(drift.contains("Same plain text (ignores styling): MATCH"), drift.toString());
        assertTrue(drift.contains("Presentation-only candidate on detached copies; NOT an approved repair. No item changed."), drift.toString());
        // An empty offhand gets a refusal before any comparison. The console cannot hold items, so
        // it gets its own reply, read from takeMessages.
        hands.setItemInOffHand(null);
        assertEquals(List.of("Both hands must contain an item. Nothing was changed."), harness.run("/sf doctor identity compare"));
        harness.server.dispatch(harness.server.getConsole(), "/sf doctor identity compare");
        assertEquals(List.of("Identity comparison requires a player with two held items."), harness.server.getConsole().takeMessages());
    }

    @Test
    void repairRestylesTheMainHandAfterAVerifiedBackup() throws IOException {
        hands.setItemInMainHand(old);
        hands.setItemInOffHand(template);
        List<String> reply = harness.run("/sf doctor identity repair");
        // Repair gives the main hand the current template at old's amount of 5, compared byte for
        // byte.
        assertArrayEquals(amount(template, 5).serializeAsBytes(), hands.getItemInMainHand().serializeAsBytes(), reply.toString());
        // The backup receipt UUID is on the third reply line, after the "Private backup receipt: "
        // prefix.
        UUID receipt = UUID.fromString(reply.get(2).substring("Private backup receipt: ".length()));
        Path data = harness.plugin.getDataFolder().toPath();
        // The backup must hold old's original bytes, so the pre-repair stack can be recovered
        // exactly.
        assertArrayEquals(old.serializeAsBytes(), DoctorHistoricalStackRepair.readVerifiedBackup(data, harness.player.getUniqueId(), receipt).serializeAsBytes());

        // Changing the words of the name, not just their colour, is not style-only, so repair
        // refuses and the hand keeps its exact bytes.
        ItemStack renamed = styled(template, "&6Copper Cable", "&7Conducts power");
        hands.setItemInMainHand(renamed);
        assertEquals(List.of("Not a verified style-only candidate. Nothing was changed."), harness.run("/sf doctor identity repair"));
        assertArrayEquals(renamed.serializeAsBytes(), hands.getItemInMainHand().serializeAsBytes());
    }

    @Test
    void exportSavesBothHandsAsReadableReceipts() throws IOException {
        hands.setItemInMainHand(old);
        hands.setItemInOffHand(template);
        List<String> reply = harness.run("/sf doctor identity export");
        Path data = harness.plugin.getDataFolder().toPath();
        UUID main = UUID.fromString(reply.get(1).substring("Main-hand receipt: ".length()));
        UUID off = UUID.fromString(reply.get(2).substring("Offhand receipt: ".length()));
        assertArrayEquals(old.serializeAsBytes(), DoctorHistoricalStackRepair.readVerifiedBackup(data, harness.player.getUniqueId(), main).serializeAsBytes());
        assertArrayEquals(template.serializeAsBytes(), DoctorHistoricalStackRepair.readVerifiedBackup(data, harness.player.getUniqueId(), off).serializeAsBytes());
        assertArrayEquals(old.serializeAsBytes(), hands.getItemInMainHand().serializeAsBytes());
    }

    @Test
    void prepareRefusesAllButStyleOnlyDifferences() {
        // prepare returns the template at the old stack's amount only when styling is the sole
        // difference. It returns null for changed words, an extra empty lore line, or extra
        // persistent data.
        assertArrayEquals(amount(template, 5).serializeAsBytes(), DoctorHistoricalStackRepair.prepare(old, template, template).serializeAsBytes());
        assertNull(DoctorHistoricalStackRepair.prepare(styled(template, "&eCopper Cable", "&8Conducts power"), template, template));
        assertNull(DoctorHistoricalStackRepair.prepare(styled(template, "&6Copper Wire", "&7Conducts power", ""), template, template));
        ItemStack tagged = old.clone();
        tagged.editMeta(meta -> meta.getPersistentDataContainer().set(new NamespacedKey("test", "charge"), PersistentDataType.STRING, "9"));
        assertNull(DoctorHistoricalStackRepair.prepare(tagged, template, template));
    }

    @Test
    void backupsRefuseTamperingAndBytesIgnoreOnlyTheAmount() throws IOException {
        UUID owner = harness.player.getUniqueId();
        Path data = harness.plugin.getDataFolder().toPath();
        // backup writes the raw serialized bytes and returns the file path.
        Path file = DoctorHistoricalStackRepair.backup(data, owner, old.serializeAsBytes());
        byte[] bytes = Files.readAllBytes(file);
        // Flipping one bit of byte 10 must make the verified read throw. Reading under a random
        // owner UUID also throws.
        bytes[10] ^= 1;
        Files.write(file, bytes);
        // receiptId derives the receipt UUID from the owner and the backup file path.
        UUID id = DoctorLiveItemUpdate.receiptId(owner, file);
        assertThrows(IOException.class, () -> DoctorHistoricalStackRepair.readVerifiedBackup(data, owner, id));
        assertThrows(IOException.class, () -> DoctorHistoricalStackRepair.readVerifiedBackup(data, UUID.randomUUID(), id));

        // Stack amount is the only difference ignored: 7 copies match one template, but a colour
        // change or another material do not.
        assertTrue(DoctorHistoricalStackRepair.sameNativeBytesIgnoringAmount(amount(template, 7), template));
        assertFalse(DoctorHistoricalStackRepair.sameNativeBytesIgnoringAmount(old, template));
        assertFalse(DoctorHistoricalStackRepair.sameNativeBytesIgnoringAmount(new ItemStack(Material.IRON_INGOT), new ItemStack(Material.COPPER_INGOT)));
    }
}
