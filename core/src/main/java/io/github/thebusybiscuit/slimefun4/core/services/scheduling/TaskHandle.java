package io.github.thebusybiscuit.slimefun4.core.services.scheduling;

/**
 * A scheduled task that can be cancelled.
 */
public interface TaskHandle {

    void cancel();

    boolean isCancelled();
}
