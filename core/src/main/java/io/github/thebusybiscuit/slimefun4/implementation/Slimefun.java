/*
 * Plugin entry point holding one static instance whose services the static getters return.
 * onEnable publishes the instance first, then builds config, registry, messages, crafting
 * restrictions, scheduler, block data controller and item doctor service. It then registers the
 * two listeners and the command. onDisable stops the live monitor if the service was built and
 * clears the instance. After that every static getter throws NullPointerException.
 */
package io.github.thebusybiscuit.slimefun4.implementation;

import com.xzavier0722.mc.plugin.slimefun4.storage.controller.BlockDataController;

import io.github.thebusybiscuit.slimefun4.api.SlimefunAddon;
import io.github.thebusybiscuit.slimefun4.core.SlimefunRegistry;
import io.github.thebusybiscuit.slimefun4.core.commands.SlimefunCommand;
import io.github.thebusybiscuit.slimefun4.core.services.CraftingRestrictionService;
import io.github.thebusybiscuit.slimefun4.core.services.LocalizationService;
import io.github.thebusybiscuit.slimefun4.core.services.scheduling.BukkitSlimefunScheduler;
import io.github.thebusybiscuit.slimefun4.core.services.scheduling.SlimefunScheduler;
import io.github.thebusybiscuit.slimefun4.core.services.stability.ItemDoctorService;

import javax.annotation.Nonnull;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The main class: creates the registry and services on enable, registers the listeners and the
 * /sf command, and stops the live identity monitor on disable.
 */
public final class Slimefun extends JavaPlugin implements SlimefunAddon {

    private static Slimefun instance;

    private SlimefunRegistry registry;
    private LocalizationService localization;
    private CraftingRestrictionService craftingRestrictions;
    private SlimefunScheduler scheduler;
    private BlockDataController blockDataController;
    private ItemDoctorService itemDoctorService;

    @Override
    public void onEnable() {
        // Set first so the static getters are usable during the rest of enabling.
        instance = this;
        // Writes config.yml into the data folder only when it is not already there.
        saveDefaultConfig();
        registry = new SlimefunRegistry();
        localization = new LocalizationService(this);
        craftingRestrictions = new CraftingRestrictionService(this);
        scheduler = new BukkitSlimefunScheduler(this);
        blockDataController = new BlockDataController();
        itemDoctorService = new ItemDoctorService(this);
        Bukkit.getPluginManager().registerEvents(blockDataController, this);
        Bukkit.getPluginManager().registerEvents(itemDoctorService, this);
        new SlimefunCommand(this).register();
    }

    @Override
    public void onDisable() {
        // Null when onEnable never reached the service, so there is no monitor to stop.
        if (itemDoctorService != null) {
            itemDoctorService.getLiveIdentityMonitor().stop();
        }
        // Cleared so that a later enable starts from a fresh instance.
        instance = null;
    }

    @Nonnull
    public static SlimefunRegistry getRegistry() {
        return instance.registry;
    }

    @Nonnull
    public static LocalizationService getLocalization() {
        return instance.localization;
    }

    @Nonnull
    public static CraftingRestrictionService getCraftingRestrictionService() {
        return instance.craftingRestrictions;
    }

    @Nonnull
    public static SlimefunScheduler getSchedulerService() {
        return instance.scheduler;
    }

    @Nonnull
    public static BlockDataController getBlockDataController() {
        return instance.blockDataController;
    }

    @Nonnull
    public static ItemDoctorService getItemDoctorService() {
        return instance.itemDoctorService;
    }
}
