package dev.calrilia.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 *  Loot drops grouped by rank tier.
 */
public final class LootTable {

    /** Drops per tier, tiers ascending, each tier's drops in their original order. */
    private final SortedMap<Integer, List<LootDropCodec.Drop>> byTier;

    private LootTable(final SortedMap<Integer, List<LootDropCodec.Drop>> byTier) {
        this.byTier = byTier;
    }

    public static LootTable of(final List<LootDropCodec.Drop> drops) {
        final SortedMap<Integer, List<LootDropCodec.Drop>> byTier = new TreeMap<>();
        for (final LootDropCodec.Drop d : drops) {
            byTier.computeIfAbsent(d.tier(), t -> new ArrayList<>()).add(d);
        }
        return new LootTable(byTier);
    }

    /** The tiers that have at least one drop, ascending. */
    public Set<Integer> tiers() {
        return Collections.unmodifiableSet(byTier.keySet());
    }
}
