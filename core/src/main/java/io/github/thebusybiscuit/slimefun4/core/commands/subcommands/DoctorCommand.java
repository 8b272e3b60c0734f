/*
 * Visible doctor subcommand of /sf with a fixed help description. It makes no checks of its own:
 * it passes the unchanged arguments, still starting with doctor, to DoctorIdentityCommand.run,
 * which handles every word after identity.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import io.github.thebusybiscuit.slimefun4.core.commands.SlimefunCommand;
import io.github.thebusybiscuit.slimefun4.core.commands.SubCommand;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import javax.annotation.Nonnull;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

/**
 * /sf doctor identity ... goes to the item identity doctor; anything else prints the usage.
 */
final class DoctorCommand extends SubCommand {

    DoctorCommand(@Nonnull Slimefun plugin, @Nonnull SlimefunCommand cmd) {
        super(plugin, cmd, "doctor", false);
    }

    @Override
    public void onExecute(@Nonnull CommandSender sender, @Nonnull String[] args) {
        // args[0] is doctor itself, so the mode word sits at args[1]; the length check keeps
        // args[1] from being read when only doctor was typed.
        if (args.length > 1 && args[1].equalsIgnoreCase("identity")) {
            DoctorIdentityCommand.run(plugin, sender, args);
        } else {
            sender.sendMessage(LegacyComponentSerializer.legacyAmpersand()
                    .deserialize("&eUsage: /sf doctor identity <compare|repair|export|live>"));
        }
    }

    @Override
    @Nonnull
    public String getDescription(@Nonnull CommandSender sender) {
        return "Diagnoses Slimefun item identity drift (compare, repair, export, live)";
    }
}
