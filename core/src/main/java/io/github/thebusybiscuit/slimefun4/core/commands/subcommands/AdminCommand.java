/*
 * Runs the admin subcommand that reports or changes whether a single Slimefun item may be crafted.
 * A sender passes only with the admin permission or as the console. The item ID is matched exactly
 * first, then without regard to case. The action is then sent to the shared
 * CraftingRestrictionService, and all replies go out as legacy ampersand-coloured text. Tab
 * completion offers the same argument layout position by position: "crafting", then registered
 * item IDs, then the three actions.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem;
import io.github.thebusybiscuit.slimefun4.core.commands.SlimefunCommand;
import io.github.thebusybiscuit.slimefun4.core.commands.SubCommand;
import io.github.thebusybiscuit.slimefun4.core.services.CraftingRestrictionService;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

final class AdminCommand extends SubCommand {

    AdminCommand(@Nonnull Slimefun plugin, @Nonnull SlimefunCommand cmd) {
        super(plugin, cmd, "admin", false);
    }

    @Override
    public void onExecute(@Nonnull CommandSender sender, @Nonnull String[] args) {
        // The console skips the permission check entirely, so server-side scripts can run this
        // without a permission plugin.
        if (!sender.hasPermission("slimefun.command.admin") && !(sender instanceof ConsoleCommandSender)) {
            Slimefun.getLocalization().sendMessage(sender, "messages.no-permission", true);
        } else if (args.length == 4 && args[1].equalsIgnoreCase("crafting")) {
            String requestedId = args[2];
            SlimefunItem item = SlimefunItem.getById(requestedId);
            // The fallback scan takes the first registered item whose ID matches ignoring case, so
            // "some_id" still resolves to "SOME_ID".
            if (item == null) {
                item = Slimefun.getRegistry().getAllSlimefunItems().stream()
                        .filter(candidate -> candidate.getId().equalsIgnoreCase(requestedId))
                        .findFirst()
                        .orElse(null);
            }
            if (item == null) {
                send(sender, "&cUnknown Slimefun item ID: &f" + requestedId);
                send(sender, "&7Press Tab after /sf admin crafting to select a registered item.");
                return;
            }
            // The registered casing is used from here on, so status lookups and saved entries
            // never use the sender's typed casing.
            String id = item.getId();
            CraftingRestrictionService restrictions = Slimefun.getCraftingRestrictionService();
            // Locale.ROOT keeps lowercasing independent of the server locale, so "ENABLE" always
            // becomes "enable".
            String action = args[3].toLowerCase(Locale.ROOT);
            if (action.equals("status")) {
                send(sender, "&e" + id + " crafting: " + (restrictions.isBlocked(id) ? "&cDISABLED" : "&aENABLED"));
                // The per-item flag is reported separately from the global switch, so an item can
                // read as DISABLED while no restriction is actually applied.
                if (!restrictions.isEnabled()) {
                    send(sender, "&eThe global crafting restrictions switch is off in CraftingRestrictions.yml.");
                }
            } else if (action.equals("enable") || action.equals("disable")) {
                boolean enabled = action.equals("enable");
                // A false return means the change could not be persisted, and no success message
                // is sent.
                if (!restrictions.setCraftingEnabled(item.getId(), enabled)) {
                    send(sender, "&cUnable to save CraftingRestrictions.yml. Check the server console.");
                } else {
                    send(sender, "&aSaved " + item.getId() + " crafting as "
                            + (enabled ? "&aENABLED" : "&cDISABLED") + "&a. Existing items remain usable.");
                    if (!restrictions.isEnabled()) {
                        send(sender, "&eThe global switch is off; restrictions will not apply until it is enabled.");
                    }
                }
            } else {
                usage(sender);
            }
        } else {
            usage(sender);
        }
    }

    @Override
    @Nonnull
    public String getDescription(@Nonnull CommandSender sender) {
        return "Manages individual Slimefun crafting restrictions (admin only)";
    }

    @Override
    @Nonnull
    public List<String> onTab(@Nonnull CommandSender sender, @Nonnull String[] args) {
        if (args.length == 2) {
            return List.of("crafting");
        } else if (args.length == 3 && args[1].equalsIgnoreCase("crafting")) {
            // Every registered ID is returned without filtering by what the sender has typed so
            // far.
            return Slimefun.getRegistry().getAllSlimefunItems().stream().map(SlimefunItem::getId).toList();
        } else if (args.length == 4 && args[1].equalsIgnoreCase("crafting")) {
            return List.of("enable", "disable", "status");
        }
        return List.of();
    }

    private void usage(CommandSender sender) {
        send(sender, "&eUsage: /sf admin crafting <item-id> <enable|disable|status>");
    }

    private void send(CommandSender sender, String message) {
        // Ampersand colour codes such as "&c" are turned into Adventure components before sending.
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
    }
}
