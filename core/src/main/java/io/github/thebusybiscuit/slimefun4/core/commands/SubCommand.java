package io.github.thebusybiscuit.slimefun4.core.commands;

import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.util.List;

import javax.annotation.Nonnull;

import org.bukkit.command.CommandSender;

/**
 * One word after /sf. Its arguments keep that word as args[0].
 */
public abstract class SubCommand {

    protected final Slimefun plugin;

    private final String name;
    private final boolean hidden;

    protected SubCommand(@Nonnull Slimefun plugin, @Nonnull SlimefunCommand cmd, @Nonnull String name, boolean hidden) {
        this.plugin = plugin;
        this.name = name;
        this.hidden = hidden;
    }

    @Nonnull
    public final String getName() {
        return name;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public abstract void onExecute(@Nonnull CommandSender sender, @Nonnull String[] args);

    @Nonnull
    public abstract String getDescription(@Nonnull CommandSender sender);

    /** What the Tab key offers for the last of these arguments. */
    @Nonnull
    public List<String> onTab(@Nonnull CommandSender sender, @Nonnull String[] args) {
        return List.of();
    }
}
