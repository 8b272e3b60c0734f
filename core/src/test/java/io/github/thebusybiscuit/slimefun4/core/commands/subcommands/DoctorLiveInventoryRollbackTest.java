/*
 * Tests live inventory updating. scan builds a preview of style-only candidates; confirm backs up
 * each original and restyles it; cancel drops the preview. rollback-preview and rollback-confirm
 * restore a stack from its receipt, and verify-evidence audits an exported pair of receipts. Two
 * tests call DoctorLiveInventoryRollback directly with explicit millisecond timestamps to cover
 * plan expiry and changed storage. Each test gets a fresh harness in a JUnit temp folder, closed
 * afterwards.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import static io.github.thebusybiscuit.slimefun4.StandInHarness.amount;
import static io.github.thebusybiscuit.slimefun4.StandInHarness.styled;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DoctorLiveInventoryRollbackTest {

    @TempDir
    Path folder;

    private StandInHarness harness;
    private PlayerInventory storage;
    private ItemStack template;
    private ItemStack old;

    @BeforeEach
    void start() {
        harness = new StandInHarness(folder);
        storage = harness.player.getInventory();
        template = StandInHarness.register("COPPER_WIRE", Material.COPPER_INGOT, "&6Copper Wire", "&7Conducts power").getItem();
        // old differs from the COPPER_WIRE template only in colour codes, the one kind of
        // difference these commands update.
        old = styled(template, "&eCopper Wire", "&8Conducts power");
    }

    @AfterEach
    void stop() {
        harness.close();
    }

    @Test
    void scanAndConfirmUpdateOnlyStyleOnlyCandidates() {
        ItemStack renamed = styled(template, "&6Copper Cable", "&7Conducts power");
        ItemStack ghost = template.clone();
        // ghost keeps the template's look but sets slimefun:slimefun_item to GHOST, an ID never
        // registered here, so it is counted as an unknown ID.
        ghost.editMeta(meta -> meta.getPersistentDataContainer().set(new NamespacedKey("slimefun", "slimefun_item"), PersistentDataType.STRING, "GHOST"));
        storage.setItem(0, amount(old, 5));
        storage.setItem(3, amount(old, 2));
        storage.setItem(5, renamed);
        storage.setItem(7, ghost);
        List<String> scan = harness.run("/sf doctor identity live scan");
        // Slots 0 and 3 are the candidates. The renamed stack (meaningful text) and ghost (unknown
        // ID) are refused, giving 2 and 2.
        assertTrue(scan.contains("Safe style-only candidates: 2 | Refused/unknown: 2"), scan.toString());
        assertTrue(scan.contains("Blank-lore layout: 0 | Meaningful text: 1 | Non-presentation data: 0 | Unknown IDs: 1"), scan.toString());

        List<String> confirm = harness.run("/sf doctor identity live confirm");
        assertEquals("Updated 2 eligible live inventory stack(s). Original bytes verified on disk.", confirm.get(0));
        // Confirm lists one receipt line per updated slot, in slot order.
        assertTrue(confirm.get(1).startsWith("Slot 0 | Private backup receipt: ") && confirm.get(2).startsWith("Slot 3 |"), confirm.toString());
        assertArrayEquals(amount(template, 5).serializeAsBytes(), storage.getItem(0).serializeAsBytes());
        assertArrayEquals(amount(template, 2).serializeAsBytes(), storage.getItem(3).serializeAsBytes());
        // Refused stacks keep their exact bytes after confirm.
        assertArrayEquals(renamed.serializeAsBytes(), storage.getItem(5).serializeAsBytes());
        assertArrayEquals(ghost.serializeAsBytes(), storage.getItem(7).serializeAsBytes());

        // A fresh scan picks up slot 9, but cancel discards that preview. A following confirm
        // finds nothing to apply, and slot 9 keeps its old bytes.
        storage.setItem(9, old);
        harness.run("/sf doctor identity live scan");
        assertEquals(List.of("Pending live item update preview canceled; no items changed."), harness.run("/sf doctor identity live cancel"));
        assertEquals(List.of("No current matching live preview. Run /sf doctor identity live scan."), harness.run("/sf doctor identity live confirm"));
        assertArrayEquals(old.serializeAsBytes(), storage.getItem(9).serializeAsBytes());
    }

    @Test
    void rollbackRestoresTheOriginalStackFromItsReceipt() throws IOException {
        storage.setItem(0, amount(old, 5));
        storage.setItem(1, amount(old, 2));
        harness.run("/sf doctor identity live scan");
        // The receipt for slot 0 is taken from the second confirm line.
        String receipt = harness.run("/sf doctor identity live confirm").get(1).substring("Slot 0 | Private backup receipt: ".length());

        // Slot 1 now holds current copies at amount 2, while the receipt holds the original
        // 5-stack of slot 0, so the preview is refused.
        assertEquals(List.of("Original receipt and current inventory slot do not match. Nothing changed."),
                harness.run("/sf doctor identity live rollback-preview " + receipt + " 1"));
        List<String> preview = harness.run("/sf doctor identity live rollback-preview " + receipt + " 0");
        assertEquals("Postrestart live-batch recovery preview | Slot: 0 | Original receipt: " + receipt, preview.get(0));
        // Restoring puts back the exact 5-item original and first backs up the updated stack it
        // replaces. That new receipt is on the third line.
        List<String> restored = harness.run("/sf doctor identity live rollback-confirm");
        assertEquals("Restored old presentation in slot 0 with the exact original amount and typed item data.", restored.get(0), restored.toString());
        assertEquals("Historical original receipt: " + receipt, restored.get(1));
        assertArrayEquals(amount(old, 5).serializeAsBytes(), storage.getItem(0).serializeAsBytes());
        UUID updated = UUID.fromString(restored.get(2).substring("New backup of the previously updated stack: ".length()));
        assertArrayEquals(amount(template, 5).serializeAsBytes(),
                DoctorHistoricalStackRepair.readVerifiedBackup(harness.plugin.getDataFolder().toPath(), harness.player.getUniqueId(), updated).serializeAsBytes());
        // A rollback plan is used once, so a second confirm finds nothing pending.
        assertEquals(List.of("No pending matching inventory rollback. Run rollback-preview first."), harness.run("/sf doctor identity live rollback-confirm"));
    }

    @Test
    void verifyEvidenceClassifiesAnExportedPair() {
        storage.setItemInMainHand(amount(old, 3));
        storage.setItemInOffHand(template);
        List<String> export = harness.run("/sf doctor identity export");
        String oldReceipt = export.get(1).substring("Main-hand receipt: ".length());
        String templateReceipt = export.get(2).substring("Offhand receipt: ".length());
        // verify-evidence takes the old receipt first and the template receipt second, and checks
        // the template receipt against the current registration.
        List<String> audit = harness.run("/sf doctor identity live verify-evidence " + oldReceipt + " " + templateReceipt);
        assertTrue(audit.contains("Old receipt ID: COPPER_WIRE | Template receipt ID: COPPER_WIRE"), audit.toString());
        assertTrue(audit.contains("Template receipt vs current registered template: MATCH"), audit.toString());
        assertTrue(audit.contains("Old stack against the template receipt: STYLE_ONLY_CANDIDATE"), audit.toString());
    }

    @Test
    void confirmRefusesAPlanWhoseSlotChangedAfterScan() {
        storage.setItem(0, old);
        storage.setItem(1, old);
        harness.run("/sf doctor identity live scan");
        // Changing slot 1 after the scan makes confirm refuse the whole plan. Slot 0, which did
        // not change, is left as it was too, so no partial update happens.
        storage.setItem(1, amount(old, 4));
        assertEquals("Live item update was refused or interrupted. Check inventory and private backups.",
                harness.run("/sf doctor identity live confirm").get(0));
        assertArrayEquals(old.serializeAsBytes(), storage.getItem(0).serializeAsBytes());
        assertArrayEquals(amount(old, 4).serializeAsBytes(), storage.getItem(1).serializeAsBytes());
    }

    @Test
    void rollbackRefusesAnExpiredPlanAndAChangedStorage() throws IOException {
        Path data = harness.plugin.getDataFolder().toPath();
        UUID owner = harness.player.getUniqueId();
        // The backup is written directly, bypassing the commands, to get a receipt for a rollback
        // plan.
        UUID receipt = DoctorLiveItemUpdate.receiptId(owner, DoctorHistoricalStackRepair.backup(data, owner, old.serializeAsBytes()));
        storage.setItem(4, template);
        // With a clock of 1000 ms the plan expires at 61000 ms, a 60000 ms window.
        DoctorLiveInventoryRollback.Plan plan =
                DoctorLiveInventoryRollback.preview(storage, data, owner, receipt, 4, DoctorLiveItemUpdate::registeredTemplate, 1_000L);
        assertEquals(61_000L, plan.expiresAtMillis());
        // Confirming at 61001 ms, one millisecond past expiry, throws.
        assertThrows(IOException.class,
                () -> DoctorLiveInventoryRollback.confirm(storage, data, owner, plan, DoctorLiveItemUpdate::registeredTemplate, 61_001L));
        // At 2000 ms the plan is still valid, but a new stone stack in slot 20 changes the
        // storage, so confirm throws and slot 4 keeps its template bytes.
        storage.setItem(20, new ItemStack(Material.STONE));
        assertThrows(IOException.class,
                () -> DoctorLiveInventoryRollback.confirm(storage, data, owner, plan, DoctorLiveItemUpdate::registeredTemplate, 2_000L));
        assertArrayEquals(template.serializeAsBytes(), storage.getItem(4).serializeAsBytes());
    }

    @Test
    void auditRefusesATamperedReceipt() throws IOException {
        Path data = harness.plugin.getDataFolder().toPath();
        UUID owner = harness.player.getUniqueId();
        // capture writes receipts for both stacks under recovery/items as <owner>-<receipt>.bin.
        // Flipping a bit in the first byte of the main receipt makes verify-evidence reply with
        // its general refusal.
        DoctorIdentityEvidenceExport.Evidence evidence = DoctorIdentityEvidenceExport.capture(data, owner, old, template);
        Path file = data.resolve("recovery/items/" + owner + "-" + evidence.mainReceipt() + ".bin");
        byte[] bytes = Files.readAllBytes(file);
        bytes[0] ^= 1;
        Files.write(file, bytes);
        assertEquals(List.of("Provide two of your own private, untampered evidence receipt UUIDs. Nothing was changed."),
                harness.run("/sf doctor identity live verify-evidence " + evidence.mainReceipt() + " " + evidence.offhandReceipt()));
    }
}
