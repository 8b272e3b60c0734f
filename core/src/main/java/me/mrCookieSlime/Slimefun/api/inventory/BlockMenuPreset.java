package me.mrCookieSlime.Slimefun.api.inventory;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The menu layout of a machine item: its ID, size and the layout (preset) slots that hold no stock.
 */
public final class BlockMenuPreset {

    private final String id;
    private final int size;
    private final Set<Integer> presetSlots;

    public BlockMenuPreset(@Nonnull String id, int size, @Nonnull Set<Integer> presetSlots) {
        this.id = id;
        this.size = size;
        this.presetSlots = Set.copyOf(presetSlots);
    }

    @Nonnull
    public String getID() {
        return id;
    }

    public int getSize() {
        return size;
    }

    @Nonnull
    public Set<Integer> getPresetSlots() {
        return presetSlots;
    }
}
