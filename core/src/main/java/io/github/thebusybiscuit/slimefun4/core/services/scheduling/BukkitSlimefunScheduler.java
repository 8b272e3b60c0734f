/*
 * Implements SlimefunScheduler on the standard Bukkit scheduler, where the primary thread owns
 * every location and entity. Location and entity work each become a next-tick main-thread task,
 * and every BukkitTask is wrapped in a TaskHandle.
 */
package io.github.thebusybiscuit.slimefun4.core.services.scheduling;

import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import javax.annotation.Nonnull;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitTask;

/**
 * The scheduler on the server's own: its main thread owns every region and entity.
 */
public final class BukkitSlimefunScheduler implements SlimefunScheduler {

    private final Slimefun plugin;

    public BukkitSlimefunScheduler(@Nonnull Slimefun plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isOwnedByCurrentRegion(@Nonnull Location location) {
        // The argument is ignored; any code on the primary thread counts as the owner.
        return Bukkit.isPrimaryThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(@Nonnull Entity entity) {
        return Bukkit.isPrimaryThread();
    }

    @Override
    public TaskHandle runAt(@Nonnull Location location, @Nonnull Runnable task) {
        // The location does not matter here; the task simply runs on the main thread at the next
        // tick.
        return handle(Bukkit.getScheduler().runTask(plugin, task));
    }

    @Override
    public TaskHandle runAtFixedRate(@Nonnull Runnable task, long delayTicks, long periodTicks) {
        return handle(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
    }

    @Override
    public TaskHandle runFor(@Nonnull Entity entity, @Nonnull Runnable task) {
        // An empty retired action means a task for a gone entity is silently dropped.
        return runFor(entity, task, () -> {});
    }

    @Override
    public TaskHandle runFor(@Nonnull Entity entity, @Nonnull Runnable task, @Nonnull Runnable retired) {
        return handle(Bukkit.getScheduler().runTask(plugin, () -> {
            // Validity is checked when the task runs, not when it is scheduled, so an entity
            // removed in between gets the retired action.
            if (entity.isValid()) {
                task.run();
            } else {
                retired.run();
            }
        }));
    }

    /**
     * Cancelling and the cancelled state both pass straight through to the wrapped BukkitTask.
     */
    private static TaskHandle handle(BukkitTask task) {
        return new TaskHandle() {
            @Override
            public void cancel() {
                task.cancel();
            }

            @Override
            public boolean isCancelled() {
                return task.isCancelled();
            }
        };
    }
}
