/*
 * Checks three parts of block ticking: a fair batch hands out entries in turn and resumes where
 * the last call stopped, cyclesToVisitAll counts rounds against an effective limit, and tick
 * locations compare by position plus an optional UUID.
 */
package io.github.thebusybiscuit.slimefun4.core.ticker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.thebusybiscuit.slimefun4.libraries.dough.blocks.BlockPosition;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.StandInServer;
import standin.StandInWorld;

class TickerTest {

    @Test
    void fairBatchesVisitEveryEntryBeforeRepeatingOne() {
        FairTickerBatch<Integer> batch = new FairTickerBatch<>(List.of(0, 1, 2, 3, 4));
        assertEquals(List.of(0, 1, 2, 3), batch.next(4));
        // The second batch starts at 4, where the first stopped, then wraps to 0, so no entry
        // repeats before all five have come up.
        assertEquals(List.of(4, 0, 1, 2), batch.next(4));
        assertThrows(IllegalArgumentException.class, () -> batch.next(0));
    }

    @Test
    void cyclesToVisitAllUseTheEffectiveLimit() {
        // Three entries at two per cycle need ceil(3 / 2) = 2 cycles.
        assertEquals(2, ChunkTickerBudgetPolicy.cyclesToVisitAll(3, 2));
        // A limit of zero or below is replaced by an effective limit that covers 512 entries in
        // one cycle but not 513, as the next line shows.
        assertEquals(1, ChunkTickerBudgetPolicy.cyclesToVisitAll(512, 0));
        assertEquals(2, ChunkTickerBudgetPolicy.cyclesToVisitAll(513, -1));
        // No entries need no cycles.
        assertEquals(0, ChunkTickerBudgetPolicy.cyclesToVisitAll(0, 2));
    }

    @Test
    void tickLocationsAreKeyedByPositionAndUuid() {
        StandInWorld world = new StandInServer(new File("target")).createWorld("world");
        TickLocation plain = new TickLocation(new BlockPosition(world, 1, 64, -3));
        TickLocation universal = new TickLocation(new BlockPosition(world, 1, 64, -3), UUID.randomUUID());
        // Same position, yet the UUID makes these unequal while they still share one block storage
        // key below.
        assertNotEquals(plain, universal);
        assertEquals(plain, new TickLocation(new BlockPosition(world, 1, 64, -3)));
        assertEquals(plain.getBlockStorageKey(), universal.getBlockStorageKey());
    }
}
