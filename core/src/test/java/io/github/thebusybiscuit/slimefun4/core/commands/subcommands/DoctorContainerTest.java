/*
 * Tests the container commands of doctor identity live against the chest that the harness player
 * looks at. The commands cover scanning, inspecting and exporting single slots, full-container
 * evidence receipts, and transaction journals, plus refusals for targets the commands do not
 * handle. Each test gets a fresh harness in a JUnit temp folder. setUp fills the chest at (2,64,0)
 * with one stack of each classification, and tearDown closes the harness. Commands go through run,
 * which requires exactly one reply line. id pulls receipt and journal UUIDs out of replies so that
 * later commands in the same test can name them.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.thebusybiscuit.slimefun4.StandInHarness;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInBlock;
import standin.StandInContainer;

class DoctorContainerTest {
    /**
     * Prefix shared by every command in this class; run appends the subcommand and its arguments
     * after the trailing space.
     */
    private static final String LIVE = "/sf doctor identity live ";
    /**
     * Captures the 36-character lowercase UUID after "written: " or "saved: ", which is how id
     * finds receipt and journal ids in export and journal replies.
     */
    private static final Pattern ID = Pattern.compile("(?:written|saved): ([0-9a-f-]{36})");

    @TempDir
    Path folder;
    StandInHarness harness;
    StandInBlock block;
    StandInContainer chest;
    Inventory inventory;
    ItemStack template;

    @BeforeEach
    void setUp() {
        harness = new StandInHarness(folder);
        // The registered item is the current form of DOCTOR_WAND; old differs only in colour codes
        // (&e instead of &6 on the name, &8 instead of &7 on the lore), so it is expected to
        // classify as style-only.
        template = StandInHarness.register("DOCTOR_WAND", Material.COPPER_INGOT, "&6Copper Wand", "&7Channels magic").getItem();
        ItemStack old = StandInHarness.styled(template, "&eCopper Wand", "&8Channels magic");
        // otherData keeps the current styling but carries an extra persistent data entry, so slot
        // 3 counts as other data or functional metadata rather than style-only.
        ItemStack otherData = template.clone();
        otherData.editMeta(meta -> meta.getPersistentDataContainer().set(new NamespacedKey("test", "charge"), PersistentDataType.STRING, "5"));
        // This chest at (2,64,0) lies east of (0.5,64,0.5), the position refusesUnsupportedTargets
        // returns the player to before acting on it again.
        block = harness.world.getBlockAt(2, 64, 0);
        block.setType(Material.CHEST);
        chest = (StandInContainer) block.getState();
        inventory = chest.getInventory();
        // Slot layout: 0 and 1 hold old-styled stacks of 3 and 5, slot 2 holds 2 current copies,
        // slot 3 the tagged copy, and slot 4 onward is empty; the journal test relies on this sum,
        // 3 + 5 + 2 + 1 = 11 items.
        inventory.setItem(0, StandInHarness.amount(old, 3));
        inventory.setItem(1, StandInHarness.amount(old, 5));
        inventory.setItem(2, StandInHarness.amount(template, 2));
        inventory.setItem(3, otherData);
    }

    @AfterEach
    void tearDown() {
        harness.close();
    }

    /**
     * Fails with every message printed when the command replies with anything other than one line,
     * so a test never reads a partial or extra reply.
     */
    private String run(String line) {
        List<String> messages = harness.run(LIVE + line);
        assertEquals(1, messages.size(), messages.toString());
        return messages.get(0);
    }

    private static UUID id(String message) {
        Matcher matcher = ID.matcher(message);
        // Asserting the match first turns a reply without a UUID into a test failure that shows
        // the reply, instead of an exception from UUID.fromString.
        assertTrue(matcher.find(), message);
        return UUID.fromString(matcher.group(1));
    }

    @Test
    void scanInspectAndExportOneSlot() throws Exception {
        String scan = run("scan-container");
        // Slots 0, 1 and 3 are the three that differ from the template, while current slot 2 must
        // be absent from the listed slots.
        assertTrue(scan.contains("Style-only: 2") && scan.contains("Other data: 1") && scan.contains("[0, 1, 3]"), scan);
        assertTrue(run("inspect-container 0").contains("STYLE_ONLY_CANDIDATE"));
        assertTrue(run("inspect-container 2").contains("CURRENT"));
        assertTrue(run("inspect-container 3").contains("FUNCTIONAL_METADATA"));
        assertTrue(run("inspect-container 4").contains("EMPTY"));
        // A non-numeric slot argument gets a usage reply instead of an exception.
        assertTrue(run("inspect-container x").startsWith("Specify a 0-based container slot"));
        assertTrue(run("export-container 0").startsWith("Private chest evidence saved"));
        // Export is refused for slot 2 because it already matches the current template.
        assertTrue(run("export-container 2").startsWith("Chest item evidence refused"));
        // Only the slot 0 export was accepted, yet recovery/items holds two files, so one accepted
        // export leaves two files there.
        try (var files = Files.list(harness.plugin.getDataFolder().toPath().resolve("recovery/items"))) {
            assertEquals(2, files.count());
        }
    }

    @Test
    void fullReceiptVerifyAndPreview() throws Exception {
        // The full export receipt fixes the whole chest as it is now; the later verify and preview
        // calls compare the live chest against it.
        UUID receipt = id(run("export-container-full"));
        assertTrue(run("verify-container-full " + receipt).contains("still identical: YES"));
        String preview = run("preview-container-full " + receipt);
        // Only the two style-only slots are candidates; slot 3, with its extra data, is not among
        // them.
        assertTrue(preview.contains("Style-only candidates: 2") && preview.contains("Candidate slots (first 8): [0, 1]"), preview);
        // Filling empty slot 5 is enough to make the chest differ from the receipt, so verify
        // reports NO and preview refuses to work from stale evidence.
        inventory.setItem(5, new ItemStack(Material.STONE));
        assertTrue(run("verify-container-full " + receipt).contains("still identical: NO"));
        assertTrue(run("preview-container-full " + receipt).startsWith("Container evidence refused"));
    }

    @Test
    void envelopeRefusesTamperedFileAndOtherBlock() throws Exception {
        UUID receipt = id(run("export-container-full"));
        // A barrel placed at (1,64,0), directly beside the chest, makes verify refuse even though
        // the chest contents are unchanged.
        harness.world.getBlockAt(1, 64, 0).setType(Material.BARREL);
        assertTrue(run("verify-container-full " + receipt).startsWith("Container evidence refused"));
        // Clearing the barrel again means the next refusal can come only from the altered file.
        harness.world.getBlockAt(1, 64, 0).setType(Material.AIR);
        // Full-container receipts are stored as recovery/containers/<owner UUID>-<receipt
        // UUID>.bin.
        Path file = harness.plugin.getDataFolder().toPath().resolve("recovery/containers/" + harness.player.getUniqueId() + "-" + receipt + ".bin");
        byte[] bytes = Files.readAllBytes(file);
        // Flipping the lowest bit of the middle byte is a one-bit change that verify must still
        // detect.
        bytes[bytes.length / 2] ^= 1;
        Files.write(file, bytes);
        assertTrue(run("verify-container-full " + receipt).startsWith("Container evidence refused"));
    }

    @Test
    void journalBeginInspectAndValidate() {
        UUID receipt = id(run("export-container-full"));
        String begin = run("journal-container-full " + receipt);
        // Original and proposed totals are both 11 (3 + 5 + 2 + 1), so the proposal keeps every
        // amount and only two slots are eligible.
        assertTrue(begin.contains("Eligible style-only slots: 2 | Original items: 11 | Proposed items: 11"), begin);
        UUID journal = id(begin);
        String inspect = run("inspect-container-journal " + journal);
        // A freshly begun journal has state ORIGINAL, no marker, and a preflight of
        // LOCAL_CHECKS_ONLY.
        assertTrue(inspect.contains("State: ORIGINAL") && inspect.contains("NO MARKER")
                && inspect.contains("preflight: LOCAL_CHECKS_ONLY"), inspect);
        assertTrue(run("validate-container-journal " + journal).contains("Candidates: 2"));
        Location location = block.getLocation();
        // Recording a Slimefun block at the chest's location changes the preflight result. It is
        // removed before the hopper is placed so that each check sees one condition at a time.
        Slimefun.getBlockDataController().createBlock(location, "DOCTOR_WAND");
        assertTrue(run("inspect-container-journal " + journal).contains("preflight: SLIMEFUN_BLOCK"));
        Slimefun.getBlockDataController().removeBlock(location);
        // A hopper directly below the chest, at y 63, is reported as ADJACENT_HOPPER.
        harness.world.getBlockAt(2, 63, 0).setType(Material.HOPPER);
        assertTrue(run("inspect-container-journal " + journal).contains("preflight: ADJACENT_HOPPER"));
        // Moving the slot 0 stack to slot 10 changes two slots the journal did not plan, so the
        // state becomes DIVERGED with [0, 10] listed. Validating the journal and beginning a new
        // one from the same receipt are then both refused.
        inventory.setItem(10, inventory.getItem(0));
        inventory.setItem(0, null);
        inspect = run("inspect-container-journal " + journal);
        assertTrue(inspect.contains("State: DIVERGED") && inspect.contains("Unexpected changed slots: [0, 10]"), inspect);
        assertTrue(run("validate-container-journal " + journal).startsWith("Container proposal/inspection refused"));
        assertTrue(run("journal-container-full " + receipt).startsWith("Container proposal/inspection refused"));
    }

    @Test
    void journalStatesFollowTheLiveContainer() throws Exception {
        UUID owner = harness.player.getUniqueId();
        Path data = harness.plugin.getDataFolder().toPath();
        // This test calls the envelope and journal classes directly with a binding of location,
        // block state and inventory, so it can build partial states that the commands cannot
        // produce.
        var binding = DoctorContainerEvidenceEnvelope.Binding.from(block.getLocation(), chest, inventory);
        UUID receipt = DoctorContainerEvidenceEnvelope.capture(data, owner, binding, inventory).id();
        UUID journal = DoctorContainerTransactionJournal.begin(data, owner, receipt, binding, inventory,
                DoctorLiveItemUpdate::registeredTemplate).id();
        // An empty .attempt file for this journal is created before the partial update; the
        // attemptBlocked assertion below is checked with it present.
        Files.createFile(data.resolve("recovery/journals/" + owner + "-" + journal + ".attempt"));
        // Replacing only slot 0 with current copies at the same amount 3 applies one candidate and
        // leaves the other original. The result is DIVERGED, with the only change being the
        // expected partial one.
        inventory.setItem(0, StandInHarness.amount(template, 3));
        var partial = DoctorContainerTransactionJournal.inspect(data, owner, journal, binding, inventory);
        assertEquals(DoctorContainerTransactionJournal.State.DIVERGED, partial.state());
        assertEquals(List.of(0), partial.appliedCandidates());
        assertEquals(List.of(1), partial.originalCandidates());
        assertTrue(partial.expectedOnlyPartial() && partial.unexpectedSlots().isEmpty() && partial.attemptBlocked());
        // Once slot 1 is also current at its original amount of 5, every candidate is applied and
        // the state becomes APPLIED.
        inventory.setItem(1, StandInHarness.amount(template, 5));
        var applied = DoctorContainerTransactionJournal.inspect(data, owner, journal, binding, inventory);
        assertEquals(DoctorContainerTransactionJournal.State.APPLIED, applied.state());
    }

    /**
     * Places a chest at (2,64,z) and returns its state as a ChestState so tests can pair two
     * halves into a double chest.
     */
    private StandInContainer.ChestState chestAt(int z) {
        StandInBlock half = harness.world.getBlockAt(2, 64, z);
        half.setType(Material.CHEST);
        return (StandInContainer.ChestState) half.getState();
    }

    @Test
    void refusesUnsupportedTargets() {
        ((StandInContainer.ChestState) chest).pairWith(chestAt(1));
        // Pairing the target with the chest at z 1 makes scan refuse with a reply starting
        // "Boundary double chest".
        assertTrue(run("scan-container").startsWith("Boundary double chest"));
        // Facing east from (0.5,64,5.5) targets a second pair at z 5 and 6, which inspect and full
        // export both refuse.
        harness.player.teleport(new Location(harness.world, 0.5, 64, 5.5), BlockFace.EAST);
        chestAt(5).pairWith(chestAt(6));
        assertTrue(run("inspect-container 0").startsWith("Double chest loot state is unverified"));
        assertTrue(run("export-container-full").startsWith("Container evidence refused"));
        harness.player.teleport(new Location(harness.world, 0.5, 64, 0.5), BlockFace.EAST);
        // A barrel with a loot table attached is refused by scan and by full export.
        block.setType(Material.BARREL);
        ((StandInContainer) block.getState()).setLootTable(() -> NamespacedKey.fromString("minecraft:chests/test"));
        assertTrue(run("scan-container").startsWith("Attached loot table"));
        assertTrue(run("export-container-full").startsWith("Container evidence refused"));
        block.setType(Material.STONE);
        // Stone is not a container, so scan refuses it.
        assertTrue(run("scan-container").startsWith("Target is not a physical"));
        block.setType(Material.CHEST);
        // Chunk (0,0) holds the target chest, so unloading it leaves scan with no loaded block.
        harness.world.unloadChunk(0, 0);
        assertTrue(run("scan-container").startsWith("Target chunk unloaded"));
    }

    @Test
    void localPreflightChecksInOrder() {
        // With the first flag false the result is SHOP_INTEGRATION_UNVERIFIED; with both true and
        // nothing else set it is SLIMEFUN_BLOCK. Each later step keeps the earlier conditions and
        // adds one, and the new one is reported. So viewers win over lock, lock over loot table,
        // and loot table over the Slimefun block.
        assertEquals(DoctorContainerLocalPreflight.Result.SHOP_INTEGRATION_UNVERIFIED,
                DoctorContainerLocalPreflight.inspect(chest, inventory, false, true));
        assertEquals(DoctorContainerLocalPreflight.Result.SLIMEFUN_BLOCK, DoctorContainerLocalPreflight.inspect(chest, inventory, true, true));
        chest.setLootTable(() -> NamespacedKey.fromString("minecraft:chests/test"));
        assertEquals(DoctorContainerLocalPreflight.Result.LOOT_TABLE_OR_UNKNOWN, DoctorContainerLocalPreflight.inspect(chest, inventory, true, true));
        chest.setLocked(true);
        assertEquals(DoctorContainerLocalPreflight.Result.LOCKED, DoctorContainerLocalPreflight.inspect(chest, inventory, true, true));
        harness.player.openInventory(inventory);
        assertEquals(DoctorContainerLocalPreflight.Result.ACTIVE_VIEWERS, DoctorContainerLocalPreflight.inspect(chest, inventory, true, true));
    }
}
