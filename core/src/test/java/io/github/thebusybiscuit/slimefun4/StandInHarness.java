package io.github.thebusybiscuit.slimefun4;

import io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

import standin.StandInPlayer;
import standin.StandInServer;
import standin.StandInWorld;

/**
 * The stand-in server with the plugin enabled, one op player "Operator" at (0, 64, 0) facing
 * east, and a test addon that registers items.
 */
public final class StandInHarness implements AutoCloseable {
    public final StandInServer server;
    public final StandInWorld world;
    public final StandInPlayer player;
    public final Path folder;
    public Slimefun plugin;

    public StandInHarness(Path folder) {
        this.folder = folder;
        server = new StandInServer(folder.toFile());
        world = server.createWorld("world");
        player = server.addPlayer("Operator", new Location(world, 0.5, 64, 0.5), true);
        player.teleport(new Location(world, 0.5, 64, 0.5), BlockFace.EAST);
        plugin = (Slimefun) server.loadPlugin("Slimefun");
    }

    /** Runs a command as the player, ticks twice (region work, then the reply) and returns what it received. */
    public List<String> run(String line) {
        server.dispatch(player, line);
        server.tick(2);
        return player.takeMessages();
    }

    public void restart() {
        server.disablePlugin(plugin);
        plugin = (Slimefun) server.loadPlugin("Slimefun");
    }

    /** Registers an item of the test addon whose template has this '&' name and lore. */
    public static SlimefunItem register(String id, Material type, String name, String... lore) {
        SlimefunItem item = new SlimefunItem(id, styled(new ItemStack(type), name, lore));
        item.register(() -> "TestAddon");
        return item;
    }

    /** A copy of the stack with this '&' name and lore, and the given amount. */
    public static ItemStack styled(ItemStack stack, String name, String... lore) {
        ItemStack copy = stack.clone();
        copy.editMeta(meta -> {
            meta.displayName(legacy(name));
            meta.lore(Arrays.stream(lore).map(StandInHarness::legacy).toList());
        });
        return copy;
    }

    public static ItemStack amount(ItemStack stack, int amount) {
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }

    public static Component legacy(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    @Override
    public void close() {
        server.disablePlugin(plugin);
    }
}
