package dev.calrilia.loot;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 *  The rank tiers a list of loot drops covers.
 */
public final class LootTable {

    private final SortedSet<Integer> tiers;

    private LootTable(final SortedSet<Integer> tiers) {
        this.tiers = tiers;
    }

    public static LootTable of(final List<LootDropCodec.Drop> drops) {
        final SortedSet<Integer> tiers = new TreeSet<>();
        for (final LootDropCodec.Drop d : drops) {
            tiers.add(d.tier());
        }
        return new LootTable(tiers);
    }

    /** The tiers that have at least one drop, ascending. */
    public Set<Integer> tiers() {
        return Collections.unmodifiableSet(tiers);
    }
}
