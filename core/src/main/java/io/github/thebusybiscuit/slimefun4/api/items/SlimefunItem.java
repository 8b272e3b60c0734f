package io.github.thebusybiscuit.slimefun4.api.items;

import io.github.thebusybiscuit.slimefun4.api.SlimefunAddon;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * A registered item: its ID, the template stack that carries that ID in its data container, and
 * the addon that registered it.
 */
public class SlimefunItem {

    private static final NamespacedKey ID_KEY = new NamespacedKey("slimefun", "slimefun_item");

    private final String id;
    private final ItemStack item;
    private SlimefunAddon addon;

    public SlimefunItem(@Nonnull String id, @Nonnull ItemStack item) {
        this.id = id;
        this.item = item.clone();
        this.item.editMeta(meta -> meta.getPersistentDataContainer().set(ID_KEY, PersistentDataType.STRING, id));
    }

    public void register(@Nonnull SlimefunAddon addon) {
        this.addon = addon;
        Slimefun.getRegistry().getSlimefunItemIds().put(id, this);
    }

    @Nonnull
    public String getId() {
        return id;
    }

    /** The registered template, as a copy. */
    @Nonnull
    public ItemStack getItem() {
        return item.clone();
    }

    public SlimefunAddon getAddon() {
        return addon;
    }

    @Nullable
    public static SlimefunItem getById(@Nonnull String id) {
        return Slimefun.getRegistry().getSlimefunItemIds().get(id);
    }

    /** The registered item whose ID the stack carries, or null. */
    @Nullable
    public static SlimefunItem getByItem(@Nullable ItemStack item) {
        ItemMeta meta = item == null || item.getType().isAir() ? null : item.getItemMeta();
        String id = meta == null ? null : meta.getPersistentDataContainer().get(ID_KEY, PersistentDataType.STRING);
        return id == null ? null : getById(id);
    }
}
