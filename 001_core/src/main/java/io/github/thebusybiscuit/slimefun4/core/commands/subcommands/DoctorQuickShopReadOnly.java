package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import org.bukkit.entity.Player;

final class DoctorQuickShopReadOnly {

    private DoctorQuickShopReadOnly() {}

    static void run(Player player, String rawSlot) {
        throw new UnsupportedOperationException("inspect-shop: filled by the shop issue");
    }

    static void export(Slimefun plugin, Player player, String rawSlot) {
        throw new UnsupportedOperationException("export-shop: filled by the shop issue");
    }
}
