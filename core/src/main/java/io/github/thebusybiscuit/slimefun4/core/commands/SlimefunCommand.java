/*
 * Dispatches /slimefun: register fills the subcommand list from SubCommands.create and installs
 * this object as both executor and tab completer. onCommand and onTabComplete then match args[0]
 * against subcommand names, ignoring case. A missing or unknown word falls back to a help listing
 * of the non-hidden subcommands.
 */
package io.github.thebusybiscuit.slimefun4.core.commands;

import io.github.thebusybiscuit.slimefun4.core.commands.subcommands.SubCommands;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

/**
 * Executor and tab completer of /slimefun (/sf): hands the arguments to the named subcommand, or
 * lists the visible subcommands.
 */
public final class SlimefunCommand implements CommandExecutor, TabCompleter {

    private final Slimefun plugin;
    private final List<SubCommand> commands = new ArrayList<>();

    public SlimefunCommand(@Nonnull Slimefun plugin) {
        this.plugin = plugin;
    }

    public void register() {
        // register must run before any command arrives; until then the list is empty, so every
        // call shows only the help header.
        commands.addAll(SubCommands.create(plugin, this));
        PluginCommand command = plugin.getCommand("slimefun");
        command.setExecutor(this);
        command.setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 0) {
            for (SubCommand subCommand : commands) {
                // The first matching subcommand wins, and it gets the whole array with its own
                // name still at args[0], so for /sf doctor identity it sees args[1] as identity.
                if (args[0].equalsIgnoreCase(subCommand.getName())) {
                    subCommand.onExecute(sender, args);
                    return true;
                }
            }
        }
        // Reached with no arguments or an unknown word; returning true either way keeps Bukkit
        // from printing the command's usage line.
        sendHelp(sender);
        return true;
    }

    private void sendHelp(CommandSender sender) {
        send(sender, "&aSlimefun &2commands:");
        for (SubCommand subCommand : commands) {
            if (!subCommand.isHidden()) {
                send(sender, "&3/sf " + subCommand.getName() + " &b" + subCommand.getDescription(sender));
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            // With one argument the options are the visible names; a hidden subcommand still runs
            // when typed but is never offered.
            commands.stream().filter(subCommand -> !subCommand.isHidden()).forEach(subCommand -> options.add(subCommand.getName()));
        } else {
            // Later arguments go to every subcommand named by args[0], hidden ones included, and
            // their suggestions are merged.
            commands.stream().filter(subCommand -> subCommand.getName().equalsIgnoreCase(args[0]))
                    .forEach(subCommand -> options.addAll(subCommand.onTab(sender, args)));
        }
        // Keeps only options starting with the word being typed, ignoring case: typing DO keeps
        // doctor, and an empty last word keeps every option.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }

    private static void send(CommandSender sender, String message) {
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
    }
}
