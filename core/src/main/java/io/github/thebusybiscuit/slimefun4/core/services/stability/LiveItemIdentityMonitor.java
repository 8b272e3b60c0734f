/*
 * Compares Slimefun-tagged items in live inventories with their registered templates and counts
 * each outcome, without changing any slot. A fixed-rate timer calls tick every four server ticks.
 * Each call picks at most one unit of work: either the next online player's 36 storage slots or a
 * target admitted through offer. That work goes to the scheduler of the owning entity or location,
 * where inspect reads a bounded slice of slots through compare. Only one slice is in flight at a
 * time: the session's pending reference and the monitor-wide lease must both point at it, and
 * finish clears them and then requeues or drops the target. Counters live in a Session guarded by
 * its monitor, and the snapshot methods copy them from the last session even after it stops.
 */
package io.github.thebusybiscuit.slimefun4.core.services.stability;

import io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem;
import io.github.thebusybiscuit.slimefun4.core.services.scheduling.SlimefunScheduler;
import io.github.thebusybiscuit.slimefun4.core.services.scheduling.TaskHandle;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Schedules bounded player-storage observations without taking ownership of live inventories.
 */
public final class LiveItemIdentityMonitor {

    /**
     * Where a target's slots come from; PLAYER_STORAGE is always enabled and is fed only from the
     * online-player list, never through offer.
     */
    public enum Source {
        PLAYER_STORAGE,
        ACCESSED_CONTAINER,
        DROPPED_ITEM,
        MACHINE_MENU
    }

    /**
     * Slot view supplied from outside; offer requires a non-null identity and exactly one owner,
     * an entity or a location, and isCurrent and item are consulted again on the owning thread
     * during each slice.
     */
    interface Target {
        Source source();
        Object identity();
        default Entity entityOwner() { return null; }
        default Location locationOwner() { return null; }
        int size();
        ItemStack item(int slot);
        boolean isCurrent();
    }

    /**
     * Map key for containers addressed by block; offer accepts it only for ACCESSED_CONTAINER and
     * only when it names the same world object and block as the target's location.
     */
    record SourceLocationKey(World world, int blockX, int blockY, int blockZ) {
        // Worlds are compared by identity.
        @Override public boolean equals(Object other) {
            return other instanceof SourceLocationKey key
                    && (world == key.world && blockX == key.blockX && blockY == key.blockY && blockZ == key.blockZ);
        }
        /**
         * Hashes the world by identity so hashing agrees with the identity comparison in equals.
         */
        @Override public int hashCode() {
            int hash = System.identityHashCode(world);
            hash = 31 * hash + blockX;
            hash = 31 * hash + blockY;
            return 31 * hash + blockZ;
        }
    }

    /** Result categories for a single inspected slot. */
    public enum Observation {
        /**
         * compare yields EMPTY for null or air, NOT_SLIMEFUN when the id tag is absent, UNKNOWN_ID
         * when no template carries that id, UNAVAILABLE on oversize, changed or failing reads, and
         * otherwise the scanner's verdict.
         */
        EMPTY, NOT_SLIMEFUN, UNKNOWN_ID, MATCH, PRESENTATION_ONLY_CANDIDATE,
        BLANK_LORE_LAYOUT_DIFFERENCE, OTHER_DIFFERENCE, UNAVAILABLE
    }

    /**
     * Session-wide view; observations sums samples from every source, while the pass, round and
     * player counters cover player storage only.
     */
    public record Snapshot(boolean running, int slotsPerSlice,
            long completedPlayerPasses, long completedRounds,
            int playersOutsideCapacity, long unavailablePlayers,
            long schedulingFailures, Map<Observation, Long> observations) {
    }

    /**
     * Per-source counters; retainedTargets is the current player list size for PLAYER_STORAGE and
     * the number of admitted targets for any other source.
     */
    public record SourceStats(Map<Observation, Long> observations, long completedPasses, int retainedTargets,
            long unavailableTargets, long schedulingFailures, long capacityRejections, long expiredTargets) {
    }

    /**
     * registeredItems and registeredAddons count samples per item id and addon name, capped at 128
     * and 64 labels; the OutsideCapacity fields count samples whose label could not be stored.
     */
    public record SourceSnapshot(boolean running, Set<Source> enabledSources, Map<Source, SourceStats> sources,
            Map<String, Long> registeredItems, Map<String, Long> registeredAddons,
            long itemsOutsideCapacity, long addonsOutsideCapacity) {
    }

    /**
     * Only inventory indices 0 to 35 of a player are read; an inventory reporting fewer slots
     * makes that player unavailable.
     */
    private static final int STORAGE_SLOTS = 36;
    private static final int MAX_PLAYERS = 128;
    private static final int MAX_TARGETS = 128;
    /**
     * Targets larger than this are dropped as unavailable when their turn comes.
     */
    private static final int MAX_TARGET_SLOTS = 54;
    private static final int MAX_ITEM_LABELS = 128;
    private static final int MAX_ADDON_LABELS = 64;
    /**
     * Items or templates serialising above 256 KiB are reported UNAVAILABLE instead of being
     * scanned.
     */
    private static final int MAX_STACK_BYTES = 256 * 1024;
    /**
     * Per-slice time budget of 2 ms; the first slot of a slice is always read, later ones only
     * while under budget.
     */
    private static final long SLICE_NANOS = 2L * 1_000_000L;
    /**
     * 60 s: the lifetime of an admitted target, and also how long a submitted but unstarted slice
     * may wait before tick counts a scheduling failure and cancels it.
     */
    private static final long TARGET_NANOS = 60L * 1_000_000_000L;
    /**
     * With 4 slots per slice, one player's 36 slots need at least 9 slices, and each timer run
     * submits at most one slice.
     */
    private static final long PERIOD_TICKS = 4L;
    /**
     * Persistent-data key whose string value identifies a Slimefun item on both live stacks and
     * templates.
     */
    private static final NamespacedKey ITEM_ID = new NamespacedKey("slimefun", "slimefun_item");

    private final Supplier<SlimefunScheduler> schedulers;
    private final Supplier<? extends Collection<? extends Player>> onlinePlayers;
    private final Function<String, ItemStack> templates;
    private final Function<String, String> addonNames;
    private final LongSupplier nanoTime;
    /**
     * Session currently scanning, or null when stopped; callbacks compare it by identity so work
     * from a replaced session stands down.
     */
    private final AtomicReference<Session> active = new AtomicReference<>();
    /**
     * Monitor-wide claim held by the one slice allowed to run; it outlives its session, so a stale
     * slice still running blocks a new session until finish releases it.
     */
    private final AtomicReference<Work> lease = new AtomicReference<>();
    /**
     * Most recent session, kept after stop so snapshots still report its counters.
     */
    private volatile Session last;

    public LiveItemIdentityMonitor() {
        // Templates and addon names come from the item registry; an unknown id yields null, which
        // compare reports as UNKNOWN_ID and record skips.
        this(Slimefun::getSchedulerService, Bukkit::getOnlinePlayers, id -> {
            SlimefunItem item = SlimefunItem.getById(id);
            return item == null ? null : item.getItem();
        }, id -> {
            SlimefunItem item = SlimefunItem.getById(id);
            return item == null ? null : item.getAddon().getName();
        }, System::nanoTime);
    }

    LiveItemIdentityMonitor(Supplier<SlimefunScheduler> schedulers,
            Supplier<? extends Collection<? extends Player>> onlinePlayers,
            Function<String, ItemStack> templates, LongSupplier nanoTime) {
        // With this resolver every addon name is null, so registeredAddons stays empty.
        this(schedulers, onlinePlayers, templates, ignored -> null, nanoTime);
    }

    LiveItemIdentityMonitor(Supplier<SlimefunScheduler> schedulers,
            Supplier<? extends Collection<? extends Player>> onlinePlayers,
            Function<String, ItemStack> templates, Function<String, String> addonNames,
            LongSupplier nanoTime) {
        this.schedulers = schedulers;
        this.onlinePlayers = onlinePlayers;
        this.templates = templates;
        this.addonNames = addonNames;
        this.nanoTime = nanoTime;
    }

    public boolean start(int requestedSlotsPerSlice) {
        return start(requestedSlotsPerSlice, Set.of());
    }

    /**
     * Starts a session only when none is active; returns false if one already runs or the timer
     * cannot be scheduled, and throws for a slice outside 1 to 8 slots.
     */
    public synchronized boolean start(int requestedSlotsPerSlice, Set<Source> requestedSources) {
        if (requestedSlotsPerSlice < 1 || requestedSlotsPerSlice > 8) {
            throw new IllegalArgumentException("Identity monitor slice must contain 1-8 slots");
        }

        // Player storage is enabled whatever sources are requested; Set.copyOf throws
        // NullPointerException on null elements.
        EnumSet<Source> sources = EnumSet.of(Source.PLAYER_STORAGE);
        sources.addAll(Set.copyOf(requestedSources));
        Session session = new Session(requestedSlotsPerSlice, schedulers.get(), Set.copyOf(sources));
        if (!active.compareAndSet(null, session)) {
            return false;
        }
        // Set before the timer is confirmed, so a failed start still leaves its scheduling-failure
        // count visible in snapshots.
        last = session;
        try {
            // First run after one tick, then every four; tick returns at once when this session is
            // no longer the active one.
            TaskHandle timer = session.scheduler.runAtFixedRate(() -> tick(session), 1L, PERIOD_TICKS);
            session.timer = timer;
            if (timer.isCancelled()) {
                throw new IllegalStateException("Identity monitor scheduler is not accepting tasks");
            }
            // Cancels the timer if the session was cleared or replaced while it was being
            // scheduled.
            if (active.get() != session) cancel(session, Source.PLAYER_STORAGE, timer);
        } catch (RuntimeException exception) {
            // Clears active only if it still holds this session, records the failure under player
            // storage and tears the session down.
            active.compareAndSet(session, null);
            synchronized (session) {
                schedulingFailure(session, Source.PLAYER_STORAGE);
            }
            invalidate(session);
            return false;
        }
        return active.get() == session;
    }

    boolean accepts(Source source) {
        Session session = active.get();
        return session != null && session.enabled.contains(source);
    }

    /**
     * Admits a non-player target for repeated scanning; must be called on the thread owning its
     * entity or location, and returns false on any rejection or runtime failure.
     */
    boolean offer(Target target) {
        Session session = active.get();
        if (session == null || target == null) return false;
        try {
            Source source = target.source();
            if (source == null || source == Source.PLAYER_STORAGE || !session.enabled.contains(source)) return false;
            Object identity = target.identity();
            Entity entity = target.entityOwner();
            Location location = target.locationOwner();
            // Exactly one owner is required, and dropped items must be entity-owned; an entity
            // plus a location, or neither, is rejected.
            if (identity == null || (entity == null) == (location == null)
                    || source == Source.DROPPED_ITEM && entity == null) return false;
            if (identity instanceof SourceLocationKey key && (source != Source.ACCESSED_CONTAINER
                    || location == null || key.world == null || key.world != location.getWorld()
                    || key.blockX != location.getBlockX() || key.blockY != location.getBlockY()
                    || key.blockZ != location.getBlockZ())) return false;
            if (entity != null ? !session.scheduler.isOwnedByCurrentRegion(entity)
                    : !session.scheduler.isOwnedByCurrentRegion(location)) return false;
            // Block keys compare by value, so two targets for one block collide; any other
            // identity is wrapped so duplicates are detected by reference only.
            Object mapKey = identity instanceof SourceLocationKey ? identity : new ReferenceKey(identity);
            // The location is cloned so later changes to the caller's object do not move the
            // target, and the admission time starts its 60-second lifetime.
            Extra extra = new Extra(target, source, mapKey, entity, location == null ? null : location.clone(),
                    nanoTime.getAsLong());
            synchronized (session) {
                // A target already present keeps its existing entry and queue position; the new
                // offer is refused.
                if (active.get() != session || session.targets.containsKey(mapKey)) return false;
                // Expired entries are purged first so stale targets do not use up the 128 places;
                // a full map then counts a capacity rejection.
                expireQueued(session);
                if (session.targets.size() == MAX_TARGETS) {
                    session.stats.get(source).capacityRejections++;
                    return false;
                }
                session.targets.put(mapKey, extra);
                session.queue.addLast(extra);
            }
            return true;
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * Drops location-owned targets inside the chunk; block 35,-1 falls in chunk 2,-1 because 35 >>
     * 4 is 2 and -1 >> 4 is -1. Entity-owned targets have no location and are untouched.
     */
    void invalidateChunk(World world, int chunkX, int chunkZ) {
        Session session = active.get();
        if (session == null) return;
        synchronized (session) {
            if (active.get() != session) return;
            for (Extra extra : List.copyOf(session.targets.values())) {
                Location location = extra.location;
                if (location == null || location.getWorld() != world || (location.getBlockX() >> 4) != chunkX
                        || (location.getBlockZ() >> 4) != chunkZ) continue;
                remove(session, extra);
                session.stats.get(extra.source).unavailableTargets++;
                Work pending = session.pending.get();
                // A matching slice not yet started is cancelled and finished here; one already
                // running sees the invalidated flag through available and stops itself.
                if (pending != null && pending.extra == extra && pending.state.compareAndSet(0, 2)) {
                    cancel(session, pending.source, pending.handle);
                    finish(session, pending, false);
                }
            }
        }
    }

    /**
     * Clears the active session first so ticks and callbacks treat it as stale, then tears it
     * down.
     */
    public synchronized void stop() {
        Session session = active.getAndSet(null);
        if (session != null) invalidate(session);
    }

    /**
     * Marks targets invalidated before clearing so a slice running on another thread notices and
     * stops; an unstarted pending slice is cancelled and finished.
     */
    private void invalidate(Session session) {
        cancel(session, Source.PLAYER_STORAGE, session.timer);
        synchronized (session) {
            session.players = List.of();
            for (Extra extra : session.targets.values()) extra.invalidated = true;
            session.targets.clear();
            session.queue.clear();
            Work pending = session.pending.get();
            if (pending != null && pending.state.compareAndSet(0, 2)) {
                cancel(session, pending.source, pending.handle);
                finish(session, pending, false);
            }
            // Later cancellation failures are no longer counted for this session.
            session.frozen = true;
        }
    }

    /**
     * With no session ever started it reports a stopped monitor with the default slice of 4 and
     * zero counters.
     */
    public Snapshot snapshot() {
        Session session = last;
        if (session == null) {
            return new Snapshot(false, 4, 0, 0, 0, 0, 0, Map.of());
        }
        synchronized (session) {
            return new Snapshot(active.get() == session, session.slotsPerSlice,
                    session.completedPlayerPasses, session.completedRounds,
                    session.playersOutsideCapacity, session.unavailablePlayers,
                    session.schedulingFailures, Map.copyOf(session.observations));
        }
    }

    public SourceSnapshot sourceSnapshot() {
        Session session = last;
        if (session == null) {
            SourceStats empty = new SourceStats(Map.of(), 0, 0, 0, 0, 0, 0);
            // Before any start, only player storage is reported as enabled, with empty stats.
            return new SourceSnapshot(false, Set.of(Source.PLAYER_STORAGE), Map.of(Source.PLAYER_STORAGE, empty), Map.of(), Map.of(), 0, 0);
        }
        synchronized (session) {
            Map<Source, SourceStats> sources = new EnumMap<>(Source.class);
            for (Source source : session.enabled) {
                Counts counts = session.stats.get(source);
                // Counts retained targets by scanning the admitted-target map for each enabled
                // source.
                int retained = source == Source.PLAYER_STORAGE ? session.players.size()
                        : (int) session.targets.values().stream().filter(target -> target.source == source).count();
                sources.put(source, new SourceStats(Map.copyOf(counts.observations), counts.completedPasses, retained,
                        counts.unavailableTargets, counts.schedulingFailures, counts.capacityRejections, counts.expiredTargets));
            }
            return new SourceSnapshot(active.get() == session, session.enabled, Map.copyOf(sources),
                    Map.copyOf(session.registeredItems), Map.copyOf(session.registeredAddons),
                    session.itemsOutsideCapacity, session.addonsOutsideCapacity);
        }
    }

    /**
     * Timer callback: submits at most one slice per call and never while another slice holds the
     * lease.
     */
    private void tick(Session session) {
        if (active.get() != session) return;
        Work work;
        synchronized (session) {
            // A lease held by anything other than this session's pending work belongs to a slice
            // from an earlier session, so this session waits until it returns.
            if (active.get() != session || lease.get() != null && lease.get() != session.pending.get()) return;
            Work pending = session.pending.get();
            if (pending != null) {
                // A slice still unstarted 60 s after submission counts as a scheduling failure and
                // is cancelled; either way the tick ends, keeping one slice in flight.
                if (elapsed(pending.submitted) && pending.state.compareAndSet(0, 2)) {
                    schedulingFailure(session, pending.source);
                    cancel(session, pending.source, pending.handle);
                    finish(session, pending, false);
                }
                return;
            }
            try {
                expireQueued(session);
                work = select(session);
                if (work == null || active.get() != session) return;
                // If the lease was taken concurrently, a selected target goes back to the queue
                // head so it keeps its turn; a selected player needs no undo because the player
                // cursor was not moved.
                if (!lease.compareAndSet(null, work)) {
                    if (work.extra != null) session.queue.addFirst(work.extra);
                    return;
                }
                session.pending.set(work);
            } catch (RuntimeException failure) {
                // A failed selection skips the current player position so the next tick moves on.
                schedulingFailure(session, Source.PLAYER_STORAGE);
                advance(session);
                return;
            }
        }

        try {
            // Entity work runs on the entity's scheduler with retire as its second callback;
            // location work runs on the region owning the block.
            TaskHandle handle = work.entity != null
                    ? session.scheduler.runFor(work.entity, () -> inspect(session, work),
                            () -> retire(session, work))
                    : session.scheduler.runAt(work.location, () -> inspect(session, work));
            work.handle = handle;
            // A handle that comes back already cancelled means the task will not run, so the work
            // is finished as a failure.
            if (handle.isCancelled() && work.state.compareAndSet(0, 2)) {
                synchronized (session) {
                    schedulingFailure(session, work.source);
                    finish(session, work, false);
                }
            }
            // Covers a slice finished, or a session stopped, before the handle was stored and
            // could be cancelled.
            if (work.state.get() == 2 || active.get() != session) cancel(session, work.source, handle);
        } catch (RuntimeException failure) {
            if (work.state.compareAndSet(0, 2)) {
                synchronized (session) {
                    schedulingFailure(session, work.source);
                    finish(session, work, false);
                }
            }
        }
    }

    /**
     * Alternates player slices with queued targets: after a player slice the next call prefers the
     * queue head. With player A and target X, calls yield A, X, A, X until A's 36 slots are done.
     */
    private Work select(Session session) {
        if (session.preferExtra && !session.queue.isEmpty()) {
            session.preferExtra = false;
            return new Work(session.queue.removeFirst(), nanoTime.getAsLong());
        }
        // Once every listed player has had a turn, the online list is read again, capped at 128,
        // and the cursors restart.
        if (session.nextPlayer >= session.players.size()) {
            Collection<? extends Player> online = onlinePlayers.get();
            List<Player> bounded = new ArrayList<>();
            for (Player player : online) {
                if (bounded.size() == MAX_PLAYERS) break;
                bounded.add(player);
            }
            if (active.get() != session) return null;
            // A round counts only when the previous list had players, so the first refresh after
            // start is not counted.
            if (!session.players.isEmpty()) session.completedRounds++;
            // Players beyond the cap are added to capacity rejections on every refresh; 150 online
            // players add 22 each round.
            session.playersOutsideCapacity = Math.max(0, online.size() - bounded.size());
            session.stats.get(Source.PLAYER_STORAGE).capacityRejections += session.playersOutsideCapacity;
            session.players = List.copyOf(bounded);
            session.nextPlayer = 0;
            session.nextSlot = 0;
        }
        if (session.nextPlayer < session.players.size()) {
            session.preferExtra = true;
            return new Work(session.players.get(session.nextPlayer), nanoTime.getAsLong());
        }
        // With no players online only queued targets are served; null means nothing is submitted
        // this tick.
        return session.queue.isEmpty() ? null : new Work(session.queue.removeFirst(), nanoTime.getAsLong());
    }

    /**
     * Runs on the owning thread; moving state from 0 to 1 loses to any earlier cancel or retire,
     * and finally always hands the work to finish.
     */
    private void inspect(Session session, Work work) {
        if (!work.state.compareAndSet(0, 1)) return;
        boolean retained = false;
        try {
            if (!current(session, work)) return;
            // Ownership is checked again because the owner may be in another region by the time
            // the task runs.
            if (work.entity != null ? !session.scheduler.isOwnedByCurrentRegion(work.entity)
                    : !session.scheduler.isOwnedByCurrentRegion(work.location)) {
                unavailable(session, work);
                return;
            }
            // retained tells finish whether a target is queued again, or for a player whether the
            // cursor stays put.
            retained = work.extra == null ? inspectPlayer(session, work) : inspectExtra(session, work);
        } catch (RuntimeException failure) {
            unavailable(session, work);
        } finally {
            work.state.set(2);
            synchronized (session) {
                finish(session, work, retained);
            }
        }
    }

    /**
     * Reads from the session-wide slot cursor, so one player's scan spans several slices; returns
     * false only when the player cannot be read, which makes finish move to the next player.
     */
    private boolean inspectPlayer(Session session, Work work) {
        Player player = (Player) work.entity;
        if (!player.isOnline()) {
            unavailable(session, work);
            return false;
        }
        Inventory inventory = player.getInventory();
        if (inventory.getSize() < STORAGE_SLOTS) {
            unavailable(session, work);
            return false;
        }

        long started = nanoTime.getAsLong();
        // Stops when the slice budget is used, slot 35 is done or the work stops being current;
        // with 4 slots per slice starting at slot 32, slots 32 to 35 are read and the pass
        // completes.
        for (int inspected = 0; current(session, work) && session.nextSlot < STORAGE_SLOTS
                && budget(session, started, inspected); inspected++) {
            int slot = session.nextSlot++;
            record(session, Source.PLAYER_STORAGE, compare(() -> inventory.getItem(slot), templates));
        }

        // A completed pass advances to the next player here, so finish, seeing retained true,
        // leaves the cursor alone.
        if (session.nextSlot == STORAGE_SLOTS) {
            synchronized (session) {
                if (current(session, work)) {
                    session.completedPlayerPasses++;
                    session.stats.get(Source.PLAYER_STORAGE).completedPasses++;
                    advance(session);
                }
            }
        }
        return true;
    }

    /**
     * Scans one offered target from its own slot cursor and returns whether it should be queued
     * again; a finished pass resets the cursor, so the target is rescanned until it expires or is
     * invalidated.
     */
    private boolean inspectExtra(Session session, Work work) {
        Extra extra = work.extra;
        if (!available(extra)) {
            unavailable(session, work);
            return false;
        }
        int size = extra.target.size();
        // A size outside 1 to 54, a dropped item that is not exactly one slot, or a cursor already
        // past a shrunken target drops the target as unavailable.
        if (size < 1 || size > MAX_TARGET_SLOTS || extra.source == Source.DROPPED_ITEM && size != 1 || extra.nextSlot >= size) {
            unavailable(session, work);
            return false;
        }
        long started = nanoTime.getAsLong();
        for (int inspected = 0; current(session, work) && extra.nextSlot < size
                && budget(session, started, inspected); inspected++) {
            if (!available(extra)) {
                unavailable(session, work);
                return false;
            }
            int slot = extra.nextSlot;
            Sample sample = compare(() -> extra.target.item(slot), templates);
            // Availability is checked again after reading so a sample taken while the target
            // closed or expired is discarded, not recorded.
            if (!available(extra)) {
                unavailable(session, work);
                return false;
            }
            record(session, extra.source, sample);
            extra.nextSlot++;
        }
        if (extra.nextSlot == size) {
            synchronized (session) {
                if (current(session, work) && !extra.invalidated) {
                    session.stats.get(extra.source).completedPasses++;
                }
            }
            extra.nextSlot = 0;
        }
        return !extra.invalidated;
    }

    /**
     * A target stays usable while not invalidated, younger than 60 s since admission and reported
     * current by its source.
     */
    private boolean available(Extra extra) {
        return !extra.invalidated && !elapsed(extra.admitted) && extra.target.isCurrent();
    }

    /**
     * Allows at most slotsPerSlice slots and always at least one; each slot after the first needs
     * the slice to have run under 2 ms so far.
     */
    private boolean budget(Session session, long started, int inspected) {
        return inspected < session.slotsPerSlice && (inspected == 0 || nanoTime.getAsLong() - started < SLICE_NANOS);
    }

    /**
     * Work is current only while its session is active and it is both the pending work and the
     * lease holder.
     */
    private boolean current(Session session, Work work) {
        return active.get() == session && session.pending.get() == work && lease.get() == work;
    }

    /**
     * Runs when entity work cannot run; it acts only if inspect has not started, counts the target
     * unavailable if still current, and finishes without retaining it.
     */
    private void retire(Session session, Work work) {
        if (!work.state.compareAndSet(0, 2)) return;
        synchronized (session) {
            if (current(session, work)) unavailable(session, work);
            finish(session, work, false);
        }
    }

    /**
     * Cancellation failures, including linkage errors, are counted instead of thrown so teardown
     * continues.
     */
    private static void cancel(Session session, Source source, TaskHandle handle) {
        if (handle == null) return;
        try {
            handle.cancel();
        } catch (RuntimeException | LinkageError failure) {
            synchronized (session) {
                schedulingFailure(session, source);
            }
        }
    }

    /**
     * Callers pass only enabled sources, for which stats always has an entry.
     */
    private static void schedulingFailure(Session session, Source source) {
        if (session.frozen) return;
        session.schedulingFailures++;
        session.stats.get(source).schedulingFailures++;
    }

    /**
     * Counts only while the work is still current, so late callbacks leave totals unchanged;
     * player work also adds to the unavailable-player count.
     */
    private void unavailable(Session session, Work work) {
        synchronized (session) {
            if (!current(session, work)) return;
            session.stats.get(work.source).unavailableTargets++;
            if (work.extra == null) session.unavailablePlayers++;
        }
    }

    /**
     * Releases pending and lease and decides the target's next step; callers hold the session
     * lock.
     */
    private void finish(Session session, Work work, boolean retained) {
        if (!session.pending.compareAndSet(work, null)) {
            // If an owned task is cancelled after its graceful timeout, it must still release its
            // worker lease when it eventually returns so the replacement session is not starved forever.
            lease.compareAndSet(work, null);
            return;
        }
        // Player work advances only when the player was unreadable; a completed pass already
        // advanced inside inspectPlayer.
        if (work.extra == null) {
            if (!retained) advance(session);
        } else if (!retained || work.extra.invalidated || session.targets.get(work.extra.identity) != work.extra) {
            remove(session, work.extra);
        } else {
            session.queue.addLast(work.extra);
        }
        lease.compareAndSet(work, null);
    }

    /**
     * Purges queued targets past their 60-second lifetime, counting each as expired; the pending
     * target is not queued and is checked by available instead.
     */
    private void expireQueued(Session session) {
        for (Extra extra : List.copyOf(session.queue)) {
            if (elapsed(extra.admitted)) {
                session.stats.get(extra.source).expiredTargets++;
                remove(session, extra);
            }
        }
    }

    /**
     * Compares a nanoTime difference, so counter wrap-around does not matter; exactly 60 s counts
     * as elapsed.
     */
    private boolean elapsed(long since) {
        return nanoTime.getAsLong() - since >= TARGET_NANOS;
    }

    /**
     * Flags the target first so a running slice stops, and removes the map entry only if it still
     * maps to this target, leaving a newer target with the same key in place.
     */
    private static void remove(Session session, Extra extra) {
        extra.invalidated = true;
        session.targets.remove(extra.identity, extra);
        session.queue.remove(extra);
    }

    /**
     * Passing the list end makes select refresh the player list on its next call.
     */
    private static void advance(Session session) {
        session.nextPlayer++;
        session.nextSlot = 0;
    }

    /**
     * Resolves the addon name outside the lock, treating a failing lookup as no addon, then
     * records the sample only while the session is active.
     */
    private void record(Session session, Source source, Sample sample) {
        String addon = null;
        if (sample.registeredId != null) {
            try {
                addon = addonNames.apply(sample.registeredId);
            } catch (RuntimeException ignored) {
                addon = null;
            }
        }
        synchronized (session) {
            if (active.get() != session) return;
            session.observations.merge(sample.observation, 1L, Long::sum);
            session.stats.get(source).observations.merge(sample.observation, 1L, Long::sum);
            // A new id beyond 128 labels is not stored but counted as outside capacity; ids
            // already stored keep counting.
            if (sample.registeredId != null && !label(session.registeredItems, sample.registeredId, MAX_ITEM_LABELS, MAX_ITEM_LABELS)) {
                session.itemsOutsideCapacity++;
            }
            if (addon != null && !label(session.registeredAddons, addon, MAX_ADDON_LABELS, MAX_ADDON_LABELS)) {
                session.addonsOutsideCapacity++;
            }
        }
    }

    /**
     * Rejects blank values, values longer than maximumLength, and new values once limit entries
     * exist; with 64 addon labels stored, a 65th distinct name returns false while a stored name
     * is still incremented.
     */
    private static boolean label(Map<String, Long> labels, String value, int limit, int maximumLength) {
        if (value.isBlank() || value.length() > maximumLength || !labels.containsKey(value) && labels.size() == limit) return false;
        labels.merge(value, 1L, Long::sum);
        return true;
    }

    /** Compares one inventory slot with the registered template of its item. */
    static Observation observe(Inventory inventory, int slot, Function<String, ItemStack> templates) {
        return compare(() -> inventory.getItem(slot), templates).observation;
    }

    /**
     * Reads the stack, checks its id against the template and scans both, then reads the slot
     * again and reserialises both stacks; any change during the scan yields UNAVAILABLE so a
     * changing inventory is not misclassified.
     */
    private static Sample compare(Supplier<ItemStack> read, Function<String, ItemStack> templates) {
        try {
            ItemStack actual = read.get();
            if (actual == null || actual.getType().isAir()) return new Sample(Observation.EMPTY, null);
            String id = itemId(actual);
            if (id == null) return new Sample(Observation.NOT_SLIMEFUN, null);
            ItemStack template = templates.apply(id);
            // A template carrying a different id is treated as unknown rather than compared.
            if (template == null || !id.equals(itemId(template))) return new Sample(Observation.UNKNOWN_ID, null);
            byte[] original = actual.serializeAsBytes();
            byte[] registered = template.serializeAsBytes();
            if (original.length > MAX_STACK_BYTES || registered.length > MAX_STACK_BYTES)
                return new Sample(Observation.UNAVAILABLE, null);
            HistoricalItemIdentityScanner.Result result = HistoricalItemIdentityScanner.inspect(actual, template);
            ItemStack current = read.get();
            if (current == null || !Arrays.equals(original, current.serializeAsBytes())
                    || !Arrays.equals(registered, template.serializeAsBytes())) return new Sample(Observation.UNAVAILABLE, null);
            Observation observation = switch (result) {
                case MATCH -> Observation.MATCH;
                case PRESENTATION_ONLY_CANDIDATE -> Observation.PRESENTATION_ONLY_CANDIDATE;
                case BLANK_LORE_LAYOUT_DIFFERENCE -> Observation.BLANK_LORE_LAYOUT_DIFFERENCE;
                case OTHER_DIFFERENCE -> Observation.OTHER_DIFFERENCE;
                case TEMPLATE_UNAVAILABLE -> Observation.UNAVAILABLE;
            };
            // The id is kept only for conclusive outcomes, so UNAVAILABLE samples add no item or
            // addon labels.
            return new Sample(observation, observation == Observation.UNAVAILABLE ? null : id);
        } catch (RuntimeException failure) {
            return new Sample(Observation.UNAVAILABLE, null);
        }
    }

    /**
     * Returns null when the stack has no meta or no string under the item key.
     */
    private static String itemId(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(ITEM_ID, PersistentDataType.STRING);
    }

    /**
     * Wraps identities so map lookups use reference equality, whatever the wrapped object's own
     * equals does.
     */
    private record ReferenceKey(Object value) {
        @Override public boolean equals(Object other) {
            return other instanceof ReferenceKey key && value == key.value;
        }
        @Override public int hashCode() {
            return System.identityHashCode(value);
        }
    }

    /**
     * Bookkeeping for one admitted target, shared by the map, the queue and at most one Work at a
     * time.
     */
    private static final class Extra {
        private final Target target;
        private final Source source;
        private final Object identity;
        private final Entity entity;
        private final Location location;
        private final long admitted;
        /**
         * Volatile because slices read it on region threads without the session lock.
         */
        private volatile boolean invalidated;
        /**
         * Next slot to read; advanced only by the slice holding the lease and reset to 0 after a
         * full pass.
         */
        private int nextSlot;

        private Extra(Target target, Source source, Object identity, Entity entity, Location location, long admitted) {
            this.target = target;
            this.source = source;
            this.identity = identity;
            this.entity = entity;
            this.location = location;
            this.admitted = admitted;
        }
    }

    private static final class Counts {
        private final Map<Observation, Long> observations = new EnumMap<>(Observation.class);
        private long completedPasses;
        private long unavailableTargets;
        private long schedulingFailures;
        private long capacityRejections;
        private long expiredTargets;
    }

    private static final class Work {
        private final Extra extra;
        private final Source source;
        private final Entity entity;
        private final Location location;
        private final long submitted;
        /**
         * 0 submitted, 1 running, 2 done or cancelled; whichever path moves it away from 0 first
         * decides the outcome.
         */
        private final AtomicInteger state = new AtomicInteger();
        private volatile TaskHandle handle;

        private Work(Player player, long submitted) {
            this.extra = null;
            this.source = Source.PLAYER_STORAGE;
            this.entity = player;
            this.location = null;
            this.submitted = submitted;
        }

        private Work(Extra extra, long submitted) {
            this.extra = extra;
            this.source = extra.source;
            this.entity = extra.entity;
            this.location = extra.location;
            this.submitted = submitted;
        }
    }

    /**
     * Maps, queue and counters change under this object's monitor; the player slot cursor is
     * advanced by the lease-holding slice.
     */
    private static final class Session {
        private final int slotsPerSlice;
        private final SlimefunScheduler scheduler;
        private final Set<Source> enabled;
        private final AtomicReference<Work> pending = new AtomicReference<>();
        private final Map<Observation, Long> observations = new EnumMap<>(Observation.class);
        private final Map<Source, Counts> stats = new EnumMap<>(Source.class);
        private final Map<Object, Extra> targets = new HashMap<>();
        private final ArrayDeque<Extra> queue = new ArrayDeque<>();
        private final Map<String, Long> registeredItems = new LinkedHashMap<>();
        private final Map<String, Long> registeredAddons = new LinkedHashMap<>();
        private volatile TaskHandle timer;
        /**
         * Online players captured for the current round, at most 128.
         */
        private List<Player> players = List.of();
        /**
         * Set after each player slice so the next selection serves the queue head first.
         */
        private boolean preferExtra;
        private boolean frozen;
        private int nextPlayer;
        private int nextSlot;
        private long completedPlayerPasses;
        private long completedRounds;
        private int playersOutsideCapacity;
        private long unavailablePlayers;
        private long schedulingFailures;
        private long itemsOutsideCapacity;
        private long addonsOutsideCapacity;

        private Session(int slotsPerSlice, SlimefunScheduler scheduler, Set<Source> enabled) {
            this.slotsPerSlice = slotsPerSlice;
            this.scheduler = scheduler;
            this.enabled = enabled;
            for (Source source : enabled) stats.put(source, new Counts());
        }
    }

    /**
     * One slot's outcome; registeredId is non-null only for conclusive comparisons of a known
     * item.
     */
    private record Sample(Observation observation, String registeredId) {
    }
}
