package io.github.thebusybiscuit.slimefun4.core.ticker;

/**
 * Pure accounting rules for chunk-local Slimefun ticker fairness.
 */
public final class ChunkTickerBudgetPolicy {
    /** Per-chunk allowance used when the configured limit is not positive. */
    public static final int DEFAULT_MAX_TICKERS_PER_CHUNK_PER_CYCLE = 512;

    private ChunkTickerBudgetPolicy() {
        throw new UnsupportedOperationException("Utility class");
    }

    /** Normalizes the configured signed limit to the strict positive runtime allowance. */
    public static int effectiveLimit(int configuredLimit) {
        // Zero or negative, for example -1, becomes 512.
        return configuredLimit > 0 ? configuredLimit : DEFAULT_MAX_TICKERS_PER_CHUNK_PER_CYCLE;
    }

    /**
     * Number of scheduler cycles required to visit every registered ticker in one chunk bucket.
     *
     * <p>The result is ceil(registeredTickers / effectiveLimit). Therefore three tickers and a
     * two-ticker limit complete their rotating set in two cycles.</p>
     *
     * @param registeredTickers size of the chunk's registered active-ticker set
     * @param configuredLimit signed configuration value where non-positive means the default
     * @return cycles required for complete coverage, or zero for an empty chunk
     */
    public static int cyclesToVisitAll(int registeredTickers, int configuredLimit) {
        if (registeredTickers <= 0) return 0;
        int limit = effectiveLimit(configuredLimit);
        // Ceiling division without computing registeredTickers + limit - 1, which could overflow.
        // Three tickers with limit 2 give 1 + 2/2 = 2 cycles; 512 with the default limit give 1.
        return 1 + (registeredTickers - 1) / limit;
    }
}
