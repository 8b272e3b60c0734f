package io.github.thebusybiscuit.slimefun4.api;

import javax.annotation.Nonnull;

/**
 * A plugin that registers Slimefun items; the main plugin is one itself.
 */
public interface SlimefunAddon {

    @Nonnull
    String getName();
}
