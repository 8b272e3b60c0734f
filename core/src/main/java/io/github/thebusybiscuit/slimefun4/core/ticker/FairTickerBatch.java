package io.github.thebusybiscuit.slimefun4.core.ticker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rotates through a fixed snapshot of tickers in bounded, wrap-around batches.
 *
 * <p>Sequential batches visit every entry before any entry is repeated, including when the batch
 * size equals the number of tickers.</p>
 *
 * @param <T> ticker endpoint type
 */
public final class FairTickerBatch<T> {
    private final List<T> entries;
    private int cursor;

    /** Creates a group whose first batch begins at its first entry. */
    public FairTickerBatch(Collection<? extends T> entries) {
        this(entries, 0);
    }

    /** Creates a group at a specific cursor; a negative or out-of-range cursor wraps safely. */
    public FairTickerBatch(Collection<? extends T> entries, int initialCursor) {
        // This is a snapshot, so later changes to the source collection are not seen. List.copyOf
        // rejects null entries.
        this.entries = List.copyOf(entries);
        // floorMod wraps any int into range; -1 with 5 entries starts at 4, and 7 starts at 2.
        cursor = this.entries.isEmpty() ? 0 : Math.floorMod(initialCursor, this.entries.size());
    }

    /** Current offset needed to reproduce the next batch's starting position. */
    public synchronized int nextCursor() {
        return cursor;
    }

    /** Returns the next contiguous wrap-around batch of at most {@code maximum} entries and advances past it. */
    public synchronized List<T> next(int maximum) {
        if (maximum < 1) {
            throw new IllegalArgumentException("Ticker budget must be positive");
        }
        if (entries.isEmpty()) return List.of();

        // Capping at the entry count keeps any entry from appearing twice in one batch. For
        // example, 5 entries, cursor 3 and maximum 4 give indices 3, 4, 0, 1, and the cursor moves
        // to 2.
        int size = Math.min(maximum, entries.size());
        List<T> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(entries.get((cursor + i) % entries.size()));
        }
        cursor = (cursor + size) % entries.size();
        return result;
    }

    /** Number of entries in this group. */
    public int size() {
        return entries.size();
    }
}
