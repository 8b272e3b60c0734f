// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.scheduler;

public interface BukkitTask {
    boolean isCancelled();

    void cancel();
}
