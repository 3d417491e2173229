// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): the rank table built from the rank file, and the weighted rank roll.
package top.theillusivec4.champions.common.rank;

import com.google.common.collect.ImmutableSortedMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.champions.Champions;
import top.theillusivec4.champions.api.AffixRegistry;
import top.theillusivec4.champions.api.affix.IAffix;
import top.theillusivec4.champions.common.config.ChampionsConfig;
import top.theillusivec4.champions.common.config.RanksConfig;
import top.theillusivec4.champions.common.util.Tuple;

public final class RankManager {

    private static volatile ImmutableSortedMap<Integer, Rank> ranks = ImmutableSortedMap.of();

    private RankManager() {
    }

    /** Every rank by tier, lowest first. */
    public static ImmutableSortedMap<Integer, Rank> getRanks() {
        return ranks;
    }

    /**
     * Rebuilds the rank table from {@link ChampionsConfig#ranks}. A rank is refused (and logged) when
     * its tier, affix count, growth factor or weight is negative, or its tier repeats
     * an earlier rank's; an unreadable colour reads as white, and unknown effects and affixes are left
     * out.
     */
    public static void buildRanks() {
        TreeMap<Integer, Rank> out = new TreeMap<>();
        for (RanksConfig.RankConfig config : ChampionsConfig.ranks) {
            if (config.tier < 0 || config.numAffixes < 0 || config.growthFactor < 0 || config.weight < 0) {
                Champions.LOGGER.error("skipping rank tier {}: the tier, numAffixes, growthFactor "
                        + "and weight must be at least 0", config.tier);
                continue;
            }
            if (out.containsKey(config.tier)) {
                Champions.LOGGER.error("skipping a second rank with tier {}", config.tier);
                continue;
            }
            out.put(config.tier, new Rank(config.tier, config.numAffixes, config.growthFactor, config.weight,
                    color(config), effects(config), affixes(config)));
        }
        ranks = ImmutableSortedMap.copyOf(out);
        Champions.LOGGER.info("built {} champion ranks", out.size());
    }

    private static int color(RanksConfig.RankConfig config) {
        String text = config.defaultColor;
        if (text != null && text.length() == 7 && text.charAt(0) == '#') {
            try {
                return Integer.parseInt(text.substring(1), 16);
            } catch (NumberFormatException ignored) {
                // reported below
            }
        }
        Champions.LOGGER.warn("rank tier {} has no readable defaultColor '{}' (#RRGGBB); using white", config.tier, text);
        return 0xFFFFFF;
    }

    /** {@code <effect id>;<amplifier>}, the amplifier 0 when left out. */
    private static List<Tuple<MobEffect, Integer>> effects(RanksConfig.RankConfig config) {
        List<Tuple<MobEffect, Integer>> out = new ArrayList<>();
        for (String line : config.effects) {
            String[] parts = line.split(";", -1);
            try {
                ResourceLocation id = ResourceLocation.m_135820_(parts[0].trim());
                MobEffect effect = id == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(id);
                if (effect == null) {
                    throw new IllegalArgumentException("no effect " + parts[0]);
                }
                int amplifier = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
                out.add(new Tuple<>(effect, amplifier));
            } catch (RuntimeException e) {
                Champions.LOGGER.error("rank tier {}: skipping effect '{}': {}", config.tier, line, e.getMessage());
            }
        }
        return out;
    }

    private static List<IAffix> affixes(RanksConfig.RankConfig config) {
        List<IAffix> out = new ArrayList<>();
        for (String id : config.presetAffixes) {
            IAffix affix = AffixRegistry.getRegistry().getValue(id);
            if (affix == null) {
                Champions.LOGGER.error("rank tier {}: skipping unknown affix '{}'", config.tier, id);
            } else {
                out.add(affix);
            }
        }
        return out;
    }

    /** A weighted pick among the ranks that pass {@code allowed}; empty when none of them has a weight. */
    public static Optional<Rank> roll(Predicate<Rank> allowed, Random random) {
        List<Rank> pool = new ArrayList<>();
        int total = 0;
        for (Rank rank : ranks.values()) {
            if (allowed.test(rank)) {
                pool.add(rank);
                total += rank.getWeight();
            }
        }
        if (total <= 0) {
            return Optional.empty();
        }
        int pick = random.nextInt(total);
        for (Rank rank : pool) {
            pick -= rank.getWeight();
            if (pick < 0) {
                return Optional.of(rank);
            }
        }
        return Optional.empty();
    }
}
