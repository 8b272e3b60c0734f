/*
 * Drives /sf through the test server as the op player and checks the replies. It covers help and
 * usage text, tab completion, saving a crafting restriction and reading it back after a plugin
 * restart, unknown IDs, bad action words, a failed save, and permissions. Each test gets a fresh
 * temporary folder and harness with COPPER_WIRE registered.
 */
package io.github.thebusybiscuit.slimefun4.core.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.thebusybiscuit.slimefun4.StandInHarness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SlimefunCommandTest {

    @TempDir
    Path folder;

    private StandInHarness harness;

    @BeforeEach
    void start() {
        harness = new StandInHarness(folder);
        StandInHarness.register("COPPER_WIRE", Material.COPPER_INGOT, "&6Copper Wire", "&7Conducts power");
    }

    @Test
    void helpListsTheSubcommandsAndDoctorPrintsItsUsage() {
        String help = String.join("\n", harness.run("/sf"));
        assertTrue(help.contains("/sf admin") && help.contains("/sf doctor"), help);
        assertEquals(List.of("Usage: /sf doctor identity <compare|repair|export|live>"), harness.run("/sf doctor"));
        assertEquals(List.of("admin", "doctor"), harness.server.tabComplete(harness.player, "/sf "));
    }

    @Test
    void craftingStateIsSavedAndSurvivesARestart() {
        // The ID is typed in lower case, and the reply shows it upper-cased as COPPER_WIRE.
        List<String> saved = harness.run("/sf admin crafting copper_wire disable");
        assertTrue(saved.get(0).startsWith("Saved COPPER_WIRE crafting as DISABLED"), saved.toString());
        assertTrue(saved.get(1).contains("global switch is off"), saved.toString());
        assertTrue(harness.run("/sf admin crafting COPPER_WIRE status").get(0).endsWith("crafting: DISABLED"));
        // A restart re-enables the plugin, so the item is registered again; the DISABLED state can
        // then only come from the saved file.
        harness.restart();
        StandInHarness.register("COPPER_WIRE", Material.COPPER_INGOT, "&6Copper Wire", "&7Conducts power");
        assertTrue(harness.run("/sf admin crafting COPPER_WIRE status").get(0).endsWith("crafting: DISABLED"));
        harness.run("/sf admin crafting COPPER_WIRE enable");
        assertTrue(harness.run("/sf admin crafting COPPER_WIRE status").get(0).endsWith("crafting: ENABLED"));
        assertEquals(List.of("COPPER_WIRE"), harness.server.tabComplete(harness.player, "/sf admin crafting CO"));
    }

    @Test
    void unknownItemsWrongWordsAndFailedSavesAreReported() throws Exception {
        assertEquals(List.of("Unknown Slimefun item ID: NOPE", "Press Tab after /sf admin crafting to select a registered item."),
                harness.run("/sf admin crafting NOPE status"));
        assertEquals(List.of("Usage: /sf admin crafting <item-id> <enable|disable|status>"), harness.run("/sf admin crafting COPPER_WIRE toggle"));
        Path file = folder.resolve("Slimefun/CraftingRestrictions.yml");
        Files.delete(file);
        // A directory at the file's path makes the save throw IOException, which exercises the
        // rollback path.
        Files.createDirectory(file);
        assertEquals(List.of("Unable to save CraftingRestrictions.yml. Check the server console."), harness.run("/sf admin crafting COPPER_WIRE disable"));
        // ENABLED here shows the failed disable left the earlier state in place.
        assertTrue(harness.run("/sf admin crafting COPPER_WIRE status").get(0).endsWith("crafting: ENABLED"));
    }

    @Test
    void onlyAdminsAndTheConsoleMayChangeRestrictions() {
        harness.player.setOp(false);
        assertEquals(List.of("Slimefun 4> You do not have the required permission to do this"), harness.run("/sf admin crafting COPPER_WIRE disable"));
        // The console runs the same command that was refused to the non-op player and is allowed
        // to save.
        harness.server.dispatch(harness.server.getConsole(), "/sf admin crafting COPPER_WIRE disable");
        assertTrue(harness.server.getConsole().takeMessages().get(0).startsWith("Saved COPPER_WIRE crafting as DISABLED"));
    }
}
