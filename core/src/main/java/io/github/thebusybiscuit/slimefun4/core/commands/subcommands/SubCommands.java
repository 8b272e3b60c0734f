/*
 * Builds the fixed list of /sf subcommands, admin then doctor, each given the plugin and the
 * command.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import io.github.thebusybiscuit.slimefun4.core.commands.SlimefunCommand;
import io.github.thebusybiscuit.slimefun4.core.commands.SubCommand;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Creates the subcommands of /sf.
 */
public final class SubCommands {

    private SubCommands() {}

    @Nonnull
    public static List<SubCommand> create(@Nonnull Slimefun plugin, @Nonnull SlimefunCommand cmd) {
        // List.of gives an unmodifiable list, so callers cannot add to it.
        return List.of(new AdminCommand(plugin, cmd), new DoctorCommand(plugin, cmd));
    }
}
