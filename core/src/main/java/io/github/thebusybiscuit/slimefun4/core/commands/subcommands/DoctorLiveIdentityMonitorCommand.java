/*
 * Runs the operator-only live identity monitor subcommand. The action in args[4] either starts
 * monitoring through ItemDoctorService, stops the monitor, or just asks for status. Every accepted
 * action then prints one shared report from the monitor's snapshots. The report covers running
 * state, pass counters, observation counts per category, stats for each enabled source, and the
 * most frequent registered item and addon labels.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import io.github.thebusybiscuit.slimefun4.core.services.stability.ItemDoctorService;
import io.github.thebusybiscuit.slimefun4.core.services.stability.LiveItemIdentityMonitor;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

final class DoctorLiveIdentityMonitorCommand {
    private DoctorLiveIdentityMonitorCommand() {}

    /**
     * The operator check runs before argument parsing, so a non-operator never sees the usage
     * text. Exactly five arguments are required, with the action in args[4].
     */
    static void run(CommandSender sender, String[] args) {
        if (!sender.isOp()) { send(sender, "&cLive identity monitoring requires a server operator."); return; }
        if (args.length != 5) { send(sender, "&e/sf doctor identity live monitor <start|status|stop>"); return; }
        final ItemDoctorService doctor = Slimefun.getItemDoctorService();
        final LiveItemIdentityMonitor monitor = doctor.getLiveIdentityMonitor();
        // The action is matched case-insensitively using the root locale, so the match does not
        // depend on the server's default locale.
        switch (args[4].toLowerCase(Locale.ROOT)) {
            // Starting goes through the service, which returns false when the monitor is already
            // running or scheduling is unavailable. In that case the monitor is left as it was.
            case "start" -> {
                if (doctor.startLiveIdentityMonitor()) send(sender, "&aStarted read-only identity monitoring for the configured sources. No repairs.");
                else send(sender, "&eMonitor is already running or scheduling is unavailable.");
            }
            // Stop is called directly on the monitor and does not return through the service.
            case "stop" -> { monitor.stop(); send(sender, "&aStopped live identity monitoring; observation counts are retained until the next start."); }
            // Status does nothing here and falls through to the shared report. Only the default
            // branch returns before that report.
            case "status" -> {
            }
            default -> { send(sender, "&e/sf doctor identity live monitor <start|status|stop>"); return; }
        }
        // The snapshot is read after the action, so the report reflects the state just set by
        // start or stop.
        final LiveItemIdentityMonitor.Snapshot snapshot = monitor.snapshot();
        final Map<LiveItemIdentityMonitor.Observation, Long> counts = snapshot.observations();
        send(sender, "&6Read-only identity monitor &8| &7Running: &e" + snapshot.running()
                + " &8| &7Slots per slice: &e" + snapshot.slotsPerSlice());
        send(sender, "&7Player storage passes: &e" + snapshot.completedPlayerPasses()
                + " &8| &7Completed rounds: &e" + snapshot.completedRounds()
                + " &8| &7Outside 128-player capacity: &e" + snapshot.playersOutsideCapacity());
        // Categories with no observations may be absent from the map, so each count defaults to
        // 0L.
        send(sender, "&7Matching observations: &a" + counts.getOrDefault(LiveItemIdentityMonitor.Observation.MATCH, 0L)
                + " &8| &7Style-only candidates: &e" + counts.getOrDefault(LiveItemIdentityMonitor.Observation.PRESENTATION_ONLY_CANDIDATE, 0L)
                + " &8| &7Blank-lore differences: &e" + counts.getOrDefault(LiveItemIdentityMonitor.Observation.BLANK_LORE_LAYOUT_DIFFERENCE, 0L));
        send(sender, "&7Other differences: &e" + counts.getOrDefault(LiveItemIdentityMonitor.Observation.OTHER_DIFFERENCE, 0L)
                + " &8| &7Unknown IDs: &e" + counts.getOrDefault(LiveItemIdentityMonitor.Observation.UNKNOWN_ID, 0L)
                + " &8| &7Unavailable observations: &e" + counts.getOrDefault(LiveItemIdentityMonitor.Observation.UNAVAILABLE, 0L));
        send(sender, "&7Unavailable player passes: &e" + snapshot.unavailablePlayers()
                + " &8| &7Scheduling failures: &e" + snapshot.schedulingFailures());
        final LiveItemIdentityMonitor.SourceSnapshot sources = monitor.sourceSnapshot();
        // Iterating the enum values gives a fixed display order. Sources not in the enabled set
        // are skipped.
        for (LiveItemIdentityMonitor.Source source : LiveItemIdentityMonitor.Source.values()) {
            if (!sources.enabledSources().contains(source)) continue;
            final LiveItemIdentityMonitor.SourceStats stats = sources.sources().get(source);
            send(sender, "&7" + sourceLabel(source) + ": &e" + stats.completedPasses() + " passes &8| &7Retained: &e" + stats.retainedTargets()
                    + " &8| &7Unavailable: &e" + stats.unavailableTargets() + " &8| &7Capacity refusals: &e"
                    + stats.capacityRejections() + " &8| &7Expired: &e" + stats.expiredTargets()
                    + " &8| &7Schedule failures: &e" + stats.schedulingFailures());
        }
        send(sender, "&7Registered item observations (up to 8 shown): &e" + top(sources.registeredItems()));
        send(sender, "&7Registered addon observations (up to 8 shown): &e" + top(sources.registeredAddons()));
        send(sender, "&7Observations outside retained label capacity: &e"
                + sources.itemsOutsideCapacity() + " item / " + sources.addonsOutsideCapacity() + " addon");
        send(sender, "&8Counts are repeated observations, not unique items or repair approval. Addon labels identify current registrations, not historical producers. No item or shop writes.");
    }
    private static String sourceLabel(LiveItemIdentityMonitor.Source source) { return switch (source) {
        case PLAYER_STORAGE -> "Online player storage";
        case ACCESSED_CONTAINER -> "Accessed containers";
        case DROPPED_ITEM -> "Observed drops";
        case MACHINE_MENU -> "Accessed machine menus";
    }; }
    /**
     * Sorts by count in descending order, breaks ties by key in ascending order, keeps 8 entries
     * and joins them as key=count. Example: {a=3, b=5, c=5} becomes "b=5, c=5, a=3".
     */
    private static String top(Map<String, Long> counts) {
        if (counts.isEmpty()) return "none";
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.<String, Long>comparingByKey()))
                .limit(8)
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", "));
    }
    private static void send(CommandSender sender, String text) { sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(text)); }
}
