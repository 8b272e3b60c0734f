/*
 * Tests the read-only live identity monitor held by the item doctor service. The monitor command's
 * start, stop and status replies must show it observing player storage, right-clicked containers,
 * dropped items and opened machine menus after scheduled ticks. Further tests check that cancelled
 * place, break and interact events leave Slimefun block data alone. They also check that unloading
 * a chunk moves an accessed container from retained to unavailable, and that
 * HistoricalItemIdentityScanner classifies stacks against a template. Each test starts a harness
 * in a JUnit temp folder and registers COPPER_WIRE.
 */
package io.github.thebusybiscuit.slimefun4.core.services.stability;

import static io.github.thebusybiscuit.slimefun4.StandInHarness.amount;
import static io.github.thebusybiscuit.slimefun4.StandInHarness.styled;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.thebusybiscuit.slimefun4.StandInHarness;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.mrCookieSlime.Slimefun.api.inventory.BlockMenuPreset;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Container;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInBlock;

class LiveItemIdentityMonitorTest {

    @TempDir
    Path folder;

    private StandInHarness harness;
    private ItemStack template;
    private ItemStack old;

    @BeforeEach
    void start() {
        harness = new StandInHarness(folder);
        template = StandInHarness.register("COPPER_WIRE", Material.COPPER_INGOT, "&6Copper Wire", "&7Conducts power").getItem();
        old = styled(template, "&eCopper Wire", "&8Conducts power");
    }

    /**
     * Places a chest at (x,64,z) with content in slot 0 and returns the block so the player can
     * right-click it.
     */
    private StandInBlock chest(int x, int z, ItemStack content) {
        StandInBlock block = harness.world.getBlockAt(x, 64, z);
        block.setType(Material.CHEST);
        ((Container) block.getState()).getInventory().setItem(0, content);
        return block;
    }

    /**
     * Reads per-source statistics from the monitor's current snapshot.
     */
    private LiveItemIdentityMonitor.SourceStats stats(LiveItemIdentityMonitor.Source source) {
        return Slimefun.getItemDoctorService().getLiveIdentityMonitor().sourceSnapshot().sources().get(source);
    }

    @Test
    void monitorObservesPlayersContainersDropsAndMachineMenus() {
        assertTrue(harness.run("/sf doctor identity live monitor status").get(0).contains("Running: false"));
        ItemStack machine = StandInHarness.register("TEST_MACHINE", Material.IRON_BLOCK, "&bTest Machine").getItem();
        // Later assertions find MATCH but no presentation-only candidate for machine menus. Slot 0
        // is in this set and holds the old copy, while slot 5 is outside it and holds the
        // template.
        Slimefun.getRegistry().getMenuPresets().put("TEST_MACHINE", new BlockMenuPreset("TEST_MACHINE", 27, Set.of(0, 1, 2)));
        assertTrue(harness.run("/sf doctor identity live monitor start").get(0).startsWith("Started read-only identity monitoring"));
        // A second start is refused while the monitor runs.
        assertEquals("Monitor is already running or scheduling is unavailable.", harness.run("/sf doctor identity live monitor start").get(0));

        harness.player.getInventory().setItem(1, amount(old, 3));
        harness.player.getInventory().setItem(2, template);
        // The player's storage, a right-clicked chest, a dropped item with unknown ID GONE and an
        // opened machine menu give each source something to observe.
        harness.player.rightClick(chest(0, 3, old));
        ItemStack unknown = new ItemStack(Material.COPPER_INGOT);
        unknown.editMeta(meta -> meta.getPersistentDataContainer().set(new NamespacedKey("slimefun", "slimefun_item"), PersistentDataType.STRING, "GONE"));
        harness.player.dropItem(unknown);
        StandInBlock machineBlock = harness.world.getBlockAt(0, 64, -3);
        harness.player.placeBlock(machineBlock, machine);
        var menu = Slimefun.getBlockDataController().getBlockDataFromCache(machineBlock.getLocation()).getBlockMenu();
        menu.toInventory().setItem(0, old);
        menu.toInventory().setItem(5, template);
        harness.player.rightClick(machineBlock);
        // 400 ticks give the scheduled monitor passes time to run.
        harness.server.tick(400);

        String status = String.join("\n", harness.run("/sf doctor identity live monitor status"));
        assertTrue(status.contains("Running: true") && !status.contains("Player storage passes: 0 "), status);
        assertTrue(status.contains("Unknown IDs: ") && !status.contains("Unknown IDs: 0 "), status);
        // Status breaks counts down by item ID and by addon name.
        assertTrue(status.contains("COPPER_WIRE=") && status.contains("TestAddon="), status);
        // Each source must report a non-zero pass count.
        for (String source : List.of("Accessed containers: ", "Observed drops: ", "Accessed machine menus: ")) {
            assertTrue(status.contains(source) && !status.contains(source + "0 passes"), status);
        }
        Map<LiveItemIdentityMonitor.Observation, Long> machineSeen = stats(LiveItemIdentityMonitor.Source.MACHINE_MENU).observations();
        assertTrue(machineSeen.containsKey(LiveItemIdentityMonitor.Observation.MATCH), machineSeen.toString());
        assertTrue(!machineSeen.containsKey(LiveItemIdentityMonitor.Observation.PRESENTATION_ONLY_CANDIDATE), machineSeen.toString());
        assertTrue(stats(LiveItemIdentityMonitor.Source.ACCESSED_CONTAINER).observations()
                .containsKey(LiveItemIdentityMonitor.Observation.PRESENTATION_ONLY_CANDIDATE));

        harness.run("/sf doctor identity live monitor stop");
        assertTrue(harness.run("/sf doctor identity live monitor status").get(0).contains("Running: false"));
        // Status, like the other monitor commands shown, needs operator rights.
        harness.player.setOp(false);
        assertEquals(List.of("Live identity monitoring requires a server operator."), harness.run("/sf doctor identity live monitor status"));
    }

    /** Fires an event that an earlier listener, such as a protection plugin, has cancelled. */
    private <T extends Event & Cancellable> void cancelled(T event) {
        // Marks the event cancelled before dispatch, so every listener sees it already cancelled.
        event.setCancelled(true);
        harness.server.callEvent(event);
    }

    @Test
    void cancelledPlaceBreakOrClickLeavesMachineDataAlone() {
        ItemStack machine = StandInHarness.register("TEST_MACHINE", Material.IRON_BLOCK, "&bTest Machine").getItem();
        Slimefun.getRegistry().getMenuPresets().put("TEST_MACHINE", new BlockMenuPreset("TEST_MACHINE", 27, Set.of()));
        StandInBlock machineBlock = harness.world.getBlockAt(0, 64, -3);
        harness.player.placeBlock(machineBlock, machine);
        var data = Slimefun.getBlockDataController().getBlockDataFromCache(machineBlock.getLocation());
        // A cancelled right-click must not open the machine menu, so its inventory has no viewers.
        cancelled(new PlayerInteractEvent(harness.player, Action.RIGHT_CLICK_BLOCK, machineBlock));
        assertTrue(data.getBlockMenu().toInventory().getViewers().isEmpty());
        // A cancelled break keeps the block data, and a cancelled place at (0,64,-5) creates none.
        cancelled(new BlockBreakEvent(machineBlock, harness.player));
        assertNotNull(Slimefun.getBlockDataController().getBlockDataFromCache(machineBlock.getLocation()));
        StandInBlock other = harness.world.getBlockAt(0, 64, -5);
        cancelled(new BlockPlaceEvent(other, machine, harness.player));
        assertNull(Slimefun.getBlockDataController().getBlockDataFromCache(other.getLocation()));
    }

    @Test
    void unloadingAChunkDropsItsOpenedContainer() {
        harness.run("/sf doctor identity live monitor start");
        harness.player.rightClick(chest(0, 3, old));
        // Right-clicking the chest makes the monitor retain it as a target.
        assertEquals(1, stats(LiveItemIdentityMonitor.Source.ACCESSED_CONTAINER).retainedTargets());
        // Chunk (0,0) holds the chest at (0,64,3); unloading it moves that target from retained to
        // unavailable.
        harness.world.unloadChunk(0, 0);
        assertEquals(0, stats(LiveItemIdentityMonitor.Source.ACCESSED_CONTAINER).retainedTargets());
        assertEquals(1, stats(LiveItemIdentityMonitor.Source.ACCESSED_CONTAINER).unavailableTargets());
    }

    @Test
    void scannerClassifiesAgainstTheTemplate() {
        ItemStack tagged = old.clone();
        tagged.editMeta(meta -> meta.getPersistentDataContainer().set(new NamespacedKey("test", "charge"), PersistentDataType.STRING, "9"));
        // With no template the result is TEMPLATE_UNAVAILABLE. Amount alone still counts as MATCH,
        // and colour codes alone give a presentation-only candidate.
        assertEquals(HistoricalItemIdentityScanner.Result.TEMPLATE_UNAVAILABLE, HistoricalItemIdentityScanner.inspect(old, null));
        assertEquals(HistoricalItemIdentityScanner.Result.MATCH, HistoricalItemIdentityScanner.inspect(amount(template, 9), template));
        assertEquals(HistoricalItemIdentityScanner.Result.PRESENTATION_ONLY_CANDIDATE, HistoricalItemIdentityScanner.inspect(old, template));
        // An extra empty line in the middle of the lore is reported as a blank-lore layout
        // difference. Changed words or extra persistent data are OTHER_DIFFERENCE.
        assertEquals(HistoricalItemIdentityScanner.Result.BLANK_LORE_LAYOUT_DIFFERENCE,
                HistoricalItemIdentityScanner.inspect(styled(template, "&6Copper Wire", "", "&7Conducts power"), template));
        assertEquals(HistoricalItemIdentityScanner.Result.OTHER_DIFFERENCE,
                HistoricalItemIdentityScanner.inspect(styled(template, "&6Copper Cable", "&7Conducts power"), template));
        assertEquals(HistoricalItemIdentityScanner.Result.OTHER_DIFFERENCE, HistoricalItemIdentityScanner.inspect(tagged, template));
    }
}
