package io.github.thebusybiscuit.slimefun4.core.services.scheduling;

import javax.annotation.Nonnull;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Runs work on the thread that owns a location or an entity.
 */
public interface SlimefunScheduler {

    boolean isOwnedByCurrentRegion(@Nonnull Location location);

    boolean isOwnedByCurrentRegion(@Nonnull Entity entity);

    /** Runs the task on the thread that owns the location. */
    @Nonnull
    TaskHandle runAt(@Nonnull Location location, @Nonnull Runnable task);

    /** Repeats the task, first after the delay, then every period (in ticks). */
    @Nonnull
    TaskHandle runAtFixedRate(@Nonnull Runnable task, long delayTicks, long periodTicks);

    /** Runs the task on the thread that owns the entity. */
    @Nonnull
    TaskHandle runFor(@Nonnull Entity entity, @Nonnull Runnable task);

    /** Runs the task on the thread that owns the entity, or retired instead once the entity is gone. */
    @Nonnull
    TaskHandle runFor(@Nonnull Entity entity, @Nonnull Runnable task, @Nonnull Runnable retired);
}
